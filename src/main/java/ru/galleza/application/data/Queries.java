/*
 * Builds raw SQL SELECT strings for a local SQLite store of cities, offices, work hours, rubrics,
 * tests, prices and preorder prices; nothing here runs a query, callers execute the returned text.
 * Free-text arguments are quoted with DatabaseUtils.sqlEscapeString, numbers are formatted or
 * concatenated directly, and the ids, guids and pricecodes arguments are pasted verbatim inside IN
 * (...), so the caller builds and quotes that comma-separated list. Several queries flatten a
 * rubric tree up to five levels deep with UNION ALL and join tests, their prices and optional
 * preorder prices to it. Search methods lowercase the text with the default locale and match
 * *_lower columns with LIKE '%text%'.
 */
package ru.galleza.application.data;

import android.database.DatabaseUtils;

import java.util.Locale;

public class Queries {

	/**
	 * Bit masks combined with | and tested with & by the three-argument getTestPrice_byAlphabet;
	 * for example FLAG_BY_TITLE | FLAG_BY_PRICECODE is 0x05.
	 */
	public static final int FLAG_BY_TITLE = 0x01;
	public static final int FLAG_BY_DESCRIPTION = 0x02;
	public static final int FLAG_BY_PRICECODE = 0x04;
	/**
	 * Checked only when FLAG_BY_TITLE is clear, and it adds a NOT LIKE term joined with AND
	 * instead of OR.
	 */
	public static final int FLAG_NOT_BY_TITLE = 0x08;

	public String getOfficesByCity(long city) {
		return String
				.format("SELECT id, name, metro, city_id, address, way, latitude, longitude, guid FROM office WHERE city_id = %d ORDER BY address",
						city);
	}

	public String getOfficeByGuid(String guid) {
		// String.valueOf turns a null guid into the text null, so the query is still built and
		// compares against that text instead of throwing.
		return "SELECT id, name, guid, city_id FROM office WHERE guid = " + DatabaseUtils.sqlEscapeString(String.valueOf(guid));
	}

	public String getCityList(String country) {
		return "SELECT tId, id, name, country, code, phones, latitude, longitude, guid FROM city WHERE country = " + DatabaseUtils.sqlEscapeString(country) + " ORDER BY sort, name";
	}

	/**
	 * The escaped value already carries its own quotes, which is why it goes through %s with no
	 * extra quoting.
	 */
	public String getCityDataById(String tId) {
		return String.format("SELECT tId, id, name, country, code, revision, sort, phones, guid, region_id FROM city WHERE tId = %s",
				DatabaseUtils.sqlEscapeString(tId));
	}

	public String getWorkhourByOfficeId(long officeId){
		return String.format("SELECT * FROM workhour WHERE office_id = %d", officeId);
	}
	
	public String getServiceList(long officeId) {
		// Selects the same workhour rows as getWorkhourByOfficeId, built by concatenation instead
		// of format.
		return "select * from workhour where office_id = " + officeId + "";
	}

	/**
	 * Derived table a has one row per rubric in the subtree of rubricId, depth 1 to 5, holding the
	 * path ids, titles and sorts and RubricId set to the deepest rubric; each branch adds one more
	 * LEFT JOIN and keeps rows where that deepest rubric exists. For root 10 with child 11 and
	 * grandchild 12 it yields (10, level 1), (10, 11, level 2), (10, 11, 12, level 3), so a test
	 * with group_id 11 joins the level-2 row. Rubrics below level five are not reached, and every
	 * branch requires r1.type = calculateShift.
	 */
	public String getTestPrice_byRubric(int rubricId, int cityId, int calculateShift) {
		String sql = "SELECT a.id1, a.id2, a.id3, a.id4, a.id5, " +
				"       a.title1, a.title2, a.title3, a.title4, a.title5, " +
				"       a.level, t.id AS TestId,t.vnd AS vnd, t.covidTest as covidTest, t.title, t.pricecode, t.type, p.price, p.currency, pr.guid, pr.preorderPrice, pr.preorderAvailable, " +

				" CASE WHEN p.currency = 'RUB' THEN 'Р'" +
				"     WHEN p.currency = 'BYR' THEN 'Р'" +
				"     WHEN p.currency = 'UAH' THEN 'грн.'" +
				"     WHEN p.currency = 'KZT' THEN 'Т'" +
				"     WHEN p.currency = 'AMD' THEN 'Դ'" +
				"     ELSE p.currency " +
				"   END AS currency " +

				"FROM (" +
				"  SELECT r1.id AS id1, null AS id2, null AS id3, null AS id4, null AS id5, " +
				"    r1.title AS title1, null AS title2, null AS title3, null AS title4, null AS title5, " +
				"    r1.id AS RubricId, 1 AS level, " +
				"    r1.sort AS sort1, null AS sort2, null AS sort3, null AS sort4, null AS sort5 " +
				"  FROM rubric r1 " +
				"  WHERE r1.id= " +rubricId+ " AND r1.type=" +calculateShift+
				"  UNION ALL " +
				"  SELECT r1.id AS id1, r2.id AS id2, null AS id3, null AS id4, null AS id5, " +
				"    r1.title AS title1, r2.title AS title2, null AS title3, null AS title4, null AS title5, " +
				"    r2.id AS RubricId, 2 AS level, " +
				"    r1.sort AS sort1, r2.sort AS sort2, null AS sort3, null AS sort4, null AS sort5 " +
				"  FROM rubric r1 " +
				"    LEFT JOIN rubric r2 ON r2.parent_id = r1.id " +
				"  WHERE r1.id= " +rubricId+ "  AND r1.type=" +calculateShift+
				"    AND r2.id IS NOT NULL " +
				"  UNION ALL " +
				"   SELECT r1.id AS id1, r2.id AS id2, r3.id AS id3, null AS id4, null AS id5, " +
				"    r1.title AS title1, r2.title AS title2, r3.title AS title3, null AS title4, null AS title5, " +
				"    r3.id AS RubricId, 3 AS level, " +
				"    r1.sort AS sort1, r2.sort AS sort2, r3.sort AS sort3, null AS sort4, null AS sort5 " +
				"  FROM rubric r1 " +
				"    LEFT JOIN rubric r2 ON r2.parent_id = r1.id " +
				"    LEFT JOIN rubric r3 ON r3.parent_id = r2.id " +
				"  WHERE r1.id= " +rubricId+ "  AND r1.type=" +calculateShift+
				"    AND r3.id IS NOT NULL " +
				"  UNION ALL " +
				"  SELECT r1.id AS id1, r2.id AS id2, r3.id AS id3, r4.id AS id4, null AS id5, " +
				"    r1.title AS title1, r2.title AS title2, r3.title AS title3, r4.title AS title4, null AS title5, " +
				"    r4.id AS RubricId, 4 AS level, " +
				"    r1.sort AS sort1, r2.sort AS sort2, r3.sort AS sort3, r4.sort AS sort4, null AS sort5 " +
				"  FROM rubric r1 " +
				"    LEFT JOIN rubric r2 ON r2.parent_id = r1.id " +
				"    LEFT JOIN rubric r3 ON r3.parent_id = r2.id " +
				"    LEFT JOIN rubric r4 ON r4.parent_id = r3.id " +
				"  WHERE r1.id= " +rubricId+ "  AND r1.type=" +calculateShift+
				"    AND r4.id IS NOT NULL " +
				"  UNION ALL " +
				"  SELECT r1.id AS id1, r2.id AS id2, r3.id AS id3, r4.id AS id4, r5.id AS id5, " +
				"    r1.title AS title1, r2.title AS title2, r3.title AS title3, r4.title AS title4, r5.title AS title5, " +
				"    r5.id AS RubricId, 5 AS level, " +
				"    r1.sort AS sort1, r2.sort AS sort2, r3.sort AS sort3, r4.sort AS sort4, r5.sort AS sort5 " +
				"  FROM rubric r1 " +
				"    LEFT JOIN rubric r2 ON r2.parent_id = r1.id " +
				"    LEFT JOIN rubric r3 ON r3.parent_id = r2.id " +
				"    LEFT JOIN rubric r4 ON r4.parent_id = r3.id " +
				"    LEFT JOIN rubric r5 ON r5.parent_id = r4.id " +
				"  WHERE r1.id= " +rubricId+ "    AND r5.id IS NOT NULL " +
				"  AND r1.type=" +calculateShift+
				"  ) a " +
				"  INNER JOIN test t ON t.group_id = a.RubricId " +
				"  INNER JOIN price p ON p.test_id = t.id " +
				"   LEFT JOIN preorderprice pr ON t.pricecode = pr.pricecode" ;

		// INNER JOIN price drops tests with no price row, and this WHERE keeps only prices for
		// cityId; the LEFT JOIN leaves the pr columns null for tests whose pricecode has no
		// preorder row.
		sql+= " WHERE p.city_id= " +cityId;
		// Sorting by the path sorts keeps each subtree together, and because SQLite orders NULL
		// before any value in ASC, a rubric's own tests (null deeper sorts) come before those of
		// its child rubrics.
		sql += " ORDER BY a.sort1 ASC, a.sort2 ASC, a.sort3 ASC, a.sort4 ASC, a.sort5 ASC, t.sort ASC, t.pricecode DESC, t.title ASC";

		return sql;
	}

	// Tests in a city filtered by title, description or price code
	public String getTestPrice_byAlphabet(int cityId, String filterData) {
		// Searches description, title and price code together, the three terms joined with OR.
		return getTestPrice_byAlphabet(cityId, filterData, FLAG_BY_TITLE | FLAG_BY_DESCRIPTION | FLAG_BY_PRICECODE);
	}

	// Tests of all rubrics in a city filtered by title or price code
	public String getAllTestPricebyAlphabet(int city_id, String filterone)
	{
		String filter = "";
		if (!(filterone == null || filterone.isEmpty()))
		{
			filterone = filterone.toLowerCase(Locale.getDefault());
			filter += "  AND (";
			// The whole pattern is quoted, wildcards included, so a % or _ in the user text still
			// acts as a LIKE wildcard.
			filter += "t.title_lower LIKE "+ DatabaseUtils.sqlEscapeString("%"+filterone+"%");
			// filter already holds text at this point, so this always appends OR, giving AND
			// (t.title_lower LIKE '%x%' OR t.pricecode_lower LIKE '%x%').
			filter += (filter.length() != 0 ? " OR " : "  AND (");
			filter += "t.pricecode_lower LIKE "+ DatabaseUtils.sqlEscapeString("%"+filterone+"%");
			if (filter.length() > 0)
				filter += ") ";
		}

		// Same five-branch flattening as getTestPrice_byRubric but with no root or type
		// restriction, so every rubric also starts a path at level 1. A test in rubric C under B
		// under A therefore yields three rows: C at level 1, B then C at level 2, A then B then C
		// at level 3.
		String sql = "SELECT a.id1, a.id2, a.id3, a.id4, a.id5, " +
				"       a.title1, a.title2, a.title3, a.title4, a.title5, " +
				"       a.level, t.id AS TestId,t.vnd AS vnd, t.covidTest as covidTest, t.title, t.pricecode, t.type, p.price, p.currency, pr.guid, pr.preorderPrice, pr.preorderAvailable, " +

				" CASE WHEN p.currency = 'RUB' THEN 'Р'" +
				"     WHEN p.currency = 'BYR' THEN 'Р'" +
				"     WHEN p.currency = 'UAH' THEN 'грн.'" +
				"     WHEN p.currency = 'KZT' THEN 'Т'" +
				"     WHEN p.currency = 'AMD' THEN 'Դ'" +
				"     ELSE p.currency " +
				"   END AS currency " +

				"FROM (" +
				"  SELECT r1.id AS id1, null AS id2, null AS id3, null AS id4, null AS id5, " +
				"    r1.title AS title1, null AS title2, null AS title3, null AS title4, null AS title5, " +
				"    r1.id AS RubricId, 1 AS level, " +
				"    r1.sort AS sort1, null AS sort2, null AS sort3, null AS sort4, null AS sort5 " +
				"  FROM rubric r1 " +
				"  UNION ALL " +
				"  SELECT r1.id AS id1, r2.id AS id2, null AS id3, null AS id4, null AS id5, " +
				"    r1.title AS title1, r2.title AS title2, null AS title3, null AS title4, null AS title5, " +
				"    r2.id AS RubricId, 2 AS level, " +
				"    r1.sort AS sort1, r2.sort AS sort2, null AS sort3, null AS sort4, null AS sort5 " +
				"  FROM rubric r1 " +
				"    LEFT JOIN rubric r2 ON r2.parent_id = r1.id " +
				"  WHERE r2.id IS NOT NULL " +
				"  UNION ALL " +
				"   SELECT r1.id AS id1, r2.id AS id2, r3.id AS id3, null AS id4, null AS id5, " +
				"    r1.title AS title1, r2.title AS title2, r3.title AS title3, null AS title4, null AS title5, " +
				"    r3.id AS RubricId, 3 AS level, " +
				"    r1.sort AS sort1, r2.sort AS sort2, r3.sort AS sort3, null AS sort4, null AS sort5 " +
				"  FROM rubric r1 " +
				"    LEFT JOIN rubric r2 ON r2.parent_id = r1.id " +
				"    LEFT JOIN rubric r3 ON r3.parent_id = r2.id " +
				"  WHERE r3.id IS NOT NULL " +
				"  UNION ALL " +
				"  SELECT r1.id AS id1, r2.id AS id2, r3.id AS id3, r4.id AS id4, null AS id5, " +
				"    r1.title AS title1, r2.title AS title2, r3.title AS title3, r4.title AS title4, null AS title5, " +
				"    r4.id AS RubricId, 4 AS level, " +
				"    r1.sort AS sort1, r2.sort AS sort2, r3.sort AS sort3, r4.sort AS sort4, null AS sort5 " +
				"  FROM rubric r1 " +
				"    LEFT JOIN rubric r2 ON r2.parent_id = r1.id " +
				"    LEFT JOIN rubric r3 ON r3.parent_id = r2.id " +
				"    LEFT JOIN rubric r4 ON r4.parent_id = r3.id " +
				"  WHERE  r4.id IS NOT NULL " +
				"  UNION ALL " +
				"  SELECT r1.id AS id1, r2.id AS id2, r3.id AS id3, r4.id AS id4, r5.id AS id5, " +
				"    r1.title AS title1, r2.title AS title2, r3.title AS title3, r4.title AS title4, r5.title AS title5, " +
				"    r5.id AS RubricId, 5 AS level, " +
				"    r1.sort AS sort1, r2.sort AS sort2, r3.sort AS sort3, r4.sort AS sort4, r5.sort AS sort5 " +
				"  FROM rubric r1 " +
				"    LEFT JOIN rubric r2 ON r2.parent_id = r1.id " +
				"    LEFT JOIN rubric r3 ON r3.parent_id = r2.id " +
				"    LEFT JOIN rubric r4 ON r4.parent_id = r3.id " +
				"    LEFT JOIN rubric r5 ON r5.parent_id = r4.id " +
				"  WHERE  r5.id IS NOT NULL " +
				"  ) a " +
				"  INNER JOIN test t ON t.group_id = a.RubricId " +
				"  INNER JOIN price p ON p.test_id = t.id " +
				"   LEFT JOIN preorderprice pr ON t.pricecode = pr.pricecode" ;

		// filter begins with AND, so it extends this WHERE clause; when empty, all priced tests in
		// the city are returned.
		sql+= " WHERE p.city_id= " +city_id+" " +filter ;
		sql += " ORDER BY a.sort1 ASC, a.sort2 ASC, a.sort3 ASC, a.sort4 ASC, a.sort5 ASC, t.sort ASC, t.pricecode DESC, t.title ASC";

		return sql;
	}


	/**
	 * Terms are appended in a fixed order, description, then title or not-title, then price code;
	 * the first one opens AND ( and the closing parenthesis is added only if some term was
	 * written. With FLAG_BY_DESCRIPTION | FLAG_NOT_BY_TITLE | FLAG_BY_PRICECODE and abc the group
	 * reads description LIKE '%abc%' AND title NOT LIKE '%abc%' OR pricecode LIKE '%abc%', which
	 * SQL evaluates AND before OR.
	 */
	public String getTestPrice_byAlphabet(int cityId, String filterData,
										  int filterFlags) {
		String filter = "";
		if (!(filterData == null || filterData.isEmpty())) {
			filterData = filterData.toLowerCase(Locale.getDefault());
			if ((filterFlags & FLAG_BY_DESCRIPTION) != 0) {
				filter += "  AND (";
				filter += "T.description_lower LIKE "
						+ DatabaseUtils.sqlEscapeString("%" + filterData + "%");
			}
			if ((filterFlags & FLAG_BY_TITLE) != 0) {
				filter += (filter.length() == 0 ? "  AND (" : " OR ");
				filter += "T.title_lower LIKE "
						+ DatabaseUtils.sqlEscapeString("%" + filterData + "%");
			} else if ((filterFlags & FLAG_NOT_BY_TITLE) != 0) {
				filter += (filter.length() == 0 ? "  AND (" : " AND ");
				filter += "T.title_lower NOT LIKE "
						+ DatabaseUtils.sqlEscapeString("%" + filterData + "%");
			}
			if ((filterFlags & FLAG_BY_PRICECODE) != 0) {
				filter += (filter.length() != 0 ? " OR " : "  AND (");
				filter += "T.pricecode_lower LIKE "
						+ DatabaseUtils.sqlEscapeString("%" + filterData + "%");
			}
			// If filterFlags has none of the three term bits set, filter stays empty and no
			// parenthesis is added, so only the city restriction applies.
			if (filter.length() > 0)
				filter += ") ";
		}
		// Flat query with no rubric join, ordered by lowercase title. The space before filter and
		// the trailing space of a non-empty filter keep ORDER BY separated, and since SQLite
		// identifiers are case-insensitive the lowercase p in the AMD branch still names alias P.
		return "SELECT T.id, T.title, T.pricecode, T.vnd AS vnd, T.covidTest AS covidTest, T.type, P.price, pr.guid, pr.preorderPrice, pr.preorderAvailable, " +
				" CASE WHEN P.currency = 'RUB' THEN 'Р'" +
				"     WHEN P.currency = 'BYR' THEN 'Р'" +
				"     WHEN P.currency = 'UAH' THEN 'грн.'" +
				"     WHEN P.currency = 'KZT' THEN 'Т'" +
				"     WHEN p.currency = 'AMD' THEN 'Դ'" +
				"     ELSE P.currency " +
				"   END AS currency, " +
				"  P.period FROM test T INNER JOIN price P ON P.test_id = T.id LEFT JOIN preorderprice pr ON T.pricecode = pr.pricecode WHERE P.city_id = " + cityId + " " + filter
				+ "ORDER BY T.title_lower";
	}

	/**
	 * Returns top-level rubrics (parent_id = -1) of the given type whose own has_tests or that of
	 * any descendant within five levels is 1. The joins produce one row per descendant path, and
	 * DISTINCT on id, title and sort folds them back to one row per rubric; a title filter applies
	 * to the top-level rubric only.
	 */
	public String getRubricList(int country, int city, String rubric_title) {
		String filter = "";
		if (!(rubric_title == null || rubric_title.isEmpty())) {
			rubric_title = rubric_title.toLowerCase(Locale.getDefault());
			filter += "  AND r1.title_lower LIKE "
					+ DatabaseUtils.sqlEscapeString("%" + rubric_title + "%");
		}

		return "SELECT DISTINCT id, title, sort FROM (" + "SELECT r1.id AS id, r1.title AS title, r1.sort AS sort, "
				+ "r1.has_tests AS h1, r2.id AS id2, r2.has_tests AS h2, r3.id AS id3, r3.has_tests AS h3, "
				+ "r4.id AS id4, r4.has_tests AS h4, r5.id AS id5, r5.has_tests AS h5 " + " FROM rubric r1 "
				+ "    LEFT JOIN rubric r2 ON r2.parent_id = r1.id " + "    LEFT JOIN rubric r3 ON r3.parent_id = r2.id "
				+ "    LEFT JOIN rubric r4 ON r4.parent_id = r3.id " + "    LEFT JOIN rubric r5 ON r5.parent_id = r4.id "
				+ "WHERE r1.parent_id=-1 AND r1.type= " + country + " " +

				filter + " AND (" + "h1= 1 OR h2= 1 OR h3= 1 OR h4= 1 OR h5= 1" + "))" + " ORDER BY sort";
	}

	public String getRubricList(int country, int city){
		// Passing null skips the title filter, so all qualifying top-level rubrics are listed.
		return getRubricList(country, city, null);
	}

	/**
	 * No city condition is applied, so a test priced in several cities returns one row per price,
	 * and a test with no price row returns none.
	 */
	public String getTestById(int tesId) {
		return "SELECT test.id, test.title, test.description, test.vnd, test.covidTest, test.interpretation, test.indication, test.preparation, pr.guid, pr.preorderPrice, pr.preorderAvailable," +
			   "test.composition, test.group_id, test.pricecode, " +

				" CASE WHEN p.currency = 'RUB' THEN 'Р'" +
				"     WHEN p.currency = 'BYR' THEN 'Р'" +
				"     WHEN p.currency = 'UAH' THEN 'грн.'" +
				"     WHEN p.currency = 'KZT' THEN 'Т'" +
				"     WHEN p.currency = 'AMD' THEN 'Դ'" +
				"     ELSE p.currency " +
				"   END AS currency, " +

				" p.price, p.period, test.method, test.type, test.material, test.serviceList, test.urgent, test.revision, test.sort" +
				" FROM test INNER JOIN price p ON p.test_id = test.id LEFT JOIN preorderprice pr ON test.pricecode = pr.pricecode" +
				" WHERE test.id = " + tesId;
	}

	/**
	 * ids is inserted unquoted, for example 3,7,9, and this query maps currencies to symbols
	 * unlike the letter forms used by the search queries.
	 */
	public String getTestTitlesByIds (String ids)
	{
		return "SELECT test.id, test.title, test.pricecode, test.vnd, pr.guid, pr.preorderPrice, pr.preorderAvailable, " +

				" CASE WHEN p.currency = 'RUB' THEN '₽'" +
				"     WHEN p.currency = 'BYR' THEN 'Br'" +
				"     WHEN p.currency = 'UAH' THEN '₴'" +
				"     WHEN p.currency = 'KZT' THEN '₸'" +
				"     WHEN p.currency = 'AMD' THEN 'Դ'" +
				"     ELSE p.currency " +
				"   END AS currency " +

				" FROM test INNER JOIN price p ON p.test_id = test.id LEFT JOIN preorderprice pr ON test.pricecode = pr.pricecode WHERE test.id in (" + ids + ")";
	}

	/**
	 * Filtering on pr.guid means only tests with a matching preorder row can be returned, despite
	 * the LEFT JOIN; text guids need their quotes in the supplied list.
	 */
	public String getTestsByGuids (String guids)
	{
		return "SELECT test.id, test.title, test.pricecode, test.vnd, pr.guid, pr.preorderPrice, pr.preorderAvailable, " +

				" CASE WHEN p.currency = 'RUB' THEN '₽'" +
				"     WHEN p.currency = 'BYR' THEN 'Br'" +
				"     WHEN p.currency = 'UAH' THEN '₴'" +
				"     WHEN p.currency = 'KZT' THEN '₸'" +
				"     WHEN p.currency = 'AMD' THEN 'Դ'" +
				"     ELSE p.currency " +
				"   END AS currency " +

				" FROM test INNER JOIN price p ON p.test_id = test.id LEFT JOIN preorderprice pr ON pr.pricecode = test.pricecode WHERE pr.guid in (" + guids + ")";
	}

	/**
	 * Like getTestTitlesByIds but returns the raw price and serviceList and no currency column.
	 */
	public String getTestsForBucketByIds (String ids)
	{
		return "SELECT test.id AS id, test.title, test.pricecode, test.serviceList, test.vnd AS vnd, p.price AS price, pr.guid, pr.preorderPrice, pr.preorderAvailable FROM test " +
				"INNER JOIN price p ON p.test_id = test.id LEFT JOIN preorderprice pr ON test.pricecode = pr.pricecode WHERE test.id in (" + ids + ")";
	}

	/**
	 * Of the supplied guids, returns only those whose preorder row is marked unavailable
	 * (preorderAvailable = 0).
	 */
	public String getInactivePreordersByGuids (String guids)
	{
		return "SELECT guid FROM preorderprice WHERE guid in (" + guids + ") AND preorderAvailable = 0";
	}

	public String getTempsPreorders (String pricecodes)
	{
		// pricecodes is pasted as given, so text codes must arrive quoted and comma separated.
		return "SELECT guid FROM preorderprice WHERE pricecode in (" + pricecodes + ")";
	}

	public String getAddings ()
	{
		// Same columns as getTestsForBucketByIds, selected by test.type = 1 instead of by id,
		// across all price rows.
		return "SELECT test.id AS id,test.vnd AS vnd, test.title, test.pricecode, test.serviceList, p.price AS price, pr.guid, pr.preorderPrice, pr.preorderAvailable FROM test " +
				"INNER JOIN price p ON p.test_id = test.id LEFT JOIN preorderprice pr ON test.pricecode = pr.pricecode WHERE test.type = 1";
	}

	public String getAllActivePreorders ()
	{
		return "SELECT * FROM preorderprice WHERE preorderAvailable = 1";
	}

	public String getAllOrdersList()
	{
		return "SELECT * FROM orders ORDER By orDate ASC";
	}

	public String getAllTests()
	{
		// Returns one row per test per price row, with the columns of both tables.
		return "SELECT * FROM test INNER JOIN price p ON p.test_id = test.id ";
	}

	public String getCityList()
	{
		return "SELECT tId, id, name, country, code, phones, latitude, longitude, guid FROM city ORDER BY sort, name";
	}

	public String getOfficeList()
	{
		// The LEFT JOIN keeps offices whose city_id matches no city, with phones then null.
		return "SELECT office.*,city.phones FROM office LEFT JOIN city ON city.id=office.city_id ORDER BY name";
	}

	public String getRevisionsList()
	{
		return "select * from revision";
	}
}
