/*
 * Holds one order from the local orders table, read in a single pass from a cursor row. The status
 * text is turned into an OrderStatus as soon as it is read, so the two forms match at
 * construction. Every other field is copied as text, except price.
 */
package ru.galleza.application.model;

import android.database.Cursor;

/**
 * One order of the history list. status is the localized status name, and statusObj the status
 * it names.
 */
public class OrderHistoryItem {

    public String orderId;
    public String userSurname;
    public String userFirstName;
    public String userMiddleName;
    public String userBirthDate;
    public String orderDate;
    public String deadline;
    public String status;
    public OrderStatus statusObj;
    public double price;
    public String country;
    public String visitId;

    /**
     * Reads a row of the orders table.
     */
    public OrderHistoryItem(Cursor cursor) {
        // Unlike City and Office, every column is required here. For a column the query did not
        // select, getColumnIndex gives -1, which is not a valid index for the getters, so the
        // query must return all eleven columns.
        orderId = cursor.getString(cursor.getColumnIndex("orderId"));
        userSurname = cursor.getString(cursor.getColumnIndex("userSurname"));
        userFirstName = cursor.getString(cursor.getColumnIndex("userFirstName"));
        userMiddleName = cursor.getString(cursor.getColumnIndex("userMiddleName"));
        userBirthDate = cursor.getString(cursor.getColumnIndex("userBirthDate"));
        orderDate = cursor.getString(cursor.getColumnIndex("orderDate"));
        deadline = cursor.getString(cursor.getColumnIndex("deadline"));
        status = cursor.getString(cursor.getColumnIndex("status"));
        // Derived from the status text just read. What an unknown or null status becomes is up to
        // OrderStatus.fromString.
        statusObj = OrderStatus.fromString(status);
        // Read as a double, while OrderItem keeps its price as an int.
        price = cursor.getDouble(cursor.getColumnIndex("price"));
        country = cursor.getString(cursor.getColumnIndex("country"));
        visitId = cursor.getString(cursor.getColumnIndex("visitId"));
    }

    public String getOrderId() {
        return orderId;
    }

    public String getUserSurname() {
        return userSurname;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public String getUserBirthDate() {
        return userBirthDate;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public String getStatus() {
        return status;
    }

    public OrderStatus getStatusObj() {
        return statusObj;
    }

    public double getPrice() {
        return price;
    }

    public String getCountry() {
        return country;
    }
}
