/*
 * Carries a single result string. The field is protected so subclasses can set it directly.
 */
package ru.galleza.application.model.api;

/**
 * {"result":"..."}.
 */
public class ResultFeedback {

    protected String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
