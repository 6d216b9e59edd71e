/*
 * Holds the single status string of such a reply; it is filled only reflectively.
 */
package ru.galleza.application.model;

/**
 * A plain status reply; "ok" means done.
 */
public class RespondStatus {

    private String status;

    public String getStatus() {
        return status;
    }
}
