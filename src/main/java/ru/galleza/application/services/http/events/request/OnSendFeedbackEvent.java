/*
 * Overrides getArguments to return its own map. That map stays null until setArguments is called,
 * so getArguments returns null before then.
 */
package ru.galleza.application.services.http.events.request;

import java.util.Map;

/**
 * Feedback question request. The form fields are set through setArguments before posting.
 */
public class OnSendFeedbackEvent extends RequestEvent {

    private Map<String, String> arguments;

    public OnSendFeedbackEvent(long requestCode) {
        super(requestCode);
    }

    @Override
    public Map<String, String> getArguments() {
        return arguments;
    }

    public void setArguments(Map<String, String> arguments) {
        this.arguments = arguments;
    }
}
