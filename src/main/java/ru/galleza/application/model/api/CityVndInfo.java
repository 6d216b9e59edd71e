/*
 * Gson model of one city entry: city_id and its own id, an integer list named tests, per-district
 * price rows with normal and urgent strings, and a description.
 */
package ru.galleza.application.model.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CityVndInfo
{
    @SerializedName("city_id")
    public int cityId;
    @SerializedName("id")
    public int cityVndId;
    public ArrayList<Integer> tests;
    public ArrayList<DistrictInfo> prices;
    public String description;

    public static class DistrictInfo
    {
        public String title;

        @SerializedName("normal")
        public String normalPrice;

        @SerializedName("urgent")
        public String urgentPrice;
    }
}
