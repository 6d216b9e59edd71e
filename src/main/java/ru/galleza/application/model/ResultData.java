/*
 * A mutable holder for one line of a result, with a flag for a value outside its range and an
 * optional radiology link. Every field has a getter and setter, and nothing here compares value
 * with range.
 */
package ru.galleza.application.model;

/**
 * One analysis line of a result: name, value, reference range and comment.
 */
public class ResultData {

    private String name;
    private String value;
    private String range;
    private String comment;
    /**
     * Stored as given, not computed from value and range; false until set.
     */
    private boolean outOfRange;
    /**
     * Null unless a link was set.
     */
    private String radiologyUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isOutOfRange() {
        return outOfRange;
    }

    public void setOutOfRange(boolean outOfRange) {
        this.outOfRange = outOfRange;
    }

    public String getRadiologyUrl() {
        return radiologyUrl;
    }

    public void setRadiologyUrl(String radiologyUrl) {
        this.radiologyUrl = radiologyUrl;
    }
}
