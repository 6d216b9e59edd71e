/*
 * Gson model of an order reply: a status string, the "products" list, two more product lists from
 * "addedWithProduct" and "deletedWithProduct", and an integer price. Each getter and setter
 * returns or replaces the list reference itself. The "products" list is reached through getProduct
 * and setProduct.
 */
package ru.galleza.application.model.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.galleza.application.model.Product;

public class OrderData
{
    @SerializedName("status")
    private String status;
    @SerializedName("products")
    private List<Product> products;
    @SerializedName("addedWithProduct")
    private List<Product> addedWithProduct;
    @SerializedName("deletedWithProduct")
    private List<Product> deletedWithProduct;
    /**
     * Int field, so an absent "price" key leaves it at 0.
     */
    @SerializedName("price")
    private int price;

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public List<Product> getProduct()
    {
        return products;
    }

    public void setProduct(List<Product> product)
    {
        this.products = product;
    }

    public List<Product> getAddedWithProduct()
    {
        return addedWithProduct;
    }

    public void setAddedWithProduct(List<Product> addedWithProduct)
    {
        this.addedWithProduct = addedWithProduct;
    }

    public List<Product> getDeletedWithProduct()
    {
        return deletedWithProduct;
    }

    public void setDeletedWithProduct(List<Product> deletedWithProduct)
    {
        this.deletedWithProduct = deletedWithProduct;
    }

    public int getPrice()
    {
        return price;
    }

    public void setPrice(int price)
    {
        this.price = price;
    }
}
