/*
 * Request event holding what is needed to fetch a PDF by an inz value within a session: the
 * caller's request id, inz, session id, target path and the PdfAction to apply. Only path and
 * pdfIndex can change after construction; the other values are set once by the constructor.
 */
package ru.galleza.application.http.events.request;

import ru.galleza.application.model.PdfAction;

public class DownloadPdfByInzEvent extends RequestEvent{

    String sessionId;

    public int getPdfIndex() {
        return pdfIndex;
    }

    public void setPdfIndex(int pdfIndex) {
        this.pdfIndex = pdfIndex;
    }

    /**
     * Holds -1 until setPdfIndex is called, because no constructor sets it.
     */
    int pdfIndex = -1;

    public PdfAction getAction() {
        return action;
    }

    String inz;
    String path;
    PdfAction action;

    public String getSessionId() {
        return sessionId;
    }

    public String getInz() {
        return inz;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public DownloadPdfByInzEvent(int id, String inz, String sessionId, String path, PdfAction action) {
        super(id);
        this.inz = inz;
        this.sessionId = sessionId;
        this.path = path;
        this.action = action;
    }
}
