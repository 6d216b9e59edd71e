/*
 * Pairs the original request with the OrderData that was repeated or continued. The order is final
 * and set only by the constructor.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.api.OrderData;
import ru.galleza.application.services.http.events.request.RequestEvent;

/**
 * Sent (as the related event of an order list reload) after an order was repeated or continued.
 */
public class AfterRepeatOrderEvent extends RespondEvent {

    private final OrderData order;

    public AfterRepeatOrderEvent(RequestEvent requestEvent, OrderData order) {
        super(requestEvent);
        this.order = order;
    }
}
