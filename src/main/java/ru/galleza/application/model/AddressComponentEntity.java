/*
 * Maps component type keys to short and long names; setting a type again replaces its names, and
 * looking up an absent type returns null.
 */
package ru.galleza.application.model;

import java.util.HashMap;

public class AddressComponentEntity {
    private HashMap<String, AddressComponentNames> addressComponents = new HashMap<>();

    public AddressComponentNames getAddressComponent(String key) {
        return addressComponents.get(key);
    }

    public void setAddressComponent(String type, String shortName, String longName) {
        addressComponents.put(type, new AddressComponentNames(shortName, longName));
    }
}
