package ru.galleza.application.utils;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * The cookie store HTTPQueries shares between all its requests: Apache's in-memory store.
 */
public class BasicCookieStoreWrapper extends BasicCookieStore {
}
