package com.evrovio.serviceproxy.plugins;

import com.evrovio.masterkey.pazpar2.client.ClientCommand;
import com.evrovio.masterkey.pazpar2.client.Pazpar2Client;
import com.evrovio.masterkey.pazpar2.client.exceptions.Pazpar2ErrorException;
import com.evrovio.masterkey.pazpar2.client.exceptions.Pazpar2IOException;
import com.evrovio.serviceproxy.AbstractPlugin;
import com.evrovio.serviceproxy.ChainControl;
import com.evrovio.serviceproxy.PluginCacheMgr;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.ServiceResponse;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.ServiceException;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.plugins.ace.AceByRecord;
import com.evrovio.serviceproxy.plugins.ace.AceClear;
import com.evrovio.serviceproxy.plugins.ace.AceStandAlone;
import com.evrovio.serviceproxy.plugins.ace.PluginConfiguration;
import com.evrovio.serviceproxy.plugins.ace.Pz2AceRecordSession;
import com.evrovio.serviceproxy.plugins.ace.StrategyContext;
import com.evrovio.serviceproxy.plugins.statistics.TargetLogger;
import com.evrovio.serviceproxy.unstable.pazpar2.client.Pazpar2ClientExceptionWrapper;
import com.evrovio.serviceproxy.unstable.pazpar2.client.Pazpar2ClientManager;
import com.evrovio.utils.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * ACE (automatic catalogue enrichment): a record request may run a second search for the record's
 * title and author on a clone of the pazpar2 session, whose record (with more locations) then
 * replaces the plain one. The strategy is chosen per request: command=ace runs ACE stand-alone; an
 * offset or checksum request is answered from the ACE session when one is cached for the record,
 * else from the main session (clearing the cached ACE session of another record); any other record
 * request runs ACE when an acefilter is given or a location's target found more hits than its
 * threshold (target setting aceHitsThreshold, else PER_TARGET_HITS_THRESHOLD), and otherwise clears
 * the cached ACE session.
 */
public class AcePlugin extends AbstractPlugin {
  private static final String ACE_CLIENT_KEY = "PZ2_ACE_CLIENT";
  private static Logger logger = Logger.getLogger(AcePlugin.class);

  /** Read from the settings on the first request, since the host configures the plugin after construction. */
  public PluginConfiguration cfg = null;

  @Override
  public void serve(ServiceRequest request, ServiceResponse response, ChainControl chain) throws ServiceException, IOException {
    if (cfg == null) {
      cfg = new PluginConfiguration(this);
    }
    StrategyContext ctx;
    if ("ace".equals(request.getParameter("command"))) {
      ctx = new StrategyContext(this, new AceStandAlone(), request, response);
    } else if (RecordRelayPlugin.isOffsetRequest(request)) {
      // answered here, after the basket in the chain, which puts the main session's record in its place
      if (getCachedAceClient(this, request) != null) {
        ctx = new StrategyContext(this, new AceByRecord(), request, response);
      } else {
        ctx = new StrategyContext(this, new AceClear(), request, response);
      }
    } else if (aceWarranted(request, response.getResponseDocument())) {
      ctx = new StrategyContext(this, new AceByRecord(), request, response);
    } else {
      ctx = new StrategyContext(this, new AceClear(), request, response);
    }
    ctx.executeAce();
    chain.follow(request, response);
  }

  /** The cached ACE session when it was made for the requested record, else null. */
  private static Pz2AceRecordSession getCachedAceClient(AbstractPlugin plugin, ServiceRequest request) {
    Pz2AceRecordSession aceClient = (Pz2AceRecordSession) PluginCacheMgr.pull(ACE_CLIENT_KEY, plugin, request);
    if (aceClient != null && aceClient.getRecid().equals(request.getParameter("id"))) {
      return aceClient;
    }
    return null;
  }

  /** The client for one location's record: that of the ACE session cached for the requested record, else the given one. */
  public static Pazpar2Client getRecordClient(AbstractPlugin plugin, ServiceRequest request, Pazpar2Client client) {
    Pz2AceRecordSession aceClient = getCachedAceClient(plugin, request);
    return aceClient != null ? aceClient.getAceClient() : client;
  }

  private boolean aceWarranted(ServiceRequest request, Document recordDoc) throws StandardServiceException {
    String filter = request.getParameter("acefilter");
    if (filter != null && filter.length() > 0) {
      logger.debug("ACE filter given: " + filter);
      return true;
    }
    Pazpar2Client client = Pazpar2ClientManager.getCachedProxy(request.getSession(), request.getClientWindowId());
    cfg.byTarget = TargetLogger.getBytarget(client);
    if (cfg.byTarget == null) {
      logger.warn("No bytarget result, cannot tell whether ACE is warranted");
      return false;
    }
    if (cfg.dumpByTargetDoc) {
      logger.info("Bytarget: " + getXmlString(cfg.byTarget));
    }
    NodeList locations = recordDoc.getElementsByTagName("location");
    for (int i = 0; i < locations.getLength(); i++) {
      String targetId = ((Element) locations.item(i)).getAttribute("id");
      int threshold = cfg.perTargetHitsThreshold;
      String targetThreshold = client.getSettings().getSetting(targetId, "aceHitsThreshold");
      if (targetThreshold != null) {
        try {
          threshold = Integer.parseInt(targetThreshold);
        } catch (NumberFormatException nfe) {
          logger.error("Could not parse aceHitsThreshold for target [" + targetId + "], was " + targetThreshold);
        }
      }
      NodeList hits = getNodeList(cfg.byTarget, "/bytarget/target[id='" + targetId + "']/hits");
      if (hits.getLength() > 0 && Integer.parseInt(hits.item(0).getTextContent().trim()) > threshold) {
        logger.info("Target [" + targetId + "] found " + hits.item(0).getTextContent() + " hits, more than " + threshold + ". Doing ACE.");
        return true;
      }
    }
    return false;
  }

  /**
   * The cached ACE session when it is for the requested record and younger than lifeTimeMsecs,
   * marked not new. Otherwise a new one on recordDoc (fetched from the main session when null) that
   * has run its ACE search and waited waitMsecs; it is cached as PZ2_ACE_CLIENT.
   */
  public Pz2AceRecordSession getClientWithAceRecords(ServiceRequest request, Document recordDoc, int waitMsecs, int lifeTimeMsecs)
      throws ServiceException {
    String recid = request.getMandatoryParameter("id");
    Pz2AceRecordSession aceClient = getCachedAceClient(this, request);
    if (aceClient != null && aceClient.getAge() < lifeTimeMsecs) {
      logger.debug("Re-using ACE client with pz2 session [" + aceClient.getPz2sessionId() + "]");
      aceClient.setNewClient(false);
      return aceClient;
    }
    if (recordDoc == null) {
      try {
        recordDoc = Pazpar2ClientManager.getCachedProxy(request.getSession(), request.getClientWindowId()).recordRequest(recid);
      } catch (Pazpar2ErrorException pee) {
        throw new Pazpar2ClientExceptionWrapper(pee);
      } catch (Pazpar2IOException pio) {
        throw new StandardServiceException(pio.getMessage(), ErrorCode.SEARCH_BACKEND_IO_ERROR);
      }
    }
    aceClient = new Pz2AceRecordSession(request, recordDoc);
    aceClient.setDumpRecordToConsole(cfg.dumpDocs);
    String filter = request.getParameter("acefilter");
    aceClient.performAceSearch(cfg.aceSearchTimeOut, getFirstText(recordDoc, "md-title"), getFirstText(recordDoc, "md-author"),
        cfg.aceQueryPattern, filter == null ? "" : filter);
    try {
      Thread.sleep(waitMsecs);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    PluginCacheMgr.push(ACE_CLIENT_KEY, aceClient, this, request);
    return aceClient;
  }

  private static String getFirstText(Document doc, String tagName) {
    NodeList nodes = doc.getElementsByTagName(tagName);
    return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
  }

  /**
   * Answers the request for one location's record (offset or checksum, and syntax) from the ACE
   * session cached for the record, else from the main session, as the response document.
   */
  public void doRecordOffsetRequest(StrategyContext ctx) throws StandardServiceException, Pazpar2ErrorException, IOException {
    ServiceRequest request = ctx.getRequest();
    Pazpar2Client client = getRecordClient(this, request, Pazpar2ClientManager.getCachedProxy(request.getSession(), request.getClientWindowId()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    client.executeCommand(new ClientCommand("record", request.getQueryString()), out);
    try {
      ctx.setResponseDocument(XmlUtils.parse(new ByteArrayInputStream(out.toByteArray())));
    } catch (SAXException e) {
      throw new IOException(e);
    }
  }

  /** Adds the message to the record document as an aceerror element, when there is a document. */
  public void setErrorInfoOnRecord(Document doc, String message) {
    if (doc != null) {
      Element error = doc.createElement("aceerror");
      error.setTextContent(message);
      doc.getDocumentElement().appendChild(error);
    }
  }
}
