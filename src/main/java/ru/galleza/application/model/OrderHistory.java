/*
 * Keeps a local history of orders, each an id stamped with the time it was added. The history is
 * loaded from Settings and written back to it.
 */
package ru.galleza.application.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.galleza.application.utils.Settings;

public class OrderHistory
{

    public static class HistoryItem
    {
        public String id;
        public Date date;

        public HistoryItem(String id, Date date)
        {
            this.id = id;
            this.date = date;
        }
    }

    private ArrayList<HistoryItem> orders = new ArrayList<HistoryItem>();

    /**
     * When Settings has nothing stored, this returns a new empty history, so the result here is
     * never null.
     */
    public static OrderHistory getHistory(Context context)
    {
        Settings settings = new Settings(context);
        OrderHistory history = settings.getOrderHistory();
        if (history == null)
        {
            history = new OrderHistory();
        }
        return history;
    }

    public void save(Context context)
    {
        Settings settings = new Settings(context);
        settings.setOrderHistory(this);
    }

    /**
     * Changes only memory until save is called. It returns this for chaining, as in
     * getHistory(ctx).addItem(id).save(ctx).
     */
    public OrderHistory addItem(String id)
    {
        orders.add(new HistoryItem(id, Calendar.getInstance().getTime()));
        return this;
    }

    /**
     * Returns the live list, so any change a caller makes alters this history.
     */
    public ArrayList<HistoryItem> getOrders()
    {
        return orders;
    }
}
