/*
 * Writes sync data into the app's SQLite tables: tests, rubrics, prices, services, preorder
 * prices, offices with their work hours, cities and order history, plus the revision rows that
 * record which data version is stored. The per-row store methods reuse one compiled
 * SQLiteStatement and rebind its parameters for each entity. The bulk methods for offices, cities
 * and orders instead build INSERT OR REPLACE … SELECT … UNION SELECT … text, in chunks from
 * getIntervalsForDB, with literals escaped by ValueSequencesBuilder. Most store methods take a
 * reload flag: when it is set the table is emptied first and deleted entities are skipped;
 * otherwise deleted entities are removed by id. The return types line up so that the test ids from
 * storePrice can feed storeTest's priced set, and the rubric ids from storeTest can feed
 * storeTestGroup's notEmpty set. No method here begins or ends a transaction.
 */
package ru.galleza.application.data;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.gson.GsonUtilities;
import ru.galleza.application.model.CategoryTestInfo;
import ru.galleza.application.model.City;
import ru.galleza.application.model.NumericInterval;
import ru.galleza.application.model.Office;
import ru.galleza.application.model.OfficeService;
import ru.galleza.application.model.OrderHistoryItem;
import ru.galleza.application.model.OrderStatus;
import ru.galleza.application.model.PreorderPrice;
import ru.galleza.application.model.Price;
import ru.galleza.application.model.Revision;
import ru.galleza.application.model.RevisionType;
import ru.galleza.application.model.Rubric;
import ru.galleza.application.model.Test;
import ru.galleza.application.model.Timetable;
import ru.galleza.application.utils.CopyStreamUtils;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;

public class DBStoringHelper {
    /**
     * Separator that chains one SELECT of literals per row into a single compound insert; the bulk
     * builders either strip the trailing copy or add it only between rows.
     */
    public static final String UNION_SELECT = " UNION SELECT ";

    /**
     * Upserts or deletes each test and returns the rubric ids of stored tests whose id is in
     * priced. vnd is set on the entity, and stored, when testIds holds its id. The last column is
     * 1 when pricecodes holds its pricecode. Example: a test with id 7 and rubricId 3, with 7 in
     * priced, adds 3 to the result; deleted tests never contribute.
     */
    public static Set<Long> storeTest(SQLiteDatabase db, HashSet<Integer> testIds,
            Set<String> pricecodes, final List<Test> tests, Set<Integer> priced, boolean reloadOmAll) {
        LogUtils.i("DB_UBDATE", "Tests Starts --> (" + tests.size() + ") " + priced.size());
        long t = System.currentTimeMillis();
        SQLiteStatement stInsert = db
                .compileStatement("INSERT OR REPLACE INTO test (id, title, description, interpretation, indication, preparation, composition, group_id, pricecode, method, type, material, serviceList, urgent, revision, sort, title_lower, description_lower,  pricecode_lower, vnd, covidTest)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,  ?, ?, ?)");
        SQLiteStatement stDelete = db
                .compileStatement("DELETE FROM test WHERE id = ?");
        Set<Long> rubrics = new HashSet<Long>();
        // With a full reload the table is wiped first, so deleted entries below need no DELETE and
        // only live tests end up stored.
        if (reloadOmAll)
            clear(db, "test");
        for (Test entity : tests) {
            if (entity.deleted) {
                if (!reloadOmAll) {
                    stDelete.bindLong(1, entity.id);
                    stDelete.execute();
                }
            } else {
                entity.setVnd(testIds.contains(entity.getId()));
                final boolean covidTest = pricecodes.contains(entity.getPricecode());
                if (covidTest) {
                    Log.d("tezzzt", String.format("%s %d", entity.title, entity.id));
                }
                // All 21 parameters are rebound on every pass, through bindString/bindLong where
                // the value may be null, so no value from the previous test carries over into this
                // row.
                stInsert.bindLong(1, entity.id);
                stInsert.bindString(2, entity.title);
                bindString(stInsert, 3, entity.description);
                bindString(stInsert, 4, entity.interpretation);
                bindString(stInsert, 5, entity.indication);
                bindString(stInsert, 6, entity.preparation);
                bindString(stInsert, 7, entity.composition);
                bindLong(stInsert, 8, entity.rubricId);
                bindString(stInsert, 9, entity.pricecode);
                bindString(stInsert, 10, entity.method);

                stInsert.bindLong(11, entity.iType);

                bindString(stInsert, 12, entity.material);
                bindString(stInsert, 13, entity.serviceList);

                stInsert.bindLong(14, entity.urgent);
                stInsert.bindLong(15, entity.revision);
                stInsert.bindLong(16, entity.sort);

                bindString(stInsert, 17, entity.title_lower);
                bindString(stInsert, 18, entity.description_lower);
                bindString(stInsert, 19, entity.pricecode_lower);
                stInsert.bindLong(20, entity.vnd ? 1 : 0);
                stInsert.bindLong(21, covidTest ? 1 : 0);
                stInsert.execute();
                // Only stored tests count here, so a rubric is reported only if it holds at least
                // one test whose id is in priced.
                if (priced.contains(entity.id)) {
                    rubrics.add(entity.rubricId);
                }
            }
        }
        LogUtils.i("DB_UBDATE", "Tests Starts <-- time=" + (System.currentTimeMillis() - t));
        return rubrics;
    }

    /**
     * Upserts or deletes rubrics and derives has_tests from notEmpty: 1 when the rubric id is in
     * that set, 0 otherwise. The flag is also written back to the entity before it is bound.
     */
    public static void storeTestGroup(SQLiteDatabase db, List<Rubric> groups,
            Set<Long> notEmpty, boolean reloadAll) {
        LogUtils.i("DB_UBDATE", "TestGroups Starts --> (" + groups.size() + ") " + notEmpty.size());
        long t = System.currentTimeMillis();
        SQLiteStatement stInsert = db
                .compileStatement("INSERT OR REPLACE INTO rubric (id, title, sort, color, type, revision, parent_id, has_tests, title_lower)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
        SQLiteStatement stDelete = db
                .compileStatement("DELETE FROM rubric WHERE id = ?");
        if (reloadAll)
            clear(db, "rubric");
        for (Rubric entity : groups) {
            if (entity.deleted) {
                if (!reloadAll) {
                    stDelete.bindLong(1, entity.id);
                    stDelete.execute();
                }
            } else {
                stInsert.bindLong(1, entity.id);
                stInsert.bindString(2, entity.title);
                stInsert.bindLong(3, entity.sort);
                bindString(stInsert, 4, entity.color);
                stInsert.bindLong(5, entity.iType);
                stInsert.bindLong(6, entity.revision);
                // A missing parent is stored as -1 instead of NULL, so top-level rubrics have
                // parent_id -1.
                bindLong(stInsert, 7, entity.parent_id == null ? -1L : entity.parent_id.longValue());
                if (notEmpty.contains((long) entity.id)) {
                    entity.setHasTests(1);
                } else {
                    entity.setHasTests(0);
                }
                stInsert.bindLong(8, entity.hasTests);
                // The lowercase title is computed here from title, unlike the lowercase columns in
                // storeTest, which come from the entity; a null title becomes an empty string.
                stInsert.bindString(9, entity.title == null ? "" : entity.title.toLowerCase());

                stInsert.execute();
            }
        }
        LogUtils.i("DB_UBDATE", "TestGroups Finished <-- time=" + (System.currentTimeMillis() - t));
    }

    /**
     * Upserts or deletes prices, whose ids are strings, and returns the test ids that have a
     * positive price in cityId. Example: a price of 350.0 for test 12 in city 1 adds 12 when
     * cityId is 1, while the same price in city 2, or a price of 0 in city 1, adds nothing. Prices
     * for every city are stored regardless.
     */
    public static Set<Integer> storePrice(SQLiteDatabase db, final List<Price> prices,
            int cityId, boolean reloadAll) {
        LogUtils.i("DB_UBDATE", "Price Starts --> (" + prices.size() + ")");
        long t = System.currentTimeMillis();
        SQLiteStatement stInsert = db
                .compileStatement("INSERT OR REPLACE INTO price (id, city_id, revision, price, test_id, period, currency) VALUES (?, ?, ?, ?, ?, ?, ?)");
        SQLiteStatement stDelete = db.compileStatement("DELETE FROM price WHERE id = ?");
        if (reloadAll)
            clear(db, "price");
        Set<Integer> ids = new HashSet<Integer>();
        for (Price entity : prices) {
            if (entity.deleted) {
                if (!reloadAll) {
                    stDelete.bindString(1, entity.id);
                    stDelete.execute();
                }
            } else {
                stInsert.bindString(1, entity.id);
                stInsert.bindLong(2, entity.city_id);
                stInsert.bindLong(3, entity.revision);
                stInsert.bindDouble(4, entity.price);
                stInsert.bindLong(5, entity.test_id);
                if (entity.price > 0 && entity.city_id == cityId) {
                    ids.add(entity.test_id);
                }
                // period is widened and boxed so the null-aware helper can bind it; a null
                // currency is stored as NULL.
                bindLong(stInsert, 6, (long) entity.period);
                bindString(stInsert, 7, entity.currency);
                stInsert.execute();
            }
        }
        LogUtils.i("DB_UBDATE", "Price Ends <-- time=" + (System.currentTimeMillis() - t));
        return ids;
    }

    /**
     * Deletes every row of the named table. type is concatenated straight into the SQL, so it must
     * be a table name; every caller here passes a fixed literal.
     */
    public static void clear(SQLiteDatabase db, String type) {
        db.compileStatement("DELETE FROM " + type).execute();
    }

    /**
     * Same upsert-or-delete pattern as the other per-row methods, for service rows keyed by id.
     */
    public static void storeOfficeService(SQLiteDatabase db,
            final List<OfficeService> officeService, boolean reloadAll) {
        LogUtils.i("DB_UBDATE", "OfficeService Starts --> (" + officeService.size() + ")");
        long t = System.currentTimeMillis();
        SQLiteStatement stInsert = db
                .compileStatement("INSERT OR REPLACE INTO service (id, name, block_id, revision)  VALUES (?, ?, ?, ?)");
        SQLiteStatement stDelete = db
                .compileStatement("DELETE FROM service WHERE id = ?");

        if (reloadAll)
            clear(db, "service");
        for (OfficeService entity : officeService) {
            if (entity.deleted) {
                if (!reloadAll) {
                    stDelete.bindLong(1, entity.id);
                    stDelete.execute();
                }
            } else {
                stInsert.bindLong(1, entity.id);
                stInsert.bindString(2, entity.name);
                stInsert.bindLong(3, entity.block_id);
                stInsert.bindLong(4, entity.revision);
                stInsert.execute();
            }
        }
        LogUtils.i("DB_UBDATE", "OfficeService Ends <--- time=" + (System.currentTimeMillis() - t));
    }

    /**
     * Writes preorder price rows in two passes without clearing the table: first every
     * CategoryTestInfo in map with preorderAvailable 1, then every PreorderPrice in preorder with
     * preorderAvailable 0. Under INSERT OR REPLACE, a second-pass row that conflicts with a
     * first-pass one under the table's constraints replaces it. A null or empty preorder skips the
     * second pass; map must not be null.
     */
    public static void storeCategoriesTest(SQLiteDatabase db, final List<PreorderPrice> preorder,
            final Map<String, CategoryTestInfo> map) {
        SQLiteStatement stInsert = db
                .compileStatement("INSERT OR REPLACE INTO preorderprice (pricecode, guid, preorderPrice, preorderAvailable)  VALUES (?, ?, ?, ? )");
        for (CategoryTestInfo entity : map.values()) {
            stInsert.bindString(1, entity.getPriceCode());
            stInsert.bindString(2, entity.getProductId());
            stInsert.bindDouble(3, entity.getPrice());
            stInsert.bindLong(4, 1);
            stInsert.executeInsert();
        }
        if (preorder != null && preorder.size() > 0) {
            for (PreorderPrice entity : preorder) {
                stInsert.bindString(1, entity.getPricecode());
                stInsert.bindString(2, entity.getGuid());
                stInsert.bindDouble(3, entity.getPreorderPrice());
                stInsert.bindLong(4, 0);
                stInsert.executeInsert();
            }
        }
    }

    /**
     * Bulk-writes offices in chunks of at most 500 and then rewrites their work hours. For each
     * chunk it builds three statements: one compound insert for live offices, an OR-joined DELETE
     * for offices marked deleted, and a DELETE of work hours for every office in the chunk.
     * Timetables of live offices are gathered into times with their office id set. They are
     * inserted only after all chunks are done, so the old hours are gone before the new ones
     * arrive.
     */
    public static void storeOffice(final SQLiteDatabase db, final List<Office> office, boolean reloadAll) {
        LogUtils.i("DB_UBDATE", "Office Starts --> (" + office.size() + ")");
        long t = System.currentTimeMillis();
        NumericInterval[] intervals = getIntervalsForDB(office.size());
        final List<Timetable> times = new ArrayList<Timetable>();
        if (reloadAll)
            clear(db, "office");
        for (NumericInterval interval : intervals) {
            StringBuilder sb1 = new StringBuilder();
            sb1.append(
                    "INSERT OR REPLACE INTO office (id, name, metro, city_id, revision, comments, address, way, latitude, longitude, serviceList, guid) ")
                    .append(
                            "SELECT ");
            StringBuilder deleteSB = new StringBuilder();
            deleteSB.append("DELETE from office WHERE ");
            StringBuilder deleteSBW = new StringBuilder();
            deleteSBW.append("DELETE from workhour WHERE ");
            ValueSequencesBuilder workhour = new ValueSequencesBuilder(" OR ");
            ValueSequencesBuilder vsb = new ValueSequencesBuilder(" OR ");
            for (int i = interval.start; i < interval.end; i++) {
                Office entity = office.get(i);
                ValueSequencesBuilder vsb1 = new ValueSequencesBuilder();
                if (entity.deleted) {
                    // Deleted offices contribute only conditions; for example ids 4 and 9 give
                    // "id=4 OR id=9" after finish.
                    vsb.appendRaw("id=" + entity.id);
                    workhour.appendRaw("office_id =" + entity.id);
                } else {
                    // The order must match the INSERT column list above: twelve values, from id to
                    // guid.
                    vsb1.appendInt(entity.id);
                    vsb1.appendString(entity.name);
                    vsb1.appendString(entity.metro);
                    vsb1.appendLong(entity.cityId);
                    vsb1.appendInt(entity.revision);
                    vsb1.appendString(entity.comments);
                    vsb1.appendString(entity.address);
                    vsb1.appendString(entity.way);
                    vsb1.appendDouble(entity.latitude);
                    vsb1.appendDouble(entity.longitude);
                    vsb1.appendString(entity.serviceList);
                    // An empty guid is stored as NULL, the same as a missing one.
                    String guid = entity.getGuid();
                    if (guid != null && guid.length() == 0) {
                        guid = null;
                    }
                    vsb1.appendString(guid);
                    sb1.append(vsb1.finish());
                    workhour.appendRaw("office_id =" + entity.id);
                    for (Timetable timetable : entity.workhours) {
                        timetable.setOfficeId(entity.id);
                        times.add(timetable);
                    }
                    // The separator follows every live office, so the text ends with UNION_SELECT
                    // exactly when at least one row was appended; hasRows below relies on this.
                    sb1.append(UNION_SELECT);
                }
            }
            String sb = sb1.toString();
            // A chunk of only deleted offices leaves the text ending in "SELECT ", so hasRows is
            // false and no insert runs for it.
            final boolean hasRows = sb.endsWith(UNION_SELECT);
            if (hasRows) {
                sb = sb.substring(0, sb.length() - UNION_SELECT.length());
            }
            String query = sb + ";";
            deleteSB.append(vsb.finish()).append(";");
            deleteSBW.append(workhour.finish()).append(";");
            if ((interval.end - interval.start) > 0) {
                if (hasRows) {
                    db.execSQL(query);
                }
                // count() is the builder's character length, so it is above 0 only when a deleted
                // office added a condition.
                if (vsb.count() > 0) {
                    db.execSQL(deleteSB.toString());
                }
                // Runs for every non-empty chunk, since each office in it, live or deleted,
                // appends an office_id condition.
                db.execSQL(deleteSBW.toString());
            }
        }
        // Second phase: timetables collected from all chunks are written after every work-hour
        // DELETE above, so they are not removed again.
        intervals = getIntervalsForDB(times.size());
        for (NumericInterval interval : intervals) {
            StringBuilder sb1 = new StringBuilder();
            sb1.append(
                    "INSERT OR REPLACE INTO workhour (monday, tuesday, wednesday, thursday, friday, saturday, sunday, service_id, office_id, description) ")
                    .append("SELECT ");
            for (int i = interval.start; i < interval.end; i++) {
                Timetable timetable = times.get(i);
                ValueSequencesBuilder vsb = new ValueSequencesBuilder();
                vsb.appendString(timetable.monday);
                vsb.appendString(timetable.tuesday);
                vsb.appendString(timetable.wednesday);
                vsb.appendString(timetable.thursday);
                vsb.appendString(timetable.friday);
                vsb.appendString(timetable.saturday);
                vsb.appendString(timetable.sunday);
                vsb.appendLong(timetable.getService_id());
                vsb.appendLong(timetable.getOfficeId());
                vsb.appendString(timetable.description);
                sb1.append(vsb.finish());
                // Here the separator goes only between rows, so nothing needs trimming.
                if (i < interval.end - 1) {
                    sb1.append(UNION_SELECT);
                }
            }
            sb1.append(";");
            // Skips the empty trailing interval that getIntervalsForDB can produce.
            if ((interval.end - interval.start) > 0) {
                db.execSQL(sb1.toString());
            }
        }
        times.clear();
        LogUtils.i("DB_UBDATE", "Office Starts <-- time=" + (System.currentTimeMillis() - t));

    }

    /**
     * Upserts all cities in chunks of at most 500 and returns 1; an empty list returns 0 at once
     * without reading assets or touching the database. Coordinates come from the coords.json
     * asset, a JSON map from table id to "latitude#longitude"; if it cannot be read, the map is
     * empty and every city gets 0,0. The city currently held in Settings, matched on both id and
     * country, is refreshed with the incoming name and country.
     */
    public static int storeCities(SQLiteDatabase db, List<City> cities) {
        int reload = 0;
        if (cities.size() > 0)
            reload = 1;
        else
            return reload;
        Map<String, String> coordinates = null;
        try {
            InputStream stream = GallezaApp.getContext().getAssets().open("coords.json");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            CopyStreamUtils.copy(stream, baos);
            baos.flush();
            byte[] array = baos.toByteArray();
            stream.close();
            baos.close();
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            // new String(array) decodes the asset bytes with the platform default charset.
            coordinates = GsonUtilities.getGson().fromJson(new String(array), type);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (coordinates == null) {
            coordinates = Collections.emptyMap();
        }
        NumericInterval[] intervals = getIntervalsForDB(cities.size());
        Settings sp = new Settings(GallezaApp.getContext());
        int cityId = sp.getCityId();
        String country = sp.getCityCountry();
        for (NumericInterval interval : intervals) {
            StringBuilder sb3 = new StringBuilder();
            sb3.append(
                    "INSERT OR REPLACE INTO city ( ")
                    .append(" tId, id, name, country, code, revision, sort, phones,latitude,longitude,guid,region_id ")
                    .append(") ").append("SELECT ");
            for (int i = interval.start; i < interval.end; i++) {
                City city = cities.get(i);
                if (city.getId() == cityId && country.equals(city.country)) {
                    // take updates
                    sp.setCity(city.getName(), cityId, city.getCountry());
                }
                // The table id is the numeric id followed by the country text, e.g. id 5 with
                // country "X" gives "5X". It is stored as tId and used as the key into
                // coordinates.
                final String tableId = city.id + city.country;
                city.setTableId(tableId);
                ValueSequencesBuilder vsb = new ValueSequencesBuilder();
                vsb.appendString(tableId);
                vsb.appendInt(city.id);
                vsb.appendString(city.name);
                vsb.appendString(city.country);
                vsb.appendString(city.code);
                vsb.appendInt(city.revision);
                vsb.appendInt(city.sort);
                vsb.appendString(city.phones);

                String cor = coordinates.get(city.getTableId());
                if (cor != null) {
                    // Text before the first "#" is latitude and the text after it is longitude; a
                    // number that cannot be parsed makes both fall back to 0.
                    String[] parts = cor.split("#");
                    try {
                        final double latitude = Double.parseDouble(parts[0]);
                        final double longitude = Double.parseDouble(parts[1]);
                        vsb.appendDouble(latitude);
                        vsb.appendDouble(longitude);
                    } catch (NumberFormatException e) {
                        vsb.appendDouble(0);
                        vsb.appendDouble(0);
                    }
                } else {
                    vsb.appendDouble(0);
                    vsb.appendDouble(0);
                }

                vsb.appendString(city.getGuid());
                vsb.appendString(city.regionId);
                sb3.append(vsb.finish());
                if (i < interval.end - 1) {
                    sb3.append(UNION_SELECT);
                }
            }
            sb3.append(";");
            if ((interval.end - interval.start) > 0) {
                db.execSQL(sb3.toString());
            }
        }
        return reload;
    }

    /**
     * Accumulates SQL literals or raw fragments, each followed by the delimiter; finish returns
     * the text without the final delimiter. With the default comma it builds one row's value list:
     * for example, appendInt(3).appendString("a") followed by finish gives 3,'a'. With " OR " it
     * joins WHERE conditions instead.
     */
    public static class ValueSequencesBuilder {
        public static final String COMMA = ",";
        private static final String NULL = "null";

        private String delimiter = null;
        private StringBuilder sb;

        public ValueSequencesBuilder() {
            super();
            delimiter = COMMA;
            sb = new StringBuilder();
        }

        public ValueSequencesBuilder(String delimiter) {
            super();
            this.delimiter = delimiter;
            sb = new StringBuilder();
        }

        public ValueSequencesBuilder appendRaw(String string) {
            if (string != null) {
                sb.append(string);
            }
            sb.append(delimiter);
            return this;
        }

        public ValueSequencesBuilder appendString(String string) {
            if (string != null) {
                // sqlEscapeString wraps the text in single quotes and doubles any embedded quote,
                // so the value cannot end the literal early.
                sb.append(DatabaseUtils.sqlEscapeString(string));
            } else {
                // Null values become the bare SQL keyword null, not a quoted string.
                sb.append(NULL);
            }
            sb.append(delimiter);
            return this;
        }

        public ValueSequencesBuilder appendInt(Integer intValue) {
            if (intValue != null)
                sb.append(intValue);
            else
                sb.append(NULL);
            sb.append(delimiter);
            return this;
        }

        public ValueSequencesBuilder appendLong(Long value) {
            if (value != null)
                sb.append(value);
            else
                sb.append(NULL);
            sb.append(delimiter);
            return this;
        }

        /**
         * A primitive, so never null; Java's decimal rendering is written as-is, e.g. 55.5 appears
         * as 55.5.
         */
        public ValueSequencesBuilder appendDouble(double d) {
            sb.append(d);
            sb.append(delimiter);
            return this;
        }

        /**
         * Only one trailing delimiter is removed; an empty builder returns an empty string.
         */
        public String finish() {
            String result = sb.toString();
            if (result.endsWith(delimiter)) {
                return result.substring(0, result.length() - delimiter.length());
            }
            return result;
        }

        /**
         * Returns the buffered character count, not the number of values; callers use it only to
         * test for emptiness.
         */
        public int count() {
            if (sb == null)
                return 0;
            else {
                return sb.length();
            }
        }

    }

    /**
     * Unlike ValueSequencesBuilder.appendString, a null input yields an empty quoted literal
     * rather than null.
     */
    static private String appendString(String string) {
        if (string == null)
            return DatabaseUtils.sqlEscapeString("");
        return DatabaseUtils.sqlEscapeString(string);
    }

    /**
     * Binds SQL NULL for a null value; otherwise the value is unboxed and bound.
     */
    private static void bindLong(SQLiteStatement stInsert, int index, Long value) {
        if (value == null)
            stInsert.bindNull(index);
        else
            stInsert.bindLong(index, value);
    }

    /**
     * Null-aware bind, needed because SQLiteStatement.bindString rejects a null value.
     */
    private static void bindString(SQLiteStatement stInsert, int index, String value) {
        if (value == null)
            stInsert.bindNull(index);
        else
            stInsert.bindString(index, value);
    }

    /**
     * Returns the stored revisions keyed by name, keeping price revisions only for cityId and
     * every other type regardless of city. A full reload or an empty result is replaced by a fresh
     * state from buildRevisionState.
     */
    static public Map<String, Revision> fillRevisionList(DatabaseHelper helper, int cityId,
            boolean reloadAll) {
        Map<String, Revision> rev = new HashMap<String, Revision>();
        if (reloadAll) {
            return buildRevisionState(cityId);
        }
        Queries queries = new Queries();
        Cursor cursor = helper.getCursor(queries.getRevisionsList());
        // A null cursor is treated like an empty table.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Revision revision = new Revision(cursor);
                    if (RevisionType.PRICE != revision.type || revision.city_id == cityId) {
                        rev.put(revision.name, revision);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if (rev.size() == 0) {
            rev = buildRevisionState(cityId);
        }
        return rev;
    }

    /**
     * One entry per RevisionType, each under a freshly generated UUID name, so no two entries
     * share a map key.
     */
    static private Map<String, Revision> buildRevisionState(int cityId) {
        Map<String, Revision> revstate = new HashMap<String, Revision>();
        for (RevisionType r : RevisionType.values()) {
            Revision revision = buldEmptyRevistion(r, cityId);
            revstate.put(revision.name, revision);
        }
        return revstate;
    }

    /**
     * A random UUID serves as the revision name.
     */
    private static Revision buldEmptyRevistion(RevisionType type, int city_id) {
        String type_name = UUID.randomUUID().toString();
        Revision rev = new Revision(type_name, type, city_id);
        return rev;
    }

    /**
     * Uses 500 rows per chunk, which matches SQLite's default limit on the number of terms in a
     * compound SELECT.
     */
    private static NumericInterval[] getIntervalsForDB(int size) {
        return getIntervalsForDB(size, 500);
    }

    /**
     * Splits [0, size) into half-open intervals of partsize. The count is size/partsize + 1, so a
     * size that is an exact multiple gets an empty last interval. Examples: 1200 gives [0,500),
     * [500,1000), [1000,1200); 1000 gives [0,500), [500,1000), [1000,1000); 0 gives a single
     * [0,0). Callers skip empty intervals.
     */
    private static NumericInterval[] getIntervalsForDB(int size, int partsize) {
        int loop = ((size / partsize) + 1);
        NumericInterval[] intervals = new NumericInterval[loop];
        for (int i = 1; i <= loop; i++) {
            int start = (i - 1) * partsize;
            int end = i * partsize;
            if (end > size) {
                end = size;// prevent illegal end index
            }
            intervals[i - 1] = new NumericInterval(start, end);
        }
        return intervals;
    }

    /**
     * A revision field of 0 is treated as not yet stored: a row is inserted with name as both id
     * and name. Otherwise the existing row for the same city and name gets the new number. The new
     * number is passed separately, and rev itself is left unchanged.
     */
    static public void updateRevision(SQLiteDatabase db, Revision rev, int revision) {
        SQLiteStatement stInsert;
        if (rev.revision == 0) {
            stInsert = db
                    .compileStatement("INSERT OR REPLACE INTO revision (id, name,revision,city_id) VALUES (?,?,?,?)");
            stInsert.bindString(1, rev.name);
            stInsert.bindString(2, rev.name);
            stInsert.bindLong(3, revision);
            stInsert.bindLong(4, rev.city_id);
        } else {
            stInsert = db
                    .compileStatement("UPDATE revision SET revision = ? WHERE city_id = ? AND name LIKE ?");
            stInsert.bindLong(1, revision);
            stInsert.bindLong(2, rev.city_id);
            stInsert.bindString(3, rev.name);
        }
        stInsert.execute();
    }

    /**
     * Bulk-writes order history in chunks of at most 500 through compound INSERT OR REPLACE
     * statements. Each item's statusObj is set from its status string as a side effect. orderId
     * goes into both the id and orderId columns.
     */
    public static void storeOrders(SQLiteDatabase db, List<OrderHistoryItem> findOrdersList,
            boolean reloadAll) {
        if (reloadAll)
            clear(db, "orders");
        NumericInterval[] intervals = getIntervalsForDB(findOrdersList.size());
        for (NumericInterval interval : intervals) {
            StringBuilder sb1 = new StringBuilder();
            sb1
                    .append(
                            "INSERT OR REPLACE INTO orders (id, userSurname,userFirstName, userBirthDate, userMiddleName, orderDate, orderId, deadline,status, price, country, visitId, orDate) ")
                    .append(
                            "SELECT ");
            for (int i = interval.start; i < interval.end; i++) {
                OrderHistoryItem entity = findOrdersList.get(i);
                entity.statusObj = OrderStatus.fromString(entity.status);
                ValueSequencesBuilder vsb = new ValueSequencesBuilder();
                vsb.appendString(entity.orderId);
                vsb.appendString(entity.userSurname);
                vsb.appendString(entity.userFirstName);
                vsb.appendString(entity.userBirthDate);
                vsb.appendString(entity.userMiddleName);
                vsb.appendString(entity.orderDate);
                vsb.appendString(entity.orderId);
                vsb.appendString(entity.deadline);
                vsb.appendString(entity.status);
                vsb.appendDouble(entity.price);
                vsb.appendString(entity.country);
                vsb.appendString(entity.visitId);
                // orDate receives the item's overall index in findOrdersList, not its index within
                // the chunk; for example, the 501st item gets 500.
                vsb.appendLong((long) i);
                sb1.append(vsb.finish());
                if (i < interval.end - 1) {
                    sb1.append(UNION_SELECT);
                }
            }
            sb1.append(";");
            if ((interval.end - interval.start) > 0) {
                db.execSQL(sb1.toString());
            }
        }
    }

}
