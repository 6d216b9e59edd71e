/*
 * A response event that reports the outcome of a loyalty confirmation as a three-value
 * ResponseStatus. Its isEmail getter reads its answer from the originating request rather than
 * storing it. The nested enum turns a server string into a status, mapping anything it does not
 * recognise to ERROR_CODE.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.services.http.events.request.OnLoyaltyConfirmEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class LoyaltyConfirmResponseEvent extends RespondEvent {

    private ResponseStatus responseStatus;

    /**
     * This works only if the stored request is an OnLoyaltyConfirmEvent. Any other RequestEvent
     * subtype makes the cast throw ClassCastException.
     */
    public boolean isEmail() { return ((OnLoyaltyConfirmEvent) requestEvent).isEmail(); }
    public ResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public LoyaltyConfirmResponseEvent(RequestEvent requestEvent, ResponseStatus responseStatus) {
        super(requestEvent);
        this.responseStatus = responseStatus;
    }

    public enum ResponseStatus {
        SUCCESS, ENTER_CODE, ERROR_CODE;

        /**
         * The match is exact and case-sensitive. For example, "success" gives SUCCESS, "enter
         * code" gives ENTER_CODE, and "Success" or "" falls through to ERROR_CODE. A null string
         * makes the String switch throw NullPointerException, so it never reaches the default.
         */
        public static ResponseStatus getStatusByString(String string) {
            switch (string) {
                case "success": return SUCCESS;
                case "enter code": return ENTER_CODE;
            }
            return ERROR_CODE;
        }
    }
}
