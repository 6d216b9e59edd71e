/*
 * Reads the override on every call, so a property changed at runtime applies to the next URL
 * built.
 */
package ru.galleza.application.services.http;

/**
 * The one setting that points the app's server URLs at another host: the JVM/system property
 * {@code galleza.server} (for example {@code http://127.0.0.1:8080}, a dotted address, since
 * DynamicEndpoint cuts the URL after its last dot). Unset, every URL stays as written.
 */
public final class ApiHosts {

    public static final String PROPERTY = "galleza.server";

    private ApiHosts() {
    }

    /** The written URL, or the set host; a URL written to take a path or a domain after it keeps a "/". */
    public static String host(String written) {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty()) {
            return written;
        }
        return written.endsWith("/") || written.endsWith(".") ? base + "/" : base;
    }
}
