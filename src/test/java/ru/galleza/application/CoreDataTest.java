/*
 * Tests the data layer without screens. A Retrofit client built with the app's Gson fetches
 * collections from the stub server. DBStoringHelper writes them into the DatabaseHelper
 * singleton's database, and Queries cursors are read back into City, Office, Timetable and
 * TestPrice the way the screens read them. Each test stores before it queries and closes every
 * cursor after reading. The last test only parses a result JSON with the app's Gson.
 */
package ru.galleza.application;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import ru.galleza.application.data.DBStoringHelper;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.gson.GsonUtilities;
import ru.galleza.application.model.City;
import ru.galleza.application.model.Office;
import ru.galleza.application.model.TestPrice;
import ru.galleza.application.model.Timetable;
import ru.galleza.application.model.api.CollectionResponse;
import ru.galleza.application.model.api.ResultShow;
import ru.galleza.application.services.http.ApiHosts;
import ru.galleza.application.services.http.retrofit.IRetrofitCollectionsService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The core under the screens: the server's collections read through the app's Gson and collection
 * wrapper, stored by DBStoringHelper in DatabaseHelper's schema and read back with Queries the way
 * the screens read them (City, Office, Timetable, TestPrice from a cursor).
 */
@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {

	static {
		Backend.server();
	}

	/**
	 * Queries only builds the statements; DatabaseHelper.getCursor runs them.
	 */
	private final Queries queries = new Queries();

	private static IRetrofitCollectionsService collections() {
		// The endpoint is read from the system property on each call, after the static block has
		// started the server.
		return new RestAdapter.Builder().setEndpoint(System.getProperty(ApiHosts.PROPERTY))
				.setConverter(new GsonConverter(GsonUtilities.getGson())).build()
				.create(IRetrofitCollectionsService.class);
	}

	@Test
	public void citiesFromServerAreStoredAndListedPerCountry() {
		CollectionResponse<City> response = collections().getCities(0);
		assertTrue(response.getRevision() > 0);
		City moscow = null;
		// Scans for id 2; if it is missing, moscow stays null and the next assertion throws.
		for (City city : response.getData()) {
			if (city.getId() == 2) moscow = city;
		}
		assertEquals("Москва", moscow.getName());
		assertEquals("B462924C-FD2C-49A0-A445-564D87FF71E5", moscow.getGuid());
		assertEquals("+7 (495) 000-00-01", moscow.phones);

		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		// Cities are stored before any query, since the cursors read only what was written here.
		DBStoringHelper.storeCities(db, response.getData());

		// As CityPickActivity lists them: Moscow first (sort), by country.
		Cursor c = DatabaseHelper.getInstance().getCursor(queries.getCityList("RU"));
		List<City> ru = new ArrayList<>();
		while (c.moveToNext()) ru.add(new City(c));
		c.close();
		assertEquals(2, ru.size());
		// tableId joins the city id and the country code: id 2 with RU gives 2RU.
		assertEquals("2RU", ru.get(0).tableId);
		assertEquals("Москва", ru.get(0).name);
		assertEquals("B462924C-FD2C-49A0-A445-564D87FF71E5", ru.get(0).guid);
		assertEquals("+7 (495) 000-00-01", ru.get(0).phones);
		assertEquals("Новосибирск", ru.get(1).name);
		// The KZ query returns only Алматы, so the list is filtered by country code.
		c = DatabaseHelper.getInstance().getCursor(queries.getCityList("KZ"));
		assertTrue(c.moveToFirst());
		assertEquals("Алматы", new City(c).name);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void officesWithWorkhoursAndPricedTestsReadBack() {
		IRetrofitCollectionsService service = collections();
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		DBStoringHelper.storeOffice(db, service.getOffices(0).getData(), true);
		// storePrice returns the ids of the tests priced for city 2, which storeTest takes, so
		// prices must be stored before tests.
		Set<Integer> priced = DBStoringHelper.storePrice(db, service.getPrices(2, 0).getData(), 2, true);
		DBStoringHelper.storeTest(db, new HashSet<Integer>(), Collections.<String>emptySet(),
				service.getTests(0).getData(), priced, true);

		// As ViewOfficesByDistanceFragment and OfficeActivity read them.
		Cursor c = DatabaseHelper.getInstance().getCursor(queries.getOfficesByCity(2));
		assertTrue(c.moveToFirst());
		Office office = new Office(c, 1);
		// Moscow holds two offices before the deletion below.
		assertEquals(2, c.getCount());
		c.close();
		assertEquals("Профсоюзная", office.name);
		assertEquals("ул. Профсоюзная, д. 12", office.address);
		assertEquals("9A1B2C3D-0002-4E5F-8A9B-000000000002", office.guid);
		assertEquals(55.687, office.latitude, 1e-6);
		c = DatabaseHelper.getInstance().getCursor(queries.getWorkhourByOfficeId(1));
		List<Timetable> hours = new ArrayList<>();
		while (c.moveToNext()) hours.add(new Timetable(c));
		c.close();
		assertEquals(2, hours.size());
		// The order of the two timetable rows is not fixed, so the sample-taking row is picked by
		// its description.
		Timetable taking = "Взятие анализов".equals(hours.get(0).description) ? hours.get(0) : hours.get(1);
		assertEquals("07:30-19:00", taking.monday);
		assertEquals("выходной", taking.sunday);
		assertEquals(1, taking.service_id);

		// An update whose only office is deleted takes it and its hours out.
		DBStoringHelper.storeOffice(db, Collections.singletonList(GsonUtilities.getGson().fromJson("{\"id\":1,\"deleted\":true}", Office.class)), false);
		c = DatabaseHelper.getInstance().getCursor(queries.getOfficesByCity(2));
		assertEquals(1, c.getCount());
		c.close();
		c = DatabaseHelper.getInstance().getCursor(queries.getWorkhourByOfficeId(1));
		assertEquals(0, c.getCount());
		c.close();

		// As ViewTestsAndPricesInAlvabetFragment searches them: the Moscow price of a test.
		c = DatabaseHelper.getInstance().getCursor(queries.getTestPrice_byAlphabet(2, "глюкоза"));
		TestPrice test = null;
		// The lowercase search can match several rows, so the loop keeps only the one titled
		// exactly Глюкоза.
		while (c.moveToNext()) {
			TestPrice row = new TestPrice(c, 3);
			if ("Глюкоза".equals(row.title)) test = row;
		}
		c.close();
		assertEquals("2.1", test.pricecode);
		assertEquals(300, test.price, 0.001);
	}

	@Test
	public void analysisWithoutAValueReadsAsNotReady() {
		// The analysis has no value field: getValue reads Не готов, and the range joins refmin and
		// refmax, 10 and 120 giving 10-120.
		ResultShow result = GsonUtilities.getGson().fromJson("{\"data\":{\"message\":{\"sent_datetime\":\"20240101120000\","
				+ "\"requisition\":{\"patient\":{\"surname\":\"Иванов\",\"firstname\":\"Иван\",\"birthdate\":\"19800101\",\"sex\":\"M\"},"
				+ "\"requnit\":{},\"reply\":{\"samples\":[{\"analyses\":[{\"ananame\":\"Ферритин\",\"refmin\":\"10\",\"refmax\":\"120\"}]}]}}}}}",
				ResultShow.class);
		assertEquals("Не готов", result.getItems().get(0).getValue());
		assertEquals("10-120", result.getItems().get(0).getRange());
	}
}
