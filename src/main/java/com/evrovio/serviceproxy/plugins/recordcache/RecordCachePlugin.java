package com.evrovio.serviceproxy.plugins.recordcache;

import com.evrovio.masterkey.pazpar2.client.Pazpar2Client;
import com.evrovio.serviceproxy.AbstractPlugin;
import com.evrovio.serviceproxy.ChainControl;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.ServiceResponse;
import com.evrovio.serviceproxy.exception.ServiceException;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.plugins.utils.Pz2Record;
import com.evrovio.serviceproxy.unstable.pazpar2.client.Pazpar2ClientManager;
import com.evrovio.utils.XmlUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A service proxy plugin that builds a cache of selected Pazpar2 records.
 * 
 * Can operate in two modes: 1) command modes 2) background (normal) mode. <br>
 * <br>
 * Used as a command plugin, this plugin provides the following
 * parameters/options: <br>
 * <ul>
 * <li><code>command</code> <br>
 * the command to perform on records: <ul> 
 *   <li><code>record</code>, for manipulating records that have been <em>read</em>, via
 *     Pazpar2's ?command=record, by the client</li>
 *   <li><code>show</code>, for tagging <em>record listings</em>, via Pazpar2's ?command=show,
 *    for records that are already in the "record cache"</li>
 *  </ul>
 * 
 * The following parameters/options are used only when the command is neither <code>record</code> nor <code>show</code>:
 * <li><code>action</code> <br>
 * the action to perform on the record basket: <ul> 
 *   <li><code>create</code>, to store a record in the "record-basket" (requires a source</li>
 *   <li><code>read</code>, to retrieve the full data for a record in the "record-basket" in a land record</li>
 *   <li><code>delete</code>, deletes a record by it's record ID, or all records from the "record-basket"</li>
 *   <li><code>list</code>, returns all records in the "record-basket" in lite record format</li>
 *  </ul>
 *  <li><code>source</code> <br>
 *    the source to use for action = "create": <ul>
 *    <li><code>record</code>, to get the record that the client has just requested (from the PP2 record command</li>
 *    <li><code>show</code>, to get a record based on a recid that the client has just searched for (from the PP2 show command)</li>
 *    </ul>
 *  </li>
 *  <li><code>id</code> <br>
 *    the record ID to use for actions <code>create</code> and <code>delete</code></li>
 * </ul>
 * 
 * The following parameters are defined as part of the plugin's configuration in config.xml:
 * <ul>
 *   <li><code>MAX_BASKET_SIZE</code><br> 
 *   Pretty much what it says on the tin.<br>
 *   The default is to cache up to 50 records pr. session in the record cache
 *   </li>
 *   <li><code>MAX_VIEWED_SIZE</code><br>
 *    The max number of records that browser session keeps in memory from records that have been read in full (command = record).<br>
 *    The default is to cache up to 10 records pr. session in the record cache</li>
 * </ul>
 */
public class RecordCachePlugin extends AbstractPlugin {

  public static final String PARAM_COMMAND = "command";
  
  public static final String PARAM_ACTION = "action";
  public static final String PARAM_SOURCE = "source";
  public static final String PARAM_RECID = "id";
  public static final String PARAM_SECTION = "section";

  public static final String ACTION_CREATE = "create";
  public static final String ACTION_READ = "read";
  public static final String ACTION_LIST = "list";
  public static final String ACTION_DELETE = "delete";
  
  public static final String SOURCE_SHOW = "show";
  public static final String SOURCE_RECORD = "record";
  
  public static final String SECTION_BASKET = "basket";
  public static final String SECTION_VIEWED = "viewed";
  public static final String SECTION_ALL = "all";
  
  private static final List<String> validActions = 
    Arrays.asList(ACTION_CREATE, ACTION_READ, ACTION_LIST, ACTION_DELETE);
  private static final List<String> validSources = 
    Arrays.asList(SOURCE_SHOW, SOURCE_RECORD);
  private static final List<String> validSections = 
    Arrays.asList(SECTION_BASKET, SECTION_VIEWED, SECTION_ALL);
  
  /**
   * Set by setRequestParameters on each request. Only the fields the current command needs are
   * assigned; the others keep the values from an earlier request on this instance.
   */
  private String command = "";
  
  private String action = "";
  private String source = "";
  private String recid = "";
  private String section = "";
  // Config parameters
  private int basket_size = 0;
  private int viewed_size = 0;

  private RecordCacheDao recordCacheDao = null;
  
  private static Logger logger = Logger.getLogger(RecordCachePlugin.class);


  /**
   * The 'record' and 'show' commands tag Pazpar2 results in the response for records in the
   * basket. Any other command runs a basket action. The chain is followed afterwards unless an
   * exception is thrown.
   */
  public void serve(ServiceRequest request, ServiceResponse response, ChainControl chain) throws ServiceException, IOException {    
    
    // Setup
    setRequestParameters(request);
    // Read on every request, but the sizes only take effect when a session has no cache yet. A
    // changed configuration therefore affects new sessions only.
    setConfigParameters();
    // The cache lives on the HTTP session, so each session has its own viewed and basket sections.
    recordCacheDao = (RecordCacheDao) request.getRequest().getSession().getAttribute(RecordCacheDao.RECORD_CACHE_KEY);
    if (recordCacheDao == null) {  // No cache on the session, let's create one
      // Argument order is viewed size first, then basket size, matching the RecordCacheDao
      // constructor.
      recordCacheDao = new RecordCacheDao(viewed_size, basket_size);
      request.getRequest().getSession().setAttribute(RecordCacheDao.RECORD_CACHE_KEY, recordCacheDao);
    }
    
    // command is compared with the SOURCE_* constants, whose values equal the Pazpar2 command
    // names 'record' and 'show'.
    if (command.equals(SOURCE_RECORD)) {
      if (response.isDocumentMode()) {
        Document responseDocument = response.getResponseDocument();
        logger.debug("Record command: Caching record response");
        // Every record read in full goes into the viewed section, whether or not the basket has
        // entries.
        doCreate(responseDocument, SECTION_VIEWED);
        logger.debug("Setting caching (basket) status on record document");
        // Tagging only matters when the basket has entries. An empty basket skips the client
        // lookup.
        if (!recordCacheDao.list(SECTION_BASKET).isEmpty()) {
          logger.debug("Found cached records. Setting status on current record.");
          Pazpar2Client client = Pazpar2ClientManager.getCachedProxy(request.getSession(), request.getClientWindowId());
          if (client != null) {
            // The client's latest 'record' result is tagged and replaces the response document.
            // Without a cached client, the response is left as it was.
            Document doc = modifyRecordResult(client.getResults("record"), recordCacheDao);
            if (doc != null) {
              response.setResponseDocument(doc);
            }
          }
        } else {
          logger.debug("Record cache is empty. Not updating caching status on show results.");
        }
      } else {
        logger.info("Record response not in document mode - skipping record cache plugin");
      }
      
    }
    else if (command.equals(SOURCE_SHOW)) {
      logger.debug("Show command: Setting caching status on hits.");
      if (!recordCacheDao.list(SECTION_BASKET).isEmpty()) {
        logger.debug("Found cached records. Checking show results.");
        Pazpar2Client client = Pazpar2ClientManager.getCachedProxy(request.getSession(), request.getClientWindowId());
        if (client != null) {
          Document doc = modifyShowResults(client.getResults("show"), recordCacheDao);
          if (doc != null) {
            response.setResponseDocument(doc);
          }
        }
      } else {
        logger.debug("Record cache is empty. Not updating caching status on show results.");
      }
    
    }
    else {
      
      // Status elements for create and delete are appended to this existing response document.
      Document responseDocument = response.getResponseDocument();
      
      if (action.equals(ACTION_LIST)) {
        doList(request.getRequest(), response);
      } else if (action.equals(ACTION_CREATE)) {
        if (source.equals(SOURCE_RECORD)) {
          // Source 'record' stores the record the client last fetched with the Pazpar2 record
          // command.
          Document record = getLatestResult(request, "record");
          if (record != null) {
            doCreate(record, SECTION_BASKET);
            setStatus(responseDocument, "create", "OK", "Record added to basket");
          } else {
            logger.error("No record found on the HTTP session");
            setStatus(responseDocument, "create", "ERROR", "Could not find a record on the HTTP session");
          }
        }
        else if (source.equals(SOURCE_SHOW)) {
          // Source 'show' needs an earlier show result on the session before the hit is looked up
          // by id.
          Document show = getLatestResult(request, "show");
          if (show != null) {
            Document record = getHit(request, recid);
            if (record != null) {
              doCreate(record, SECTION_BASKET);
              setStatus(responseDocument, "create", "OK", "Added record from search results to basket");
            } else {
              logger.error("Could not find record by the ID [" + recid + "]");
              setStatus(responseDocument, "create", "ERROR", "Could not find record by the ID [" + recid + "] on the search results");
            }
          } else {
            logger.error("No show results found on session");
            setStatus(responseDocument, "create", "ERROR", "Could not find search results on the HTTP session");
          }
        }
      } else if (action.equals(ACTION_READ)) {
        doRead(recid, response);
      } else if (action.equals(ACTION_DELETE)) {
        // A null recid means no id parameter was sent, and both sections are cleared. With an id,
        // the record is removed from both the basket and viewed sections.
        if (recid != null) {
          doDelete(recid);
          setStatus(responseDocument, "delete", "OK", "Removed record with record ID [" + recid + "] (if any) from basket");
        } else {
          doDelete();
          setStatus(responseDocument, "delete", "OK", "Removed all records from basket");
        }
      }
    }
 
    // Runs after every branch, including failures reported only as status elements.
    chain.follow(request, response);
  }

  /**
   * Fetches request parameters from the service request and checks them for validity 
   * 
   * @param req the request sent to the RecordCachePlugin composite service
   * @throws StandardServiceException
   */
  private void setRequestParameters(ServiceRequest req) throws StandardServiceException {
    // get command, action and source from request
    command = req.getMandatoryParameter(PARAM_COMMAND);
    // The record and show commands read no further parameters.
    if (!command.equals(SOURCE_SHOW) && !command.equals(SOURCE_RECORD)) {
      action = req.getMandatoryParameter(PARAM_ACTION, validActions);
      if (action.equals(ACTION_CREATE)) {
        source = req.getMandatoryParameter(PARAM_SOURCE, validSources);
        if (source.equals(SOURCE_SHOW)) {
          recid = req.getMandatoryParameter(PARAM_RECID);
        }
      } else if (action.equals(ACTION_READ)) {
        recid = req.getParameter(PARAM_RECID);
      } else if (action.equals(ACTION_DELETE)) {
        // An absent id gives null, which serve treats as delete-all.
        recid = req.getParameter(PARAM_RECID); // OK to be absent (this will delete all cached records) 
      } else if (action.equals(ACTION_LIST)) {
        // section is optional for list and defaults to the basket.
        section = req.getParameter(PARAM_SECTION, validSections);
        if (section == null) {
          section = SECTION_BASKET;
        }
      }
    }
  }
  /**
   * Fetches configuration parameters from the composite web service configuration
   * 
   * @throws StandardServiceException
   */
  private void setConfigParameters() throws StandardServiceException {
    // Defaults are 50 basket and 10 viewed records per session. A non-numeric value throws
    // NumberFormatException.
    basket_size = Integer.parseInt(getConfig().get("MAX_BASKET_SIZE", "50"));
    viewed_size = Integer.parseInt(getConfig().get("MAX_VIEWED_SIZE", "10"));
  }

  /**
   * Builds a single land document that in-/ externalizes a cached (if any) record.
   * 
   * @param id the ID of the record
   * @param response a response instance that the land record must be written to
   * @throws DOMException
   * @throws IOException
   * @throws StandardServiceException
   */
  protected void doRead(String id, ServiceResponse response) throws DOMException, IOException, StandardServiceException {
    // Only the basket is searched. An unknown id still produces an empty records element.
    CachedRecord record = recordCacheDao.read(id, SECTION_BASKET);
    Document respDoc = response.getResponseDocument();
    Element respRoot = respDoc.getDocumentElement();
    Element recsEl = respDoc.createElement("records");
    respRoot.appendChild(recsEl);
    if (record != null) {
      Pz2Record pz2record = record.getPz2Record();
      // importNode deep-copies the cached record into the response document, so the cached DOM is
      // neither moved nor altered.
      Node imported = respDoc.importNode(pz2record.getDocument().getDocumentElement(), true);
      recsEl.appendChild(imported);
    }
  }
  
  /**
   * Stores a Pazpar2 record document in the given section of the record cache.
   * 
   * @param doc a Pazpar2 record document
   * @param cacheSection the section of the cache to store the record in
   * @throws DOMException 
   * @throws StandardServiceException
   */
  protected void doCreate(Document doc, String cacheSection) throws DOMException, StandardServiceException {
  
    recordCacheDao.create(doc, cacheSection);
   
  }
  
  /**
   * Removes a record from the cache using it's identifier.
   * 
   * @param id the record's identifier
   * @throws StandardServiceException
   */
  protected void doDelete(String id) throws StandardServiceException {
    recordCacheDao.delete(id);
  }
  
  /**
   * Removes all records from the cache.
   * 
   * @throws StandardServiceException
   */
  protected void doDelete() throws StandardServiceException {
    recordCacheDao.delete();
  }
  
  /**
   * Lists the records currently stored in the record cache.
   * 
   * @param req the HTTP request sent to the composite service
   * @param res the ServiceResponse to use for the output of the listing operation
   * @throws StandardServiceException
   */
  protected void doList(HttpServletRequest req, ServiceResponse res) 
  throws StandardServiceException {
    
    // Logs the number of distinct IDs across both sections, not only the listed section.
    logger.debug("Listing cached records: [" + recordCacheDao.list().keySet().size() + "]");
    
    Document respDoc = res.getResponseDocument();
    Element respRoot = respDoc.getDocumentElement();
    Element recsEl = respDoc.createElement("records");
    
    respRoot.appendChild(recsEl);
    
    Map<String, CachedRecord> records = null; 
    
    // section was set for this list request. 'all' yields a merged copy whose iteration order is
    // unspecified; the basket and viewed sections iterate in insertion order.
    records = recordCacheDao.list(section);
    
    for (String key : records.keySet()) {
      Pz2Record pz2record = records.get(key).getPz2Record();
      Node imported = respDoc.importNode(pz2record.getDocument().getDocumentElement(), true);
      recsEl.appendChild(imported);
    }
    
  }
  /**
   * Retreives the last command response of the given command for a HTTP session
   * 
   * @param request the request from the client
   * @param command a Pazpar2 command like show, search, record, etc
   * @return the last PP2 response document of the given command for the given session. null, if no response is found
   * @throws StandardServiceException
   */
  private Document getLatestResult(ServiceRequest request, final String command) throws StandardServiceException {
    Pazpar2Client client = Pazpar2ClientManager.getCachedProxy(request.getSession(), request.getClientWindowId());
    return client == null ? null : client.getResults(command);
  }
  
  /**
   * Gets a Pazpar2 record document based on a record ID from the PP2 show command
   * with the hit display format.
   * 
   * @param request the request from the client
   * @param recid the ID of the record
   * @return a Pazpar2 record document as a DOM Document instance 
   * @throws StandardServiceException
   */
  private Document getHit(ServiceRequest request, String recid) throws StandardServiceException {
    Pazpar2Client client = Pazpar2ClientManager.getCachedProxy(request.getSession(), request.getClientWindowId());
    return client.getHit(recid);
  }
  
  /**
   * Adds (if necessary) a <sp-cache>yes<sp-cache> element to the PP2 record document 
   * for records that are currently in the record basket.
   * 
   * @param record a PP2 record document
   * @param cache the current record cache
   * @return the updated record document
   */
  public Document modifyRecordResult(Document record, RecordCacheDao cache) {
    String expr_recid = "recid";
    try {
      // Only the first recid child of the root is checked. A record without one is returned
      // unchanged.
      NodeList recids = XmlUtils.getNodeList(record.getDocumentElement(), expr_recid);
      if (recids.getLength() > 0) {
        Node recid = recids.item(0);
        if (cache.contains(recid.getTextContent(), SECTION_BASKET)) {
          // Mutates the passed document in place, so the return value is the same object.
          XmlUtils.appendTextNode(record.getDocumentElement(), "sp-cache", "yes");
        }
      }
    } catch (XPathExpressionException e) {
      logger.error("Invalid XPath expression: " + expr_recid);
    }
    return record;
  }
  /**
   * Adds (if necessary) a <sp-cache>yes<sp-cache> element to the PP2 show data document 
   * for records that are currently in the record basket.
   * 
   * @param doc a PP2 show data document
   * @param cache the current record cache
   * @return the updated show document
   */
  private Document modifyShowResults(Document doc, RecordCacheDao cache) {
    
    NodeList hits = null;
    String expr_hits = "//hit";
    
    try {
      // On an XPath error hits stays null, and the document is returned untagged.
      hits = XmlUtils.getNodeList(doc.getDocumentElement(), expr_hits);
    } catch (XPathExpressionException e) {
      logger.error("Invalid XPath expression: " + expr_hits);
    }
    
    if (hits != null) {

      Node hit = null;
      int hitcount = hits.getLength(); 
      
      // Loop through each of the hits and compare its recid with those in the cache
      for (int i = 0; i < hitcount; i++) {
        hit = hits.item(i);
        Node recid = null;
        try {
          // Evaluated relative to each hit, so only that hit's own recid child counts.
          NodeList recids = XmlUtils.getNodeList(hit, "recid");
          if (recids.getLength() > 0) {
            recid = recids.item(0);
            if (cache.contains(recid.getTextContent(), SECTION_BASKET)) { // TO DO extend to other sections
              // Only basket membership marks a hit. The marker goes inside the hit element,
              // changing the passed document in place.
              XmlUtils.appendTextNode(hit, "sp-cache", "yes");
            }
          }
        } catch (XPathExpressionException e) {
          logger.error("Invalid XPath expression: recid");
        }
      }
    } else {
      logger.error("Internal System Error: No results found in show results for expression '" + expr_hits + "'");
    }
    
    return doc;
  
}
  
  /**
   * Appends action, status and message as siblings at the end of the root, in that order. Each
   * call adds another triple.
   */
  public static void setStatus(Document responseDocument, String action, String status, String message) {
    Element actionElement = responseDocument.createElement("action");
    actionElement.setTextContent(action);
    Element statusElement = responseDocument.createElement("status");
    statusElement.setTextContent(status);
    Element messageElement = responseDocument.createElement("message");
    messageElement.setTextContent(message);
    Element responseElement = responseDocument.getDocumentElement();
    responseElement.appendChild(actionElement);
    responseElement.appendChild(statusElement);
    responseElement.appendChild(messageElement);
  }

}
