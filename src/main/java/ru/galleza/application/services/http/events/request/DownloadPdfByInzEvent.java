/*
 * Describes a PDF download identified by an inz value and a session id rather than a token, with a
 * target path and a PdfAction to perform. Every field except pdfIndex is set in the constructor,
 * and path stays replaceable afterwards.
 */
package ru.galleza.application.services.http.events.request;

import ru.galleza.application.model.PdfAction;

public class DownloadPdfByInzEvent extends RequestEvent {

  String sessionId;
  /**
   * -1 means no index has been set yet; setPdfIndex replaces it without any range check.
   */
  int pdfIndex = -1;

  String inz;
  String path;

  PdfAction action;

  public DownloadPdfByInzEvent(int requestId, String inz, String sessionId, String path, PdfAction action) {
    super(requestId);
    this.inz = inz;
    this.sessionId = sessionId;
    this.path = path;
    this.action = action;
  }

  public int getPdfIndex() {
    return pdfIndex;
  }

  public void setPdfIndex(int pdfIndex) {
    this.pdfIndex = pdfIndex;
  }

  public PdfAction getAction() {
    return action;
  }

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
}
