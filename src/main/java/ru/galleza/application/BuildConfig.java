package ru.galleza.application;

/**
 * Hand-written stand-in for the BuildConfig that Gradle generates (this build has no Gradle).
 * VERSION_CODE and VERSION_NAME match the manifest.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.galleza.application";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    /**
     * When set, GallezaCollectionsService appends Office.buildTestOffice() to the loaded offices.
     */
    public static final boolean SET_TEST_OFFICE = false;
}
