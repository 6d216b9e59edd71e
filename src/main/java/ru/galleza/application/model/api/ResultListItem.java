/*
 * Has getters only, so its values come from whatever fills the fields. A missing orderDate reads
 * as 0.
 */
package ru.galleza.application.model.api;

/**
 * One result (INZ) of a patient. status is "complete", "partial" or "none"; orderDate is in epoch
 * milliseconds.
 */
public class ResultListItem {

    private String inz;
    private String reqId;
    private String status;
    /**
     * This is a long because epoch milliseconds, such as 1500000000000, are far beyond the int
     * range.
     */
    private long orderDate;

    public String getInz() {
        return inz;
    }

    public String getReqId() {
        return reqId;
    }

    public String getStatus() {
        return status;
    }

    public long getOrderDate() {
        return orderDate;
    }
}
