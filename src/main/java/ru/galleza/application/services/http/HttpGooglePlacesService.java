/*
 * Turns place-search request events from the Otto bus into Retrofit calls against the Google
 * Places and Geocoding endpoints, then posts the parsed results back on the same bus. Each handler
 * builds an ApiCallback bound to its request event, so the reply event carries the original
 * request and subscribers can match answers to the requests that caused them.
 */
package ru.galleza.application.services.http;

import com.google.gson.JsonObject;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.List;

import ru.galleza.application.model.Address;
import ru.galleza.application.model.GooglePlace;
import ru.galleza.application.services.http.events.request.GetGeocoderAddressesInfoEvent;
import ru.galleza.application.services.http.events.request.GetPlaceDetailsEvent;
import ru.galleza.application.services.http.events.request.GetPlacesEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;
import ru.galleza.application.services.http.events.respond.ObtainGeocoderAddressesEvent;
import ru.galleza.application.services.http.events.respond.ObtainGooglePlacesEvent;
import ru.galleza.application.services.http.retrofit.IGooglePlacesServiceService;

public class HttpGooglePlacesService extends GooglePlacesService {
	private static final int DEFAULT_RADIUS = 50000;
	/**
	 * This initializer runs after the superclass constructor returns, so restAdapter must already
	 * be set by GooglePlacesService(bus). One Retrofit proxy serves all three handlers.
	 */
	private final IGooglePlacesServiceService placesService = restAdapter.create(IGooglePlacesServiceService.class);
	private final String apiKey;

	public HttpGooglePlacesService(final Bus bus) {
		super(bus);
		this.apiKey = "YOUR_GOOGLE_API_KEY";
	}

	@Subscribe
	public void getPlacesAutocomplete(final GetPlacesEvent event) {
		// The location is sent as a single "lat,lng" string; for example, latitude 55.75 and
		// longitude 37.61 become "55.75,37.61".
		String location = event.getLocation().latitude + "," + event.getLocation().longitude;
		// DEFAULT_RADIUS is passed with that point so the autocomplete results are bounded around
		// it.
		this.placesService.loadPlacesAutocomplete(
				event.getText(),
				this.apiKey,
				location,
				DEFAULT_RADIUS,
				new ApiCallback<JsonObject>(event) {
					@Override
					public void handleDataSet(JsonObject data, RequestEvent requestEvent) {
						// 1 - autocomplete results
						final List<GooglePlace> places = GooglePlacesParser.parseGooglePlaces(data, 1);
						HttpGooglePlacesService.this.eventBus.post(new ObtainGooglePlacesEvent(places, event));
					}
				}
		);
	}

	@Subscribe
	public void getPlaceDetails(final GetPlaceDetailsEvent event) {
		this.placesService.loadPlaceDetails(
				event.placeId,
				this.apiKey,
				new ApiCallback<JsonObject>(event) {
					@Override
					public void handleDataSet(JsonObject data, RequestEvent requestEvent) {
						// 2 - single place details
						final List<GooglePlace> places = GooglePlacesParser.parseGooglePlaces(data, 2);
						// Details replies reuse ObtainGooglePlacesEvent, so subscribers tell
						// autocomplete answers from details answers by the request event it
						// carries.
						HttpGooglePlacesService.this.eventBus.post(new ObtainGooglePlacesEvent(places, event));
					}
				}
		);
	}

	@Subscribe
	public void getGeocoderAddressesInfo(final GetGeocoderAddressesInfoEvent event) {
		// One callback is shared by both geocode branches because both replies are parsed the same
		// way.
		ApiCallback<JsonObject> callback = new ApiCallback<JsonObject>(event) {
			@Override
			public void handleDataSet(JsonObject data, RequestEvent requestEvent) {
				final List<Address> places = GooglePlacesParser.parseGeocoderAddresses(data);
				HttpGooglePlacesService.this.eventBus.post(new ObtainGeocoderAddressesEvent(places, event));
			}
		};

		// Only 0 and 1 start a request; any other searchType leaves the callback unused, so no
		// ObtainGeocoderAddressesEvent is ever posted for that request.
		switch (event.searchType) {
			case 0: // search by address
				this.placesService.placeGeocodeByAddress(this.apiKey, event.address, callback);
				break;
			case 1: // search by coordinates
				String latLng = event.location.latitude + "," + event.location.longitude;
				this.placesService.placeGeocodeByLocation(this.apiKey, latLng, callback);
				break;
		}
	}

}
