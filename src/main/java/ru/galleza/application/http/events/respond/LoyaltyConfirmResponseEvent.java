/*
 * Response event for a loyalty confirmation request, holding a ResponseStatus parsed from a status
 * string and reading the email flag back from the original request.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.OnLoyaltyConfirmEvent;
import ru.galleza.application.http.events.request.RequestEvent;

public class LoyaltyConfirmResponseEvent extends RespondEvent {

    public enum ResponseStatus {
        SUCCESS, ENTER_CODE, ERROR_CODE;

        /**
         * Matches the text exactly and case-sensitively: success gives SUCCESS, enter code gives
         * ENTER_CODE, and any other text, such as Success, gives ERROR_CODE. A null string makes
         * the switch throw NullPointerException.
         */
        public static ResponseStatus getStatusByString(String statusString) {
            ResponseStatus status;
            switch (statusString) {
                case "success":
                    status = SUCCESS;
                    break;
                case "enter code":
                    status = ENTER_CODE;
                    break;
                default:
                    status = ERROR_CODE;
            }
            return status;
        }
    }

    private ResponseStatus responseStatus;

    public LoyaltyConfirmResponseEvent(RequestEvent requestEvent, ResponseStatus responseStatus) {
        super(requestEvent);
        this.responseStatus = responseStatus;
    }

    /**
     * Requires that the event was built with an OnLoyaltyConfirmEvent; any other request type
     * makes the cast throw ClassCastException.
     */
    public boolean isEmail() {
        OnLoyaltyConfirmEvent onLoyaltyConfirmEvent = (OnLoyaltyConfirmEvent) requestEvent;
        return onLoyaltyConfirmEvent.isEmail();
    }

    public ResponseStatus getResponseStatus() {
        return responseStatus;
    }
}
