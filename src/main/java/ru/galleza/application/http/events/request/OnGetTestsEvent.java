/*
 * Request event holding an untyped array of ids. getIds returns that same array, not a copy.
 */
package ru.galleza.application.http.events.request;

public class OnGetTestsEvent extends RequestEvent {

    private Object[] ids;

    public OnGetTestsEvent(long requestCode, Object[] ids) {
        super(requestCode);

        this.ids = ids;
    }

    public Object[] getIds() {
        return ids;
    }
}
