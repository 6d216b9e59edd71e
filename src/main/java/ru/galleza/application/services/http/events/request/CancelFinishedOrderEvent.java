/*
 * The request id and token go to TokenBasedEvent, and the final orderId is set once at
 * construction.
 */
package ru.galleza.application.services.http.events.request;

/**
 * Cancels an order that has already been placed.
 */
public class CancelFinishedOrderEvent extends TokenBasedEvent {

    private final String orderId;

    public CancelFinishedOrderEvent(long requestId, String token, String orderId) {
        super(requestId, token);
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }
}
