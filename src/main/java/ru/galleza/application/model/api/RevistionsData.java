/*
 * Gson model of per-collection revisions: keys such as "city", "testgroup", "office" and "vnd" map
 * to Revision, and "price" maps to PriceRevision. The fields are package-visible. Every field
 * except vnd has a getter and a setter.
 */
package ru.galleza.application.model.api;

import com.google.gson.annotations.SerializedName;

import ru.galleza.application.model.Revision;

public class RevistionsData
{
    /**
     * Path constant with no placeholders, unlike the one in VndInfo that needs a formatted value.
     */
    public static final String HTTP_QUERY = "/data/1/collections";

    @SerializedName("city")
    Revision city;
    @SerializedName("testgroup")
    Revision testGroup;
    @SerializedName("office")
    Revision office;
    @SerializedName("officeservice")
    Revision officeService;
    @SerializedName("test")
    Revision test;
    /**
     * The only field typed PriceRevision rather than Revision.
     */
    @SerializedName("price")
    PriceRevision prices;
    @SerializedName("vnd")
    Revision vnd;

    public Revision getCity()
    {
        return city;
    }

    public void setCity(Revision city)
    {
        this.city = city;
    }

    public Revision getTestGroup()
    {
        return testGroup;
    }

    public void setTestGroup(Revision testGroup)
    {
        this.testGroup = testGroup;
    }

    public Revision getOffice()
    {
        return office;
    }

    public void setOffice(Revision office)
    {
        this.office = office;
    }

    public Revision getOfficeService()
    {
        return officeService;
    }

    public void setOfficeService(Revision officeService)
    {
        this.officeService = officeService;
    }

    public Revision getTest()
    {
        return test;
    }

    public void setTest(Revision test)
    {
        this.test = test;
    }

    public PriceRevision getPrices()
    {
        return prices;
    }

    public void setPrices(PriceRevision prices)
    {
        this.prices = prices;
    }
}
