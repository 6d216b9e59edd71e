/*
 * A generic reply wrapper: the list of T comes from "data" and the revision from "rev". Both are
 * read-only here, and a reply without "data" leaves the list null.
 */
package ru.galleza.application.model.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A collection reply: {"data":[...], "rev":N}.
 */
public class CollectionResponse<T> {

    private List<T> data;
    @SerializedName("rev")
    private int revision;

    public List<T> getData() {
        return data;
    }

    public int getRevision() {
        return revision;
    }
}
