/*
 * Holds one string, groupName, behind plain accessors with no checks; it stays null until set.
 */
package ru.galleza.application.model.api;

/**
 * The analysis name heading one group of dynamics.
 */
public class DynamicGroupItem {

    private String groupName;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
