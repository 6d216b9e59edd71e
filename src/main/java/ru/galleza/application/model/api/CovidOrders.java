/*
 * Read-only Gson model of two string lists filled from the "siberia_cities" and "tests" keys;
 * there are no setters.
 */
package ru.galleza.application.model.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CovidOrders {

    @SerializedName("siberia_cities")
    List<String> siberiaCities;

    @SerializedName("tests")
    List<String> tests;

    public List<String> getSiberiaCities() {
        return siberiaCities;
    }

    public List<String> getTests() {
        return tests;
    }
}
