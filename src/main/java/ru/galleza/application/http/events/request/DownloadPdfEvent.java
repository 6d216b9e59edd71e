/*
 * Request event for a PDF download identified by inz, token and reqId, with a target path and the
 * PdfAction to apply. It has the same shape as DownloadPdfByInzEvent but carries a token and reqId
 * in place of a session id. Only path and pdfIndex can change after construction.
 */
package ru.galleza.application.http.events.request;

import ru.galleza.application.model.PdfAction;

public class DownloadPdfEvent extends RequestEvent {

    String inz;
    String token;
    String reqId;
    String path;
    /**
     * No constructor sets this, so it stays -1 until setPdfIndex is called, and later values are
     * stored without any range check.
     */
    private int pdfIndex = -1;

    public PdfAction getAction() {
        return action;
    }

    PdfAction action;

    public String getToken() {
        return token;
    }

    public String getReqId() {
        return reqId;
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

    public DownloadPdfEvent(int id, String inz, String token, String reqId, String path, PdfAction action) {
        super(id);
        this.inz = inz;
        this.token = token;
        this.reqId = reqId;
        this.path = path;
        this.action = action;
    }

    public int getPdfIndex() {
        return pdfIndex;
    }

    public void setPdfIndex(int pdfIndex) {
        this.pdfIndex = pdfIndex;
    }
}
