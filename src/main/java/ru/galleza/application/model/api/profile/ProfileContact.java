/*
 * An immutable pair: both strings are fixed by the constructor, have no setters, and may be null.
 */
package ru.galleza.application.model.api.profile;

/**
 * One line of the profile's contact list: a label and its value.
 */
public class ProfileContact {

    private String name;
    private String data;

    public ProfileContact(String name, String data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }
}
