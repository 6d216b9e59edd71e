/*
 * Turns Google Places and Geocoding responses, already parsed into Gson trees, into GooglePlace
 * and Address models. parseGooglePlaces uses the response type constant to pick which array or
 * object to read, and parseGooglePlace copies each optional field it finds. parseGeocoderAddresses
 * does the same for geocoder results. Both model kinds go through parseAddressComponents, which
 * fills any AddressComponentEntity from the address_components array. No state is kept.
 */
package ru.galleza.application.services.http;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import ru.galleza.application.model.Address;
import ru.galleza.application.model.AddressComponentEntity;
import ru.galleza.application.model.GooglePlace;

public class GooglePlacesParser {

    public static final String NEXT_PAGE_TOKEN_KEY = "next_page_token";
    private static final String RESULTS_KEY = "results";
    private static final String RESULT_KEY = "result";
    private static final String NAME_KEY = "name";
    private static final String RATING_KEY = "rating";
    private static final String PLACE_ID_KEY = "place_id";
    private static final String ICON_KEY = "icon";
    private static final String VICINITY_KEY = "vicinity";
    private static final String TYPES_KEY = "types";
    private static final String GEOMETRY_KEY = "geometry";
    private static final String LOCATION_KEY = "location";
    private static final String LOCATION_TYPE_KEY = "location_type";
    private static final String FORMATTED_ADDRESS_KEY = "formatted_address";
    private static final String SHORT_NAME_KEY = "short_name";
    private static final String LONG_NAME_KEY = "long_name";
    private static final String ADDRESS_COMPONENTS_KEY = "address_components";

    private static final String PREDICTIONS_KEY = "predictions";
    private static final String DESCRIPTION_KEY = "description";
    private static final String TERMS_KEY = "terms";
    private static final String LNG_KEY = "lng";
    private static final String LAT_KEY = "lat";

    /**
     * Response kinds: nearby search reads the "results" array, autocomplete reads the
     * "predictions" array, and place details reads the single "result" object.
     */
    public static final int NEARBY_PLACES_TYPE = 0;
    public static final int AUTOCOMPLETE_PLACES_TYPE = 1;
    public static final int PLACE_DETAILS_TYPE = 2;

    /**
     * Never returns null. A missing key or an unknown type gives an empty list, and elements that
     * parseGooglePlace rejects are left out.
     */
    public static List<GooglePlace> parseGooglePlaces(JsonObject googleObject, int placesType) {
        List<GooglePlace> placesFromGoogle = new ArrayList<>();
        if (placesType == NEARBY_PLACES_TYPE||placesType == AUTOCOMPLETE_PLACES_TYPE) {
            String key = null;
            if (placesType == NEARBY_PLACES_TYPE) {
                key = RESULTS_KEY;
            } else if (placesType == AUTOCOMPLETE_PLACES_TYPE){
                key = PREDICTIONS_KEY;
            }
            if (googleObject.has(key)) {
                JsonArray jsonArray = googleObject.getAsJsonArray(key);
                for (JsonElement jsonElement : jsonArray) {
                    GooglePlace place = parseGooglePlace(jsonElement, placesType);
                    if (place != null) {
                        placesFromGoogle.add(place);
                    }
                }
            }
        } else if (placesType ==PLACE_DETAILS_TYPE){
            if (googleObject.has(RESULT_KEY)){
                // A details response produces at most one place.
                GooglePlace place = parseGooglePlace(googleObject.get(RESULT_KEY), placesType);
                if (place != null) {
                    placesFromGoogle.add(place);
                }
            }
        }
        return placesFromGoogle;
    }

    private static GooglePlace parseGooglePlace(JsonElement googlePlaceElement, int placesType) {
        if (googlePlaceElement instanceof JsonObject) {
            // Non-object elements return null. Nearby results without "name" and autocomplete
            // predictions without "description" are dropped; details results need no particular
            // key.
            if (placesType ==NEARBY_PLACES_TYPE&&!((JsonObject)googlePlaceElement).has(NAME_KEY)){
                return null;
            }
            if (placesType ==AUTOCOMPLETE_PLACES_TYPE&&!((JsonObject)googlePlaceElement).has(DESCRIPTION_KEY)){
                return null;
            }
            GooglePlace place = new GooglePlace();
            JsonObject googlePlaceObj = (JsonObject) googlePlaceElement;
            if (googlePlaceObj.has(NAME_KEY)) {
                String name = googlePlaceObj.get(NAME_KEY).getAsString();
                place.setName(name);
            }

            if (googlePlaceObj.has(RATING_KEY)) {
                // getAsString also accepts a JSON number, so a rating of 4.5 is stored as "4.5".
                String rating = googlePlaceObj.get(RATING_KEY).getAsString();
                place.setRating(rating);
            }

            if (googlePlaceObj.has(DESCRIPTION_KEY)) {
                String description = googlePlaceObj.get(DESCRIPTION_KEY).getAsString();
                place.setDescription(description);
            }

            if (googlePlaceObj.has(VICINITY_KEY)) {
                // The vicinity text is stored as the place's address.
                String address = googlePlaceObj.get(VICINITY_KEY).getAsString();
                place.setAddress(address);
            }

            if (googlePlaceObj.has(ICON_KEY)) {
                String iconUrl = googlePlaceObj.get(ICON_KEY).getAsString();
                place.setIcon(iconUrl);
            }

            if (googlePlaceObj.has(TERMS_KEY)) {
                JsonElement termsElements = googlePlaceObj.get(TERMS_KEY);
                List<String> terms = new ArrayList<>();
                // A "terms" value that is not an array still sets an empty list. Each array item
                // must be an object with a "value" string, so [{"value":"Main
                // St"},{"value":"Town"}] gives ["Main St","Town"].
                if (termsElements instanceof JsonArray) {
                    JsonArray termsArray = termsElements.getAsJsonArray();
                    for (int i = 0; i < termsArray.size(); i++) {
                        terms.add(termsArray.get(i).getAsJsonObject().get("value").getAsString());
                    }
                }
                place.setTerms(terms);
            }

            if (googlePlaceObj.has(PLACE_ID_KEY)) {
                String placeId = googlePlaceObj.get(PLACE_ID_KEY).getAsString();
                place.setPlaceId(placeId);
            }


            // The "types" strings become the place's category list.
            if (googlePlaceObj.has(TYPES_KEY)) {
                JsonArray types = googlePlaceObj.getAsJsonArray(TYPES_KEY);
                ArrayList<String> list = new ArrayList<>();
                for (JsonElement element : types) {
                    list.add(element.getAsString());
                }
                place.setCategory(list);
            }

            if (googlePlaceObj.has(GEOMETRY_KEY)) {
                // Once geometry is present, location is read with both lat and lng and without
                // further checks; only their numeric values go into the LatLng.
                JsonObject geometry = googlePlaceObj.getAsJsonObject(GEOMETRY_KEY);
                JsonObject location = geometry.getAsJsonObject(LOCATION_KEY);
                place.setLocation(new LatLng(location.get(LAT_KEY).getAsDouble(), location.get(LNG_KEY).getAsDouble()));
            }

            // Runs for every accepted place, whatever its response type.
            parseAddressComponents(googlePlaceObj, place);
            return place;
        }
        return null;
    }

    /**
     * Each result is cast to JsonObject, so every element of "results" must be an object. A
     * missing "results" key gives an empty list.
     */
    public static List<Address> parseGeocoderAddresses(JsonObject googleGeocoder) {
        List<Address> addresses = new ArrayList<>();
        if (googleGeocoder.has(RESULTS_KEY)) {
            JsonArray addressesFromGoogle = googleGeocoder.getAsJsonArray(RESULTS_KEY);
            for (JsonElement jsonElement : addressesFromGoogle) {
                Address address = new Address();
                JsonObject addressObject = (JsonObject) jsonElement;

                if (addressObject.has(FORMATTED_ADDRESS_KEY)) {
                    address.setFormattedAddress(addressObject.get(FORMATTED_ADDRESS_KEY).getAsString());
                }
                if (addressObject.has(GEOMETRY_KEY)) {
                    JsonObject geometry = addressObject.getAsJsonObject(GEOMETRY_KEY);
                    if (geometry.has(LOCATION_TYPE_KEY)) {
                        // The location_type text is mapped through
                        // Address.LocationType.getFromServerName.
                        address.setLocationType(Address.LocationType.
                                getFromServerName(geometry.get(LOCATION_TYPE_KEY).getAsString()));
                    }
                    // As with places, location with lat and lng is read without checks once
                    // geometry is present.
                    JsonObject location = geometry.getAsJsonObject(LOCATION_KEY);
                    address.setLatitude(location.get(LAT_KEY).getAsDouble());
                    address.setLongitude(location.get(LNG_KEY).getAsDouble());
                }

                if (addressObject.has(TYPES_KEY)) {
                    JsonArray types = addressObject.getAsJsonArray(TYPES_KEY);
                    ArrayList<String> list = new ArrayList<>();
                    for (JsonElement element : types) {
                        list.add(element.getAsString());
                    }
                    address.setTypes(list);
                }
                parseAddressComponents(addressObject, address);
                addresses.add(address);
            }
        }
        return addresses;
    }

    /**
     * Each component is written once for every type it lists. A component with types
     * ["locality","political"] calls setAddressComponent twice with the same short and long names.
     * Every component must carry types, short_name and long_name.
     */
    private static void parseAddressComponents(JsonObject googleObject, AddressComponentEntity address) {
        if (googleObject.has(ADDRESS_COMPONENTS_KEY)) {
            JsonArray addressComponents = googleObject.getAsJsonArray(ADDRESS_COMPONENTS_KEY);
            for (JsonElement addressComponent : addressComponents) {
                JsonObject addressComponentJSON = addressComponent.getAsJsonObject();
                JsonArray typesArray = addressComponentJSON.getAsJsonArray(TYPES_KEY);
                for (JsonElement typeElement : typesArray) {
                    address.setAddressComponent(typeElement.getAsString(),
                            addressComponentJSON.get(SHORT_NAME_KEY).getAsString(),
                            addressComponentJSON.get(LONG_NAME_KEY).getAsString());
                }
            }
        }
    }

}
