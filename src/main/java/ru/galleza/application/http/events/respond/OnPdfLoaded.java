/*
 * Response event carrying a path string and a PdfAction for the request it answers; both fields
 * are package-visible and set by the constructor.
 */
package ru.galleza.application.http.events.respond;

import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.model.PdfAction;

public class OnPdfLoaded extends RespondEvent {
    public OnPdfLoaded(RequestEvent initial, String path, PdfAction action) {
        super(initial);
        this.path = path;
        this.action = action;
    }

    String path;

    public String getPath() {
        return path;
    }

    public PdfAction getAction() {
        return action;
    }

    PdfAction action;
}
