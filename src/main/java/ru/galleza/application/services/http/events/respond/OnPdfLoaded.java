/*
 * A response event that carries a file path string and a PdfAction next to the originating
 * request. Both are fixed at construction and read back through getters.
 */
package ru.galleza.application.services.http.events.respond;

import ru.galleza.application.model.PdfAction;
import ru.galleza.application.services.http.events.request.RequestEvent;

public class OnPdfLoaded extends RespondEvent
{
    /**
     * Both fields are package-private, so they can be read or changed inside this package without
     * the getters.
     */
    String path;
    PdfAction action;

    public OnPdfLoaded(RequestEvent requestEvent, String path, PdfAction action)
    {
        super(requestEvent);
        this.path                            = path;
        this.action                          = action;
    }

    public String getPath() {
        return path;
    }

    public PdfAction getAction() {
        return action;
    }
}
