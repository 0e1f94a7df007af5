/* Stand-in for the service proxy host: the response document that a chain builds, or the raw servlet response. */
package com.evrovio.serviceproxy;

import com.evrovio.utils.XmlUtils;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class ServiceResponse {
  private final HttpServletResponse response;
  private Document document;
  private boolean documentMode = true;

  public ServiceResponse(HttpServletResponse response) {
    this.response = response;
  }

  public Document getResponseDocument() {
    if (document == null)
      document = XmlUtils.newDoc("response");
    return document;
  }

  public void setResponseDocument(Document document) {
    this.document = document;
  }

  public boolean isDocumentMode() {
    return documentMode;
  }

  public void setDocumentMode(boolean documentMode) {
    this.documentMode = documentMode;
  }

  public HttpServletResponse getResponse() {
    return response;
  }
}
