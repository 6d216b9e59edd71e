/*
 * Response event passing the VndInfo result of a request to its handlers along with the
 * originating request event.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.api.VndInfo;

public class AfterGetVndInfo extends RespondEvent {

    public AfterGetVndInfo(RequestEvent initial, VndInfo result) {
        super(initial);

        this.result = result;
    }


    VndInfo result;

    public VndInfo getResult() {
        return result;
    }
}
