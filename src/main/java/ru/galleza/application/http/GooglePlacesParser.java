/*
 * Turns Google Places and Geocoder JSON responses into model objects. parseGooglePlaces chooses
 * the array or single object to read by response type and passes each entry to parseGooglePlace.
 * That method drops entries that are not objects or that lack the key their type requires.
 * parseGeocoderAddresses builds one Address per result. Both fill address components through
 * parseAddressComponents, which writes into the shared AddressComponentEntity type. A missing
 * optional key leaves its field unset.
 */
package ru.galleza.application.http;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import ru.galleza.application.model.Address;
import ru.galleza.application.model.AddressComponentEntity;
import ru.galleza.application.model.GooglePlace;

/**
 * Utility class for retrieving Google Places-specific data from JsonObjects.
 */
public class GooglePlacesParser {
	
	/**
	 * Response type codes. The value selects which top-level key is read and which key an entry
	 * must have to be kept.
	 */
	public static final int NEARBY_PLACES_TYPE = 0;

	public static final int AUTOCOMPLETE_PLACES_TYPE = 1;

	public static final int PLACE_DETAILS_TYPE = 2;
	
	/**
	 * Public so callers can read the paging token from a nearby-search response; this parser does
	 * not read it.
	 */
	public static final String NEXT_PAGE_TOKEN_KEY = "next_page_token";
	
	private static final String RESULTS_KEY = "results";
	
	private static final String PREDICTIONS_KEY = "predictions";
	
	private static final String RESULT_KEY = "result";	
	
	private static final String GEOMETRY_KEY = "geometry";

	private static final String LOCATION_KEY = "location";

	private static final String LOCATION_TYPE_KEY = "location_type";

	private static final String LAT_KEY = "lat";

	private static final String LNG_KEY = "lng";
	
	private static final String DESCRIPTION_KEY = "description";
	
	private static final String FORMATTED_ADDRESS_KEY = "formatted_address";
	
	private static final String VICINITY_KEY = "vicinity";
	
	private static final String NAME_KEY = "name";
	
	private static final String RATING_KEY = "rating";
	
	private static final String ICON_KEY = "icon";

    private static final String TERMS_KEY = "terms";
	
	private static final String TYPES_KEY = "types";
	
	private static final String PLACE_ID_KEY = "place_id";

    private static final String ADDRESS_COMPONENTS_KEY = "address_components";
	
	private static final String LONG_NAME_KEY = "long_name";
	
	private static final String SHORT_NAME_KEY = "short_name";
	

	/**
	 * Parse the JSON returned from Google Places when searching for 
	 * places around a location or by name
	 */
	public static List<GooglePlace> parseGooglePlaces(JsonObject jsonObject, int responseType) {
		
		List<GooglePlace> temp = new ArrayList<GooglePlace>();

		// Nearby responses list entries under "results" and autocomplete responses under
		// "predictions". A missing key gives an empty list, not an error.
		if((responseType == NEARBY_PLACES_TYPE || responseType == AUTOCOMPLETE_PLACES_TYPE)){

            final String pathName;
            if (responseType == NEARBY_PLACES_TYPE) {
                pathName = RESULTS_KEY;
            } else {
                pathName = PREDICTIONS_KEY;
            }
			if(jsonObject.has(pathName)) {
				JsonArray jsonArray = jsonObject.getAsJsonArray(pathName);
				for (JsonElement itemElement : jsonArray) {
					GooglePlace place = parseGooglePlace(itemElement, responseType);
					if (place != null) temp.add(place);
				}
			}
			
		}else if(responseType == PLACE_DETAILS_TYPE){
			// Details responses hold one object under "result", so the list has at most one
			// element. Any other type code also returns an empty list.
			if(jsonObject.has(RESULT_KEY)) {
				GooglePlace place = parseGooglePlace(jsonObject.get(RESULT_KEY), responseType);
				if (place != null) temp.add(place);
			}
		}
		
		return temp;
	}


	private static GooglePlace parseGooglePlace(JsonElement itemElement, int responseType) {
        GooglePlace place;
		if (itemElement instanceof JsonObject) {
			// A nearby entry must have "name" and an autocomplete entry must have "description";
			// details entries need neither. For example, a nearby entry with only "description"
			// returns null and the caller skips it.
			if ((responseType != NEARBY_PLACES_TYPE
					|| ((JsonObject) itemElement).has(NAME_KEY))
				&& (responseType != AUTOCOMPLETE_PLACES_TYPE
					|| ((JsonObject) itemElement).has(DESCRIPTION_KEY))) {
                place = new GooglePlace();
				JsonObject placeObject = (JsonObject) itemElement;
				if (placeObject.has(NAME_KEY)) {
					place.setName(placeObject.get(NAME_KEY).getAsString());
				}
				if (placeObject.has(RATING_KEY)) {
					place.setRating(placeObject.get(RATING_KEY).getAsString());
				}
				if (placeObject.has(DESCRIPTION_KEY)) {
					place.setDescription(placeObject.get(DESCRIPTION_KEY).getAsString());
				}
				if (placeObject.has(VICINITY_KEY)) {
					place.setAddress(placeObject.get(VICINITY_KEY).getAsString());
				}
                if (placeObject.has(ICON_KEY)) {
                    place.setIcon(placeObject.get(ICON_KEY).getAsString());
                }

                // Each term is an object whose "value" string is kept in order. A "terms" value
                // that is not an array still sets an empty list.
                if(placeObject.has(TERMS_KEY)) {
                    JsonElement jsKey = placeObject.get(TERMS_KEY);
                    List<String> terms = new ArrayList<String>();
                    if(jsKey instanceof JsonArray) {
                        JsonArray jsArr = jsKey.getAsJsonArray();
                        for(int i=0; i< jsArr.size(); i++ ) {
                            JsonElement obj = jsArr.get(i);

                            JsonObject jsOObj = obj.getAsJsonObject();
                            String term = jsOObj.get("value").getAsString();
                            terms.add(term);
                        }
                    }
                    place.setTerms(terms);
                }

				if (placeObject.has(PLACE_ID_KEY)) {
					place.setPlaceId(placeObject.get(PLACE_ID_KEY).getAsString());
				}
				// The "types" strings become the place's category list, in response order.
				if (placeObject.has(TYPES_KEY)) {
					JsonArray typesArray = placeObject.getAsJsonArray(TYPES_KEY);
					ArrayList<String> typeList = new ArrayList<String>();
					for (JsonElement typeElement : typesArray) {
						typeList.add(typeElement.getAsString());
					}
					place.setCategory(typeList);
				}
				if (placeObject.has(GEOMETRY_KEY)) {
					// The location is read from geometry.location. Once "geometry" is present, its
					// lat and lng are read without further has() checks.
					JsonObject locationObject = placeObject.getAsJsonObject(GEOMETRY_KEY).getAsJsonObject(LOCATION_KEY);
					LatLng latLng = new LatLng(locationObject.get(LAT_KEY).getAsDouble(), locationObject.get(LNG_KEY).getAsDouble());
					place.setLocation(latLng);
				}
				// Runs for every kept entry and does nothing when "address_components" is absent.
				parseAddressComponents(placeObject, place);
	        } else {
                place = null;
            }
        } else {
            place = null;
        }
		return place;
	}


	/**
	 * Each element of "results" becomes an Address and none is skipped. Elements are cast straight
	 * to JsonObject.
	 */
	public static List<Address> parseGeocoderAddresses(JsonObject jsonObject) {
		List<Address> temp = new ArrayList<Address>();

		if (jsonObject.has(RESULTS_KEY)) {
			JsonArray jsonArray = jsonObject.getAsJsonArray(RESULTS_KEY);
			for (JsonElement resultElement : jsonArray) {
				Address address = new Address();
				JsonObject placeObject = (JsonObject) resultElement;
				if (placeObject.has(FORMATTED_ADDRESS_KEY)) {
					address.setFormattedAddress(placeObject.get(FORMATTED_ADDRESS_KEY).getAsString());
				}
				if (placeObject.has(GEOMETRY_KEY)) {
					JsonObject geometryObject = placeObject.getAsJsonObject(GEOMETRY_KEY);
					if (geometryObject.has(LOCATION_TYPE_KEY)) {
						// The server's location_type string is mapped to the enum through
						// Address.LocationType.getFromServerName.
						address.setLocationType(Address.LocationType.getFromServerName(geometryObject.get(LOCATION_TYPE_KEY).getAsString()));
					}
					JsonObject locationObject = geometryObject.getAsJsonObject(LOCATION_KEY);
					address.setLatitude(locationObject.get(LAT_KEY).getAsDouble());
					address.setLongitude(locationObject.get(LNG_KEY).getAsDouble());
				}
				if (placeObject.has(TYPES_KEY)) {
					JsonArray typesArray = placeObject.getAsJsonArray(TYPES_KEY);
					ArrayList<String> typeList = new ArrayList<String>();
					for (JsonElement typeElement : typesArray) {
						typeList.add(typeElement.getAsString());
					}
					address.setTypes(typeList);
				}
				parseAddressComponents(placeObject, address);
				temp.add(address);
			}
		}
		return temp;
	}


	/**
	 * Calls setAddressComponent once per type listed in each component. A component typed
	 * ["locality", "political"] is therefore stored twice, once under each type, with the same
	 * short and long names.
	 */
	private static void parseAddressComponents(JsonObject placeObject, AddressComponentEntity addressComponentEntity) {
		if (placeObject.has(ADDRESS_COMPONENTS_KEY)) {
			JsonArray addressComponentsArray = placeObject.getAsJsonArray(ADDRESS_COMPONENTS_KEY);
			for (JsonElement addressComponentElement : addressComponentsArray) {
				JsonObject addressComponentObject = addressComponentElement.getAsJsonObject();
				for (JsonElement type : addressComponentObject.getAsJsonArray(TYPES_KEY)) {
					addressComponentEntity.setAddressComponent(type.getAsString()
							, addressComponentObject.get(SHORT_NAME_KEY).getAsString()
							, addressComponentObject.get(LONG_NAME_KEY).getAsString());
				}
			}
		}
	}
}
