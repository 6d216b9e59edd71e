/*
 * A response event that returns the OrderData of a request together with a flag saying whether
 * there are patients. Both values are fixed at construction.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.api.OrderData;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class AfterInitOrderEvent extends RespondEvent {

    private OrderData orderData;
    private boolean hasPatients;

    public AfterInitOrderEvent(RequestEvent requestEvent, OrderData orderData, boolean hasPatients) {
        super(requestEvent);
        this.orderData = orderData;
        this.hasPatients = hasPatients;
    }

    public OrderData     getOrderData()   {
        return orderData;
    }
    /**
     * Because the field is named hasPatients, the boolean getter ends up as isHasPatients.
     */
    public boolean       isHasPatients()  {
        return hasPatients;
    }
}
