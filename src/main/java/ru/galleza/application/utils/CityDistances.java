/*
 * Finds the city nearest to a given latitude and longitude by scanning city rows from the
 * database, optionally limited to one country, and keeps the nearest city's id, name and country
 * plus an error code. getDistances must run before the getters, which only return what the last
 * run stored. A country set beforehand narrows the query; otherwise the nearest city's country is
 * filled in after the scan.
 */
package ru.galleza.application.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;

import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.City;
import ru.galleza.application.model.Country;

public class CityDistances
{
    /**
     * Codes read through getErrorCode; getDistances resets the code to NO_ERROR, then sets
     * FULL_DISK_ERROR or SQL_ERROR according to the exception it catches.
     */
    public static final int NO_ERROR       = 0; // Error code for NO error
    public static final int NO_GEO         = -3; // Error code for missing geo data
    public static final int FULL_DISK_ERROR= -1; // Error code for full local disk
    public static final int SQL_ERROR      = -2; // Error code for SQL error
    private static final String TAG        = "Distances";
    private DatabaseHelper dbHelper;
    private Country country;
    private double userLatitude;
    private double userLongitude;
    /**
     * Not reset at the start of getDistances, so a run that finds no city leaves an earlier run's
     * values, or 0 and null if there was none.
     */
    private int   city_id   ; // Nearest city id in db
    private String cityName    ; // Nearest city name in db
    private int errCode    = NO_ERROR ;

    public CityDistances(DatabaseHelper dbhelper, double latitude, double longitude)
    {
        dbHelper = dbhelper;
        userLatitude = latitude;
        userLongitude = longitude;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public void getDistances()
    {
        LogUtils.i("*************", "latitude  = " + userLatitude);
        LogUtils.i("*************", "longitude = " + userLongitude);
        // we must call this method before anything else!!!
        // Here we trying to get city with shortest distance from user coordinates to city coordinate
        errCode    = NO_ERROR ;
        try
        {
            Cursor cursor;
            // Without a country every city row is scanned; with one, the query is built from
            // country.name().
            if (country == null){
                cursor = dbHelper.getCursor(new Queries().getCityList());
            } else {
                cursor = dbHelper.getCursor(new Queries().getCityList(country.name()));
            }
            if (cursor != null && !cursor.isClosed())
            {
                if (cursor.moveToFirst())
                {
                    City Nearest = null;
                    double distance, shortestDistance = -1;
                    do
                    {
                        City city = new City(cursor);
                        // A city stored with -1 for both coordinates gets the fixed distance
                        // 20000, so it wins only when no city with coordinates is nearer; for
                        // example, 20000 loses to 350 but beats 25000.
                        if (city.getLatitude() == -1 && city.getLongitude() == -1)
                        { // handle cities without coordinates
                            distance = 20000;
                        }
                        else
                        {
                            distance = Common.getDistance(userLatitude, userLongitude, city.getLatitude(), city.getLongitude());
                        }
                        // Negative distances are skipped. The strict < keeps the first city read
                        // on a tie, and the Nearest == null test admits the first usable row
                        // whatever the initial -1 is.
                        if (distance >= 0)
                        {
                            if (Nearest == null || distance < shortestDistance)
                            {
                                Nearest = city;
                                shortestDistance = distance;
                            }
                        }
                    }
                    while (cursor.moveToNext());

                    if (Nearest != null)
                    {
                        city_id = Nearest.getId();  // get id of nearest city
                        cityName= Nearest.getName();// get nearest city name
                        // The country is filled in only when none was set, so later runs on this
                        // object are filtered to that country.
                        if (country == null){
                            country = Country.getCountry(Nearest.getCountry());
                        }
                    }


                }
                cursor.close();
            }
        } catch (SQLiteFullException err)
        {
            errCode = FULL_DISK_ERROR;
            Common.e("Distances", err);
        }
        catch (SQLiteException | IllegalStateException err) {
            errCode = SQL_ERROR;
            Common.e("Distances", err);
        } finally {
            // The helper is closed on every path, including after either caught exception.
            dbHelper.close();
        }
    }

    public int getNearestCityId()
    {
        return city_id;
    }

    public String getNearestCityName()
    {
        return cityName;
    }

    public int getErrorCode()
    {
        return errCode;
    }
}
