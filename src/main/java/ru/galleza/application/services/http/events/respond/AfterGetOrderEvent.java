/*
 * A response event whose OrderItem is not given at construction. It is attached afterwards with a
 * setter, which lets the event be created before the item is ready.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.OrderItem;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class AfterGetOrderEvent extends RespondEvent {

    private OrderItem orderItem;

    public AfterGetOrderEvent(RequestEvent requestEvent) {
        super(requestEvent);
    }

    public OrderItem getOrderItem() {
        return orderItem;
    }

    /**
     * Until this is called, getOrderItem returns null, because the constructor leaves the field
     * unset.
     */
    public void setOrderItem(OrderItem orderItem) {
        this.orderItem = orderItem;
    }
}
