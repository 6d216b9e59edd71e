/*
 * Holds one order's id and number, its office, the total price as an int, its product list and the
 * patient's short contact info. The status is kept as the server's text and converted on each
 * getOrderStatus call, not stored.
 */
package ru.galleza.application.model;

import java.util.List;

/**
 * One order as the server shows it. statusOrderType is the localized status name.
 */
public class OrderItem {

    private String orderId;
    private String orderNumber;
    private String officeId;
    private String officeName;
    private int price;
    private List<Product> products;
    private String statusOrderType;
    private ContactInfo shortContactInfo;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getOfficeId() {
        return officeId;
    }

    public String getOfficeName() {
        return officeName;
    }

    public int getPrice() {
        return price;
    }

    public List<Product> getProducts() {
        return products;
    }

    public String getStatusOrderType() {
        return statusOrderType;
    }

    public void setStatusOrderType(String statusOrderType) {
        this.statusOrderType = statusOrderType;
    }

    public ContactInfo getShortContactInfo() {
        return shortContactInfo;
    }

    public void setShortContactInfo(ContactInfo shortContactInfo) {
        this.shortContactInfo = shortContactInfo;
    }

    /**
     * Parses statusOrderType on every call, so after setStatusOrderType the next call reflects the
     * new text. A null text is passed to fromString unchanged.
     */
    public OrderStatus getOrderStatus() {
        return OrderStatus.fromString(statusOrderType);
    }
}
