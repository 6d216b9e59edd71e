/*
 * A read-only holder: with no setters, its fields can only be filled reflectively, for example by
 * Gson, and otherwise stay null or 0.
 */
package ru.galleza.application.model;

/**
 * A test's preorder entry in an office's catalog: its price code, product guid and price.
 */
public class CategoryTestInfo {

    private String priceCode;
    private String productId;
    private double price;

    public String getPriceCode() {
        return priceCode;
    }

    public String getProductId() {
        return productId;
    }

    public double getPrice() {
        return price;
    }
}
