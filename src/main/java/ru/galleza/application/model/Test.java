/*
 * Model of one catalogue test, filled either by Gson-style field binding (the no-argument
 * constructor leaves every field at its default) or by the Cursor constructor, which reads columns
 * named as in TABLE_CREATION. That constructor always reads id and title and reads the remaining
 * columns only when the cursor has more than three. The extended flag additionally pulls currency,
 * price and period, which are not part of TABLE_CREATION. Integer price columns are turned into
 * currency units by dividing by 100, and getGuid hides the guid unless preorderAvailable was read
 * as true.
 */
package ru.galleza.application.model;

import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

public class Test  {

    public static final String TABLE_NAME = "test";

    /**
     * The %s slot takes the revision, e.g. String.format(HTTP_QUERY, 42) gives
     * "/data/1/collection/test?rev=42".
     */
    public static final String HTTP_QUERY = "/data/1/collection/test?rev=%s";

    /**
     * Column names here must match the names the Cursor constructor looks up; guid, preorderPrice,
     * preorderAvailable, currency, price and period are absent, so they can only come from a query
     * that adds them.
     */
    public static final String TABLE_CREATION = "CREATE TABLE " +
            TABLE_NAME + " " +
            "(id INTEGER PRIMARY KEY," +
            "title TEXT, " +
            " description TEXT," +
            "interpretation TEXT," +
            "indication TEXT, " +
            " preparation TEXT," +
            "composition TEXT," +
            "group_id BIGINT, " +
            " pricecode TEXT," +
            "method TEXT," +
            "type INTEGER," +
            "material TEXT," +
            "serviceList TEXT,   " +
            "urgent INTEGER," +
            "revision INTEGER," +
            "sort INTEGER," +
            "title_lower TEXT,   " +
            "description_lower TEXT, " +
            "pricecode_lower TEXT, " +
            "vnd INTEGER, " +
            "covidTest INTEGER)";

    public int id;

    /**
     * Set by the Cursor constructor only in its full-row branch; a three-column cursor leaves it
     * null.
     */
    public TestType type;

    public String title;

    public String pricecode;

    /**
     * Only when true at construction does the Cursor constructor read currency, price and period;
     * changing it afterwards reloads nothing.
     */
    public boolean isExtented = false;

    //Extended info section
    public double price;

    /**
     * Private so that it is read only through getGuid, which gates it on preorderAvailable.
     */
    private String guid;

    /**
     * Held in currency units after the Cursor constructor divides the stored integer by 100.
     */
    private double preorderPrice;

    private boolean preorderAvailable;

    public int period;

    public String currency;

    public boolean isCovidTest;

    public String description;

    public String preparation;

    public String interpretation;

    public String indication;

    /**
     * Filled from the group_id column.
     */
    public Long rubricId;

    public String method;

    public String material;

    public String composition;

    /**
     * The Cursor constructor never sets this field; it maps the type column into the type enum
     * through a local variable of the same name.
     */
    public int iType;

    /**
     * urgent, revision, sort and the three lower-case copies exist as table columns but are not
     * read by the Cursor constructor, so they change only through setters or field binding.
     */
    public int urgent;

    public int revision;

    public int sort;

    public String title_lower;

    public String description_lower;

    public String pricecode_lower;

    /**
     * Has no table column; it changes only through setDeleted or field binding.
     */
    public boolean deleted;

    public String serviceList;

    /**
     * Stored as an INTEGER column and read as true for any non-zero value.
     */
    @SerializedName("vnd")
    public boolean vnd;

    public Test() {
    }

    /**
     * Only guid, preorderPrice and preorderAvailable are checked for presence; every other column
     * is looked up and read directly, so the cursor must contain them in the branches that read
     * them.
     */
    public Test(Cursor cursor, boolean _isExtented) {
        id = cursor.getInt(cursor.getColumnIndex("id"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        isExtented = _isExtented;

        // A projection of three or fewer columns yields an object with only id, title and the flag
        // set, every other field at its default.
        if (cursor.getColumnCount() > 3) {
            this.description = cursor.getString(cursor.getColumnIndex("description"));
            this.interpretation = cursor.getString(cursor.getColumnIndex("interpretation"));
            this.preparation = cursor.getString(cursor.getColumnIndex("preparation"));
            this.indication = cursor.getString(cursor.getColumnIndex("indication"));
            this.rubricId = cursor.getLong(cursor.getColumnIndex("group_id"));
            this.setPricecode(cursor.getString(cursor.getColumnIndex("pricecode")));
            this.setMethod(cursor.getString(cursor.getColumnIndex("method")));
            this.vnd = cursor.getInt(cursor.getColumnIndex("vnd")) != 0;
            this.isCovidTest = cursor.getInt(cursor.getColumnIndex("covidTest")) != 0;
            // Stored 2 gives TEST and 1 gives ADDING; any other number, e.g. 3 or 4, becomes
            // PROFILE.
            final int iType = cursor.getInt(cursor.getColumnIndex("type"));
            if (iType == TestType.TEST.getiType()) {
                this.type = TestType.TEST;
            } else if (iType == TestType.ADDING.getiType()) {
                this.type = TestType.ADDING;
            } else {
                this.type = TestType.PROFILE;
            }
            this.setMaterial(cursor.getString(cursor.getColumnIndex("material")));
            this.serviceList = cursor.getString(cursor.getColumnIndex("serviceList"));
            this.setComposition(cursor.getString(cursor.getColumnIndex("composition")));
            if (isExtented) {
                // prices are stored in hundredths
                this.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
                // Example: a stored 12550 becomes 125.5.
                this.setPrice(((double) cursor.getInt(cursor.getColumnIndex("price"))) * 1.0 / 100.0);
                this.setPeriod(cursor.getInt(cursor.getColumnIndex("period")));
            }
            // getColumnIndex returns -1 for an absent column, so each of the three optional reads
            // below leaves its field at its default instead of reading.
            int columnIndex = cursor.getColumnIndex("guid");
            if (columnIndex >= 0) {
                this.guid = cursor.getString(columnIndex);
            }
            columnIndex = cursor.getColumnIndex("preorderPrice");
            if (columnIndex >= 0) {
                // Same hundredths scaling as price, e.g. 9900 becomes 99.0.
                this.preorderPrice = ((double) cursor.getInt(columnIndex)) * 1.0 / 100.0;
            }
            columnIndex = cursor.getColumnIndex("preorderAvailable");
            if (columnIndex >= 0) {
                this.preorderAvailable = cursor.getInt(columnIndex) != 0;
            }
        }
    }

    /**
     * Returns the title alone, which is null on an object built by the no-argument constructor.
     */
    @Override
    public String toString() {
        return title;
    }

    public boolean isExtented() {
        return isExtented;
    }

    public void setIsExtented(boolean _isExtented) {
        isExtented = _isExtented;
    }

    public String getServiceList() {
        return serviceList;
    }

    public void setServiceList(String serviceList) {
        this.serviceList = serviceList;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public TestType getType() {
        return type;
    }

    public void setType(TestType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPricecode() {
        return pricecode;
    }

    public void setPricecode(String pricecode) {
        this.pricecode = pricecode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPreparation() {
        return preparation;
    }

    public void setPreparation(String preparation) {
        this.preparation = preparation;
    }

    public String getInterpretation() {
        return interpretation;
    }

    public void setInterpretation(String interpretation) {
        this.interpretation = interpretation;
    }

    public String getIndication() {
        return indication;
    }

    public void setIndication(String indication) {
        this.indication = indication;
    }

    public Long getRubricId() {
        return rubricId;
    }

    public void setRubricId(Long rubricId) {
        this.rubricId = rubricId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getComposition() {
        return composition;
    }

    public void setComposition(String composition) {
        this.composition = composition;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getiType() {
        return iType;
    }

    public void setiType(int iType) {
        this.iType = iType;
    }

    public int getUrgent() {
        return urgent;
    }

    public void setUrgent(int urgent) {
        this.urgent = urgent;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getTitle_lower() {
        return title_lower;
    }

    public void setTitle_lower(String title_lower) {
        this.title_lower = title_lower;
    }

    public String getDescription_lower() {
        return description_lower;
    }

    public void setVnd(boolean vnd) {
        this.vnd = vnd;
    }

    public boolean isVnd() {
        return vnd;
    }

    public void setDescription_lower(String description_lower) {
        this.description_lower = description_lower;
    }

    public String getPricecode_lower() {
        return pricecode_lower;
    }

    public void setPricecode_lower(String pricecode_lower) {
        this.pricecode_lower = pricecode_lower;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Returns null unless preorderAvailable is true; setGuid alone does not make the value
     * visible, and the class has no setter for preorderAvailable, so within it only the Cursor
     * constructor can set that flag.
     */
    public String getGuid() {
        return preorderAvailable ? guid : null;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public double getPreorderPrice() {
        return preorderPrice;
    }

    public void setPreorderPrice(double preorderPrice) {
        this.preorderPrice = preorderPrice;
    }

    /**
     * Filled only from the covidTest column, non-zero meaning true; there is no setter.
     */
    public boolean isCovidTest() {
        return isCovidTest;
    }
}
