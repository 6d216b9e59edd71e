/*
 * Describes a PDF download authorised by a token handed to TokenBasedEvent, identified by inz and
 * reqId values, with a target path and a PdfAction to perform. Path and pdfIndex stay mutable
 * after construction.
 */
package ru.galleza.application.services.http.events.request;

import ru.galleza.application.model.PdfAction;

public class DownloadPdfEvent extends TokenBasedEvent {

  String token;
  /**
   * Starts at -1 until setPdfIndex is called, and no range check is applied.
   */
  private int pdfIndex = -1;

  String inz;
  String reqId;
  String path;

  PdfAction action;

  public DownloadPdfEvent(int requestId, String inz, String reqId, String token, String path, PdfAction action) {
    super(requestId, token);
    this.inz = inz;
    this.reqId = reqId;
    this.path = path;
    this.action = action;
  }

  public PdfAction getAction() {
    return action;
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

  public int getPdfIndex() {
    return pdfIndex;
  }

  public void setPdfIndex(int pdfIndex) {
    this.pdfIndex = pdfIndex;
  }
}
