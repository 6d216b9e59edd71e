/*
 * Token-based request tied to one OrderHistoryItem, which is set at construction and can later be
 * replaced through setOrder, null included.
 */
package ru.galleza.application.services.http.events.request;

import ru.galleza.application.model.OrderHistoryItem;

public class GetOrderEvent extends TokenBasedEvent {

  private OrderHistoryItem order;

  public GetOrderEvent(long requestId, String token, OrderHistoryItem order) {
    super(requestId, token);
    this.order = order;
  }

  public OrderHistoryItem getOrder() {
    return order;
  }

  public void setOrder(OrderHistoryItem order) {
    this.order = order;
  }
}
