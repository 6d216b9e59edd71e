/*
 * Wraps a CityVndInfo list; HTTP_QUERY has one %s to fill.
 */
package ru.galleza.application.model.api;

import java.util.ArrayList;

public class VndInfo
{
    public static final String HTTP_QUERY = "/data/1/collection/vnd/%s?debug=1";

    public ArrayList<CityVndInfo> response;
}
