/*
 * Built from the request so the receiver can match it, then filled through
 * setOrderHistoryItemList. Until then the list is null, not empty, so a receiver has to check for
 * null.
 */
package ru.galleza.application.services.http.events.respond;

import java.util.List;

import ru.galleza.application.model.OrderHistoryItem;
import ru.galleza.application.services.http.events.request.RequestEvent;

/**
 * Carries the order history read from the local database.
 */
public class AfterGetLocalOrdersEvent extends RespondEvent {

    private List<OrderHistoryItem> orderHistoryItemList;

    public AfterGetLocalOrdersEvent(RequestEvent requestEvent) {
        super(requestEvent);
    }

    public List<OrderHistoryItem> getOrderHistoryItemList() {
        return orderHistoryItemList;
    }

    public void setOrderHistoryItemList(List<OrderHistoryItem> orderHistoryItemList) {
        this.orderHistoryItemList = orderHistoryItemList;
    }
}
