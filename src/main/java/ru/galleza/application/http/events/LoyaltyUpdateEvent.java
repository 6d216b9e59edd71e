/*
 * A request event that adds nothing beyond the request code passed to RequestEvent.
 */
package ru.galleza.application.http.events;

import ru.galleza.application.http.events.request.RequestEvent;

public class LoyaltyUpdateEvent extends RequestEvent {
    public LoyaltyUpdateEvent(long requestCode) {
        super(requestCode);
    }
}
