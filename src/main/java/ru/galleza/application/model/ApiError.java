/*
 * Carries the message of an API error reply. Both pairs of accessors and toString read and write
 * the same single field.
 */
package ru.galleza.application.model;

import com.google.gson.annotations.SerializedName;

/**
 * One error message. The error body's "error" key is read into it, and getErrorMessage and
 * getMessage are the same text.
 */
public class ApiError {

    /**
     * A body without the "error" key leaves this null, and toString then also returns null.
     */
    @SerializedName("error")
    private String message;

    /**
     * The no-argument constructor used for reflective creation.
     */
    public ApiError() {
    }

    public ApiError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }

    public void setErrorMessage(String errorMessage) {
        this.message = errorMessage;
    }

    @Override
    public String toString() {
        return message;
    }
}
