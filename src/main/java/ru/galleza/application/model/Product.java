/*
 * A read-only view of one preorder product: id, name, article code, whole-number price and
 * ProductReason. With no setters, its fields are filled only reflectively, for example by Gson,
 * and otherwise stay null or 0.
 */
package ru.galleza.application.model;

import ru.galleza.application.model.api.ProductReason;

/**
 * One product of a preorder. The article is the test's price code.
 */
public class Product {

    private String productId;
    private String productName;
    private String article;
    private int price;
    private ProductReason reason;

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getArticle() {
        return article;
    }

    public int getPrice() {
        return price;
    }

    public ProductReason getReason() {
        return reason;
    }
}
