/*
 * A response event that carries one final string. getResponse exposes it, even though the field
 * itself is named out.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.services.http.events.request.RequestEvent;

public class QuestionSentEvent extends RespondEvent
{

    private final String out;

    public QuestionSentEvent(RequestEvent requestEvent, String out)
    {
        super(requestEvent );
        this.out = out;
    }

    public String getResponse()
    {
        return out;
    }
}
