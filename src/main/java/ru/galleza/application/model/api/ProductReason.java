/*
 * Three reasons, each pairing the text sent by the server with an int title; USER_SELECTED carries
 * -1 instead of a resource id, while SERVICE and DEPENDENCY share the same string resource.
 */
package ru.galleza.application.model.api;

import com.google.gson.annotations.SerializedName;

import ru.galleza.application.R;

public enum ProductReason
{
    @SerializedName("USER_SELECTED")
    USER_SELECTED("USER_SELECTED", -1),
    @SerializedName("SERVICE")
    SERVICE("SERVICE", R.string.auto_added_basket),
    @SerializedName("DEPENDENCY")
    DEPENDENCY("DEPENDENCY", R.string.auto_added_basket);

    /**
     * Matching is exact and case-sensitive. Null or any unknown text, such as "service", falls
     * back to USER_SELECTED.
     */
    public static ProductReason getByText(String text)
    {
        if (text == null)
        {
            return USER_SELECTED;
        }

        if (text.equals(USER_SELECTED.getText()))
        {
            return USER_SELECTED;
        } else if (text.equals(SERVICE.getText()))
        {
            return SERVICE;
        } else if (text.equals(DEPENDENCY.getText()))
        {
            return DEPENDENCY;
        } else
        {
            return USER_SELECTED;
        }
    }

    private String text;
    private int title;

    ProductReason(String text, int title)
    {
        this.text = text;
        this.title = title;
    }

    public String getText()
    {
        return text;
    }

    public int getTitle()
    {
        return title;
    }
}
