/*
 * Base for loaders that fill items and arrId in their constructors as parallel lists, one id per
 * item. They report failure through errCode, which starts at 0.
 */
package ru.galleza.application.utils.data_items;

import java.util.ArrayList;

import ru.galleza.application.app.listitem.Item;

public abstract class RubricBaseLoader {

    protected ArrayList<Item> items;
    protected ArrayList<Integer> arrId;
    protected int errCode;

    RubricBaseLoader() {
        items = new ArrayList<>();
        arrId = new ArrayList<>();
        errCode = 0;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public ArrayList<Integer> getArrId() {
        return arrId;
    }

    public int getErrorCode() {
        return errCode;
    }
}
