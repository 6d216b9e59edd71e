/*
 * Wraps the forCities list. There is no setter, and getForCities returns the held list itself,
 * which is null when never filled.
 */
package ru.galleza.application.model.api;

import java.util.List;

import ru.galleza.application.model.Revision;

/**
 * The price revisions, one per city: {"forCities":[{"city_id":N,"rev":N}, ...]}.
 */
public class PriceRevision {

    private List<Revision> forCities;

    public List<Revision> getForCities() {
        return forCities;
    }
}
