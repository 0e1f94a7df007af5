/*
 * Runs a second, ACE search for one record in its own pazpar2 session, cloned from the main client
 * in the constructor, and decides whether its record should replace the one from the original
 * search. A caller sends the search with performAceSearch and polls aceReadyForRecordRequest until
 * there are hits or no active clients. It then calls makeRecordRequest, which caches the response
 * once no clients are active. aceReadyForChainUse then needs that done flag, at least one hit, and
 * one of three preferences: more locations than the base record, an acefilter request parameter,
 * or a target whose aceHitsThreshold is 0.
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
import com.evrovio.utils.XmlUtils;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Pz2AceRecordSession extends Pz2RecordSession {
  private static Logger logger = Logger.getLogger(Pz2AceRecordSession.class);
  
  private boolean isNewClient       = true;
  /**
   * Latch: once a show request finds the search ready, aceReadyForRecordRequest stops sending show
   * requests and keeps returning true.
   */
  private boolean isAceSearchReady  = false;
  private boolean isAceDone         = false;
  /**
   * Null until saveAceRecord runs, normally from makeRecordRequest once no clients are active;
   * getRecord and aceImprovedTheRecord read it.
   */
  private Document aceRecord        = null;
  private boolean filtered = false;
  public Pz2AceRecordSession(ServiceRequest request, Document baseRecord) throws StandardServiceException {
    super(request, baseRecord);
    // True only when acefilter is present and non-empty; an empty value counts as absent.
    filtered = request.getParameter("acefilter") == null || request.getParameter("acefilter").length() <= 0 ? false : true;
    try {
      logger.debug("Cloning the main pazpar2 client for embedded ACE query");
      // Replaces the inherited client with a clone, so every later request in this class goes
      // through the clone's session rather than the main client.
      pazpar2Client = pazpar2Client.cloneMe();
      // Starts the age clock read by getAge; makeRecordRequest resets it.
      time = System.currentTimeMillis();
    } catch (Exception e) {
      logger.error("Error cloning current pazpar2 client for ACE search: " + e.getMessage());
      // Any failure while cloning is reported as an internal service error, so no session object
      // is built without its own client.
      throw new StandardServiceException("Error cloning pazpar2 client for ACE search: " + e.getMessage(), ErrorCode.INTERNAL_SERVICE_ERROR);
    }
  }
  
  
  public Pazpar2Client getAceClient() {
    logger.debug("Returning ACE client with pz2 session id [" + pazpar2Client.getSessionId());
    return pazpar2Client;
  }
  
  /**
   * The timeout argument is not read, and the arguments go to createAceQuery in that method's own
   * order, pattern first.
   */
  public void performAceSearch(int timeout, String ti, String au, String acePattern, String filter) throws ServiceException {
    // With a null or empty title the query is an empty string without the filter part, and it is
    // still sent.
    String aceQuery = createAceQuery(acePattern, ti, au, filter);
    logger.debug("Generated ACE query: " + aceQuery + " to be executed in pz2 session [" + pazpar2Client.getSessionId());
    Document aceQueryResponse = null; 
    
    try {
      aceQueryResponse = pazpar2Client.searchRequest(aceQuery);
    } catch (Pazpar2ErrorException pee) {
      // pazpar2 errors are wrapped and I/O failures become a backend I/O error; every request in
      // this class uses the same mapping.
      throw new Pazpar2ClientExceptionWrapper(pee);
    } catch (Pazpar2IOException pio) {
      throw new StandardServiceException(pio.getMessage(), ErrorCode.SEARCH_BACKEND_IO_ERROR);
    }
    
    try {
      StringWriter writer = new StringWriter();
      XmlUtils.serialize(aceQueryResponse, writer);
      // Logs at most the first 100 characters; a serialization failure only loses this log line,
      // not the search.
      logger.debug("ACE query response: " + writer.toString().substring(0, writer.toString().length() > 100 ? 100 : writer.toString().length()) +" ... ");
    } catch (TransformerException e) {
      logger.error("Could not serialize ace query results document for logging: " + e.getMessage());
    }
  }
  
  /**
   * Executes a pazpar record request. If the result reports that there are no
   * more active clients, the search is over and the record result document
   * is cached.
   *   
   * @return The record response.
   * @throws ServiceException
   * @param timeout Not used.
   */
  public Document makeRecordRequest(int timeout) throws ServiceException {
    logger.debug("Executing record request on ACE search results: " + recordQuery + " session id [" + pazpar2Client.getSessionId() + "]");
    time = System.currentTimeMillis();
    Document aceRecordSoFar = null;
    
    try {
      // recid is inherited from Pz2RecordSession and is requested from the cloned session.
      aceRecordSoFar = pazpar2Client.recordRequest(recid);
    } catch (Pazpar2ErrorException pee) {
      throw new Pazpar2ClientExceptionWrapper(pee);
    } catch (Pazpar2IOException pio) {
      throw new StandardServiceException(pio.getMessage(), ErrorCode.SEARCH_BACKEND_IO_ERROR);
    }
    
    // Each call overwrites isAceDone, so a later response with active clients sets it back to
    // false while the saved record stays.
    isAceDone = aceDone(aceRecordSoFar);
    if (isAceDone) {
      logger.debug("All clients returned for ACE record request.");
      logger.debug("Caching results for next round-trip");
      saveAceRecord(aceRecordSoFar);
    }
    // The response is returned even while clients are still active, so callers get partial records
    // during polling.
    return aceRecordSoFar;
  }
  
  /**
   * Executes a pazpar show request, unless the ACE search was already found ready.
   * The search is ready for a record request when there are hits, or when
   * there are no active clients left.
   * 
   * @return True if the ACE search results are ready for a record request.
   * @throws ServiceException
   */
  public boolean aceReadyForRecordRequest() throws ServiceException {
    if (! isAceSearchReady) { 
      Document showDoc = null;
      try {
        logger.debug("Trying show request on session [" + pazpar2Client.getSessionId() + "]");
        showDoc = pazpar2Client.showRequest();
      } catch (Pazpar2ErrorException pee) {
        throw new Pazpar2ClientExceptionWrapper(pee);
      } catch (Pazpar2IOException pio) {
        throw new StandardServiceException(pio.getMessage(), ErrorCode.SEARCH_BACKEND_IO_ERROR);
      }
      // Both counts come from the first element of each name. Example: total 0 with 2 active
      // clients is not ready; total 3 with 2 active, or total 0 with 0 active, is ready.
      int activeAceClients = Integer.parseInt(showDoc.getElementsByTagName("activeclients").item(0).getTextContent());
      int totalHitsFound = Integer.parseInt(showDoc.getElementsByTagName("total").item(0).getTextContent());
      logger.debug("Show: activeAceClients: " + activeAceClients + " totalHitsFound: " + totalHitsFound);
      if ((totalHitsFound > 0) || (activeAceClients == 0)) {
        logger.debug("ACE search results ready for record request.");
        // dumpRecord is inherited; a failed serialization leaves the writer empty, and an empty
        // line is logged.
        if (this.dumpRecord) {
          StringWriter writer = new StringWriter();
          try {
            XmlUtils.serialize(showDoc, writer);
          } catch (TransformerException te) {
            
          }
          logger.debug(writer.toString());
        }
        isAceSearchReady = true;
      }
    }
    return isAceSearchReady;
  }
  
  public boolean hitsFound() throws ServiceException {
    // Unlike aceReadyForRecordRequest, this sends a new show request on every call and caches
    // nothing.
    logger.debug("Checking hits in pz2 session [" + pazpar2Client.getSessionId() + "]");
    Document showDoc;
    try {
      showDoc= pazpar2Client.showRequest();
    } catch (Pazpar2ErrorException pee) {
      throw new Pazpar2ClientExceptionWrapper(pee);
    } catch (Pazpar2IOException pio) {
      throw new StandardServiceException(pio.getMessage(), ErrorCode.SEARCH_BACKEND_IO_ERROR);
    }
    int totalHitsFound = Integer.parseInt(showDoc.getElementsByTagName("total").item(0).getTextContent());
    return (totalHitsFound > 0);
  }
  
  
  /**
   * If the record request response has no more active clients, ACE is done
   * Otherwise not. A response without an "activeclients" element is not done.
   *  
   * @param aceRecordResponse The response of the pazpar2 record request 
   * @return True if there are no active clients left. False if not.
   * @throws StandardServiceException 
   *  
   */
  private boolean aceDone(Document aceRecordResponse) 
  throws StandardServiceException {
    Node activeClients = aceRecordResponse.getElementsByTagName("activeclients").item(0);
    // A response without the element is treated as not done, so nothing is cached from it.
    if (activeClients == null) {
      logger.debug("Response to ACE request has no element 'activeclients' yet");
      return false;
    }
    int activeAceTargets = Integer.parseInt(activeClients.getTextContent()); 
    logger.debug("Record request on ACE results has " + activeAceTargets + " active clients");
    if (activeAceTargets == 0 ) {
      return true;
    } else {
      return false;
    }
  }

  
  /**
   * Sets the flag without touching the cached record, while aceReadyForChainUse relies on a record
   * having been saved as well.
   */
  public void aceDone(boolean done) {
    this.isAceDone = done;
  }
  
  public boolean aceReadyForChainUse() throws ServiceException {
    // Short-circuit order: when ACE is not done no show request is made, and hitsFound goes to pz2
    // before aceRecordPrefered reads the cached record.
    return (isAceDone() && hitsFound() && aceRecordPrefered());
  }
  
  public static String createAceQuery(String pattern, String ti, String au, String filter) 
  throws StandardServiceException {
    try {
      // A missing title ends with an empty query; a missing author only drops the optional author
      // segment.
      ti = ti == null ? "" : ti;
      if (ti.isEmpty()) {
        return "";
      }
      au = au == null ? "" : au;
      if (au.isEmpty()) {
        // The optional segment is written ?{author[...]}: without an author it is removed, and
        // with one it is replaced by its bracketed content. The greedy .* runs to the last ]} in
        // the pattern, so with two segments the whole stretch between them is treated as one.
        pattern = pattern.replaceAll("\\?\\{author\\[.*\\]\\}", "");
      } else {
        pattern = pattern.replaceAll("\\?\\{author\\[(.*)\\]\\}", "$1");
      }
      // quoteReplacement keeps the backslashes added by escapeTerm, and any $ in the terms,
      // literal. Example: pattern ti=${title}?{author[ and au=${author}]}, title a?b and no author
      // give ti=a\?b.
      String aceQuery = pattern.replaceAll("\\$\\{title\\}", Matcher.quoteReplacement(escapeTerm(ti)))
          .replaceAll("\\$\\{author\\}", Matcher.quoteReplacement(escapeTerm(au)));
      logger.info("AcePlugin: ACE query (unencoded) " + aceQuery + "&filter=" + filter);
      // The whole query is URL-encoded before the filter is appended, so its own = and & stay
      // encoded while &filter= remains a separate parameter; the example becomes
      // ti%3Da%5C%3Fb&filter= plus the encoded filter.
      aceQuery = URLEncoder.encode(aceQuery, "UTF-8");
      aceQuery += "&filter=" + URLEncoder.encode(filter, "UTF-8");
      return aceQuery;
    } catch (UnsupportedEncodingException e) {
      logger.error("ACE plugin: Unsupported encoding when creating ACE query: " + e.getMessage());
      throw new StandardServiceException("ACE plugin: Unsupported encoding when creating ACE query: " + e.getMessage(), ErrorCode.PLUGIN_ERROR);
    }
  }
  
  
  
  
  
  /**
   * Puts a backslash before each backslash, #, ? and double quote and copies every other
   * character, so say "hi" becomes say \"hi\".
   */
  private static String escapeTerm(String s) {
    StringBuilder sb = new StringBuilder(s.length()); 
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' || c == '#'  || c == '?' || c == '"') {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }
  
  public boolean isFiltered() {
    return filtered;
  }
  public long getAge() {
    // Milliseconds since the constructor or the latest makeRecordRequest.
    return System.currentTimeMillis() - time;
  }
  
  public boolean isNewClient() {
    return isNewClient;
  }
  
  public void setNewClient(boolean isNewClient) {
    this.isNewClient = isNewClient;
  }
  
  public boolean isAceDone() {
    return isAceDone;
  }
  
  public void saveAceRecord(Document doc) {
    aceRecord = doc;
  }
  
  @Override
  public Document getRecord() {
    return aceRecord;
  }
  
  public boolean aceRecordPrefered() {
    // Any one condition is enough; aceImprovedTheRecord always runs first and logs its comparison,
    // and zeroHitsThresholdFound runs only when the other two are false.
    return aceImprovedTheRecord() || isFiltered() || zeroHitsThresholdFound();
  }
  
  
  /**
   * Compares the original Pz2 record and the one gathered by ACE, and reports
   * in the log what the differences are.
   * Only the location data is looked at, not the rest of the metadata. 
   *  
   * 
   * @return True if the ACE found more locations.
   */
  public boolean aceImprovedTheRecord() {
    // Starts true and is cleared for equal or fewer locations, so only a strictly larger count is
    // an improvement. Example: base 2 and ACE 3 give true; 3 and 3 give false.
    boolean improved = true;
    String recid = baseRecord.getElementsByTagName("recid").item(0).getTextContent();
    int originalRecordLength = baseRecord.getElementsByTagName("location").getLength();
    // Expects recid and activeclients in the base record and a saved ACE record; without them
    // these lookups throw.
    String originalRecordClients = baseRecord.getElementsByTagName("activeclients").item(0).getTextContent();
    
    int aceRecordLength = aceRecord.getElementsByTagName("location").getLength();    
   
    if (originalRecordLength == aceRecordLength) {
      logger.debug("ACE stat: ACE found same number of locations (" + aceRecordLength + ") for the record ID as did the original search");
      logger.debug("ACE stat    [" + recid + "]");
      improved = false;
    } else if (originalRecordLength > aceRecordLength) {
      logger.debug("ACE stat: ACE found fewer locations for the record ID than did the original search");
      logger.debug("ACE stat    [" + recid + "]");
      improved = false;
    } else if (originalRecordLength < aceRecordLength) {
      logger.debug("ACE stat: ACE found more locations for the record ID than did the original search");
      logger.debug("ACE stat    [" + recid + "]");
    }
    
    // The active-client note is added only when the base record's count is not "0".
    logger.debug("ACE stat    Original record had " + originalRecordLength + " location(s)" + (originalRecordClients.equals("0") ? "" : " (but also " + originalRecordClients +" active client(s))") + ". ACE found " + aceRecordLength + " location(s).");
    
    logLocations("Original record: ", baseRecord);
    logLocations("ACE record: ", aceRecord);
    
    return improved;
  }
  /**
   * Walks the base record's locations, reads each target's aceHitsThreshold by the location's id
   * attribute, and returns true at the first value of 0.
   */
  private boolean zeroHitsThresholdFound() {
    NodeList locations = baseRecord.getElementsByTagName("location");
    if (locations != null) {
      for (int i=0; i<locations.getLength(); i++) {
        Element location = (Element) locations.item(i);
        String targetId = location.getAttribute("id");
        String aceHitsThresholdTargetSetting = pazpar2Client.getSettings().getSetting(targetId, "aceHitsThreshold");
        int aceHitsThreshold;
        try {
          aceHitsThreshold = Integer.parseInt(aceHitsThresholdTargetSetting);
          if (aceHitsThreshold == 0) {
            logger.info("Found a target with ACE-always-on [" + targetId + "] in pz2 session [" + pazpar2Client.getSessionId() + "]");
            return true;
          }
        } catch (NumberFormatException nfe) {
          logger.error("Could not parse aceHitsThreshold for target with ID [" + targetId + "], was " + aceHitsThresholdTargetSetting);
        } catch (NullPointerException npe) {
          logger.debug("No aceHitsThreshold found for target with ID [" + targetId + "]");
        }
      }
    }
    return false;
  }
}
