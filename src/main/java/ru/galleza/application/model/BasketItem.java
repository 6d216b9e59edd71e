/*
 * A plain mutable holder for what the basket list shows of one product: its id and title, the
 * price as display text with its currency, the price code and guid that identify the product, and
 * its ProductReason. Every field is null or 0 until set.
 */
package ru.galleza.application.model;

import ru.galleza.application.model.api.ProductReason;

/**
 * One row of the basket screen.
 */
public class BasketItem {

    private int id;
    private String title;
    /**
     * Text, not a number, so it is shown as given and is not summed here.
     */
    private String price;
    private String currency;
    private String priceCode;
    private String guid;
    private ProductReason reason;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPriceCode() {
        return priceCode;
    }

    public void setPriceCode(String priceCode) {
        this.priceCode = priceCode;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public ProductReason getReason() {
        return reason;
    }

    public void setReason(ProductReason reason) {
        this.reason = reason;
    }
}
