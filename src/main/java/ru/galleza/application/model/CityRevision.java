/*
 * Pairs a country string with a revision number. The no-argument constructor leaves country null
 * and revision 0 until the setters are called.
 */
package ru.galleza.application.model;

public class CityRevision {
    private String country;
    private int revision;

    public CityRevision(String country, int revision) {
        this.country = country;
        this.revision = revision;
    }

    public CityRevision() {
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }
}
