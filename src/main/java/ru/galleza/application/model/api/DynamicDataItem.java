/*
 * Holds one dated reading with its reference bounds, unit and two comment texts, all as strings;
 * getComment merges the two comments.
 */
package ru.galleza.application.model.api;

/**
 * One value of an analysis on one date. The strings default to "".
 */
public class DynamicDataItem {

    /**
     * Because the comments start as "" and not null, getComment can call length() without a null
     * check. setCommentText and setAnacommentText must therefore not be given null, or getComment
     * throws a NullPointerException.
     */
    private String date = "";
    private String value = "";
    private String minReference = "";
    private String maxReference = "";
    private String unit = "";
    private String commentText = "";
    private String anacommentText = "";

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMinReference() {
        return minReference;
    }

    public void setMinReference(String minReference) {
        this.minReference = minReference;
    }

    public String getMaxReference() {
        return maxReference;
    }

    public void setMaxReference(String maxReference) {
        this.maxReference = maxReference;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setCommentText(String commentText) {
        this.commentText = commentText;
    }

    public void setAnacommentText(String anacommentText) {
        this.anacommentText = anacommentText;
    }

    /**
     * The comment text and the analysis comment, one per line; "" when there is neither.
     */
    public String getComment() {
        // Examples: "a" and "" give "a"; "" and "b" give "b"; "a" and "b" give "a\nb"; when both
        // are empty, anacommentText is returned, which is "".
        if (commentText.length() == 0) {
            return anacommentText;
        }
        if (anacommentText.length() == 0) {
            return commentText;
        }
        return commentText + "\n" + anacommentText;
    }
}
