/*
 * Gender enum with two values, each holding a numeric id, a name string and a string-resource key.
 * The key is turned into localized text through the application context each time it is asked for.
 */
package ru.galleza.application.model;

import ru.galleza.application.GallezaApp;

public enum Gender
{
    MALE(1, "MALE", ":string/male_short"), FEMALE(2, "FEMALE", ":string/female_short");

    private int id;
    private String name;
    private String diplayStrKey;

    private Gender(int id, String name, String displayStr)
    {
        this.id = id;
        this.name = name;
        this.diplayStrKey = displayStr;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Any id other than 1 or 2, such as 0 or -5, falls back to MALE instead of failing.
     */
    public static Gender fromId(int id)
    {
        switch(id)
        {
            case 1: return MALE;
            case 2: return FEMALE;
            default:
                return MALE;
        }
    }

    public String getDisplayName()
    {
        String packageName = GallezaApp.getContext().getPackageName();
        // The package name plus the key forms a fully qualified resource name of the form
        // "<package>:string/male_short", so getIdentifier needs no separate type or package
        // argument.
        Integer resource = GallezaApp.getContext().getResources().getIdentifier(packageName + this.diplayStrKey, null, null);
        return GallezaApp.getContext().getResources().getString(resource);
    }
}
