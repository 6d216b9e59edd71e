/*
 * Order status enum in which each constant holds two string-resource keys, one for a display name
 * and one for a value text. fromString turns a resolved display name back into its constant
 * through a static map that is filled on first use.
 */
package ru.galleza.application.model;

import java.util.HashMap;
import java.util.Map;

import ru.galleza.application.GallezaApp;

public enum OrderStatus
{

    CANCELED(":string/status_canceled", ":string/status_canceled_value"),

    PREORDER(":string/status_preorder", ":string/status_preorder_value"),

    REORDER(":string/status_reorder", ":string/status_reorder_value"),

    CONFIRMED_REORDER(":string/status_confirmed_reorder", ":string/status_confirmed_reorder_value"),

    DRAFT_REORDER(":string/status_draft_reorder", ":string/status_draft_reorder_value"),

    NEWORDER(":string/status_new_order", ":string/status_new_order_value"),

    PARTIALDONE(":string/status_partial_done", ":string/status_partial_done_value"),

    DONE(":string/status_done", ":string/status_done_value"),

    DELIVERED(":string/status_delivered", ":string/status_delivered_value"),

    ERROR(":string/status_error", ":string/status_error_value"),

    AWAITINGPAYMENT(":string/status_awaiting_payment", ":string/status_awaiting_payment_value"),

    PAID(":string/status_paid", ":string/status_paid_value"),

    DRAFT(":string/status_draft", ":string/status_draft_value");

    private String statusName;
    private String statusNameValue;
    /**
     * Keyed by localized display text, not by constant name; it is filled once, on the first
     * lookup.
     */
    private static Map<String, OrderStatus> cache = new HashMap<String, OrderStatus>();

    private OrderStatus(String resourceName, String resourceValue)
    {
        this.statusName = resourceName;
        this.statusNameValue = resourceValue;
    }

    public String getStatusName()
    {
        String packageName = GallezaApp.getContext().getPackageName();
        // Package name plus key gives a full name such as "<package>:string/status_done", so
        // getIdentifier needs no type or package argument.
        Integer resource = GallezaApp.getContext().getResources().getIdentifier(packageName + this.statusName, null, null);
        return GallezaApp.getContext().getResources().getString(resource);
    }

    public String getStatusNameValue()
    {
        String packageName = GallezaApp.getContext().getPackageName();
        Integer resource = GallezaApp.getContext().getResources().getIdentifier(packageName + this.statusNameValue, null, null);
        return GallezaApp.getContext().getResources().getString(resource);
    }

    /**
     * Returns null for any text that matches no status's current display name, including a null
     * argument.
     */
    public static OrderStatus fromString(String name)
    {
        if (cache.size() == 0)
        {
            initCache();
        }

        // real search
        if (cache.containsKey(name))
        {
            return cache.get(name);
        }

        return null;
    }

    /**
     * Resolves every constant through resources, so the application context must be ready. If two
     * statuses resolve to the same text, the constant declared later replaces the earlier one in
     * the map.
     */
    private static synchronized void initCache()
    {
        for (OrderStatus order : OrderStatus.values())
        {
            String key = order.getStatusName();
            String value = order.getStatusNameValue();
            cache.put(key, order);
        }
    }
}
