/*
 * Holds a basket as a mutable object: its items, owner data keyed by string, a favourite office
 * and a price. The collections start empty and the office starts as an empty string, so a fresh
 * instance holds no nulls, though the setters accept null. The getters return the stored
 * collections themselves, so changes made through them alter this basket.
 */
package ru.galleza.application.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.galleza.application.model.api.profile.OwnerData;

public class BasketData {

    private List<BasketItem> basketItemList = new ArrayList<>();
    private Map<String, OwnerData> ownerDataList = new HashMap<>();
    private String favouriteOffice = "";
    private int price;

    public List<BasketItem> getBasketItemList() {
        return basketItemList;
    }

    public void setBasketItemList(List<BasketItem> basketItemList) {
        this.basketItemList = basketItemList;
    }

    public Map<String, OwnerData> getOwnerDataList() {
        return ownerDataList;
    }

    public void setOwnerDataList(Map<String, OwnerData> ownerDataList) {
        this.ownerDataList = ownerDataList;
    }

    public String getFavouriteOffice() {
        return favouriteOffice;
    }

    public void setFavouriteOffice(String favouriteOffice) {
        this.favouriteOffice = favouriteOffice;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}
