/*
 * Lists the app's sections, each with a fixed integer index 0 to 7 in declaration order.
 */
package ru.galleza.application.app.activities.tabbed;

public enum AppSection {
    Inzs(0), Tests(1), Offices(2), AdditionalServices(3), Loyalty(4), QR(5), ChooseOffices(6), History(7);
    private int index;

    AppSection(int i) {
        index = i;
    }

    public int getIndex() {
        return index;
    }
}
