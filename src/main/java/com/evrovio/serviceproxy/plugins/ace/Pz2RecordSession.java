/*
 * Holds the state for fetching one record in a single request: the id parameter, the query string
 * relabelled as a record command, the base record passed in, and the pazpar2 client taken from the
 * manager's cache. makeOffsetRequest sends record requests by id and offset through that client,
 * stamps the shared time field, turns client errors into service exceptions and can dump each
 * response to the debug log. Fields are protected so a subclass can swap the client and read the
 * id, query and time.
 */
package com.evrovio.serviceproxy.plugins.ace;

import com.evrovio.masterkey.pazpar2.client.Pazpar2Client;
import com.evrovio.masterkey.pazpar2.client.exceptions.Pazpar2ErrorException;
import com.evrovio.masterkey.pazpar2.client.exceptions.Pazpar2IOException;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.ServiceException;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.unstable.pazpar2.client.Pazpar2ClientExceptionWrapper;
import com.evrovio.serviceproxy.unstable.pazpar2.client.Pazpar2ClientManager;
import com.evrovio.utils.XmlUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Per-request state for fetching one record (id parameter) through the pazpar2 client cached for
 * the request's session and client window.
 */
public class Pz2RecordSession {

  /**
   * Milliseconds since the epoch of the last request, or 0 until one is made; subclasses also set
   * it.
   */
  protected long time = 0;
  private static Logger logger = Logger.getLogger(Pz2RecordSession.class);
  
  /**
   * Set from the mandatory id parameter and used as the record id in every record request.
   */
  protected String recid = "";
  protected String serviceUrl = "";
  protected String recordQuery = "";
  protected Document baseRecord = null;
  
  /**
   * Turned on by setDumpRecordToConsole; when true, each offset response is serialized to the
   * debug log.
   */
  protected boolean dumpRecord = false;
  
  /**
   * Looked up by HTTP session and client window in the constructor; a subclass may replace it.
   */
  protected Pazpar2Client pazpar2Client = null;
  
  public Pz2RecordSession(ServiceRequest request, Document baseRecord) throws StandardServiceException {
    serviceUrl = request.getRequestURL().toString();
    recid = request.getMandatoryParameter("id");
    // The same query string, relabelled as a record command. For example, "command=ace&id=5"
    // becomes "command=record&id=5".
    recordQuery = request.getQueryString().replace("command=ace", "command=record");
    this.baseRecord = baseRecord;
    pazpar2Client = Pazpar2ClientManager.getCachedProxy(request.getSession(), request.getClientWindowId());
  }
  
  public String getPz2sessionId() {
    return pazpar2Client.getSessionId();
  }
  
  /**
   * Returns the base record given to the constructor; no request is made here.
   */
  public Document getRecord() {
    return baseRecord;
  }

  public String getRecid() {
    return recid;
  }
  

  public void setDumpRecordToConsole(boolean on) {
    this.dumpRecord = on;
  }
  
  /**
   * Passing a null syntax makes the overload below use the request form without a syntax.
   */
  public Document makeOffsetRequest(int offset, int timeout) throws ServiceException {
    return makeOffsetRequest(offset, timeout, null);
  }
  
  public Document makeOffsetRequest(int offset, int timeout, String syntax) throws ServiceException {
    Document recordDoc = null;
    // Marks the time of the last request on this session.
    time = System.currentTimeMillis();
    try {
     // A null, empty or whitespace-only syntax uses the request form that takes no syntax.
     if (syntax == null || syntax.trim().length()==0) {
        recordDoc = pazpar2Client.recordRequest(recid, offset); 
      } else {
        recordDoc = pazpar2Client.recordRequest(recid, offset, syntax);
      } 
    } catch (Pazpar2ErrorException pee) {
      // Pazpar2 error responses are wrapped, while I/O failures become SEARCH_BACKEND_IO_ERROR.
      throw new Pazpar2ClientExceptionWrapper(pee);
    } catch (Pazpar2IOException pio) {
      throw new StandardServiceException(pio.getMessage(), ErrorCode.SEARCH_BACKEND_IO_ERROR);
    }
    // If serializing for the log fails, only the error is logged and the record is still returned.
    if (dumpRecord) {
      try {
        StringWriter writer = new StringWriter();
        XmlUtils.serialize(recordDoc, writer);
        logger.debug("OPAC record: " + writer.toString());
      } catch (TransformerException e) {
        logger.error("Could not serialize OPAC record document for logging: " + e.getMessage());
      }
    }
    return recordDoc;
  }
  /**
   * Logs the name attribute of every location. A location without one is listed as an empty
   * string.
   */
  public void logLocations(String label, Document record) {
    List<String> locationList = new ArrayList<String>();
    Element recordRoot = record.getDocumentElement();
    // Searching from the root element matches location elements at any depth below it.
    NodeList locations = recordRoot.getElementsByTagName("location");
    for (int i=0; i<locations.getLength(); i++) {
      Element loc = (Element) locations.item(i);
      locationList.add(loc.getAttribute("name")); 
    }
    logger.info(label + "Record has " + locations.getLength() + " locations: " + locationList.toString());
    
  }
  public Pazpar2Client getPazpar2Client() {
    return pazpar2Client;
  }
  
}
