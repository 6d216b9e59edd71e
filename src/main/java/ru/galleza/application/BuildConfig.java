package ru.galleza.application;

/**
 * Hand-written stand-in for the BuildConfig that Gradle generates (this build has no Gradle).
 * VERSION_NAME matches the manifest.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "1.0";
    /**
     * When set, GallezaCollectionsService appends Office.buildTestOffice() to the loaded offices.
     */
    public static final boolean SET_TEST_OFFICE = false;
}
