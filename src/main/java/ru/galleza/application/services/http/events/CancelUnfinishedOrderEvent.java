/*
 * An immutable request. The order id is fixed at construction, next to the request id and token
 * handed up to TokenBasedEvent.
 */
package ru.galleza.application.services.http.events;

import ru.galleza.application.services.http.events.request.TokenBasedEvent;

/**
 * Cancels an order that has not been paid yet.
 */
public class CancelUnfinishedOrderEvent extends TokenBasedEvent {

    private final String orderId;

    public CancelUnfinishedOrderEvent(long requestId, String token, String orderId) {
        super(requestId, token);
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }
}
