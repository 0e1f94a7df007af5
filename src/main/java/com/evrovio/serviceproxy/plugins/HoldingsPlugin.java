/*
 * Adds holdings data (call number, local location and availability) to each location element of a
 * record document, then passes the request down the plugin chain. serve reloads its configuration
 * on every call and skips record requests that carry an offset or checksum. Otherwise it takes the
 * record either from a finished ACE client left in the plugin cache or from a new Pz2RecordSession
 * built on the response document. setHoldings fills every location that has no holdings yet,
 * either from inline metadata or by fetching an OPAC record at that location's offset, and
 * setLocalAvailability derives availability text per holding. The enriched document is pushed to
 * the plugin cache as ACE_RESPONSE, and chain.follow runs unless an exception is thrown first.
 */
package com.evrovio.serviceproxy.plugins;

import com.evrovio.masterkey.config.MissingMandatoryParameterException;
import com.evrovio.masterkey.pazpar2.client.Pazpar2Settings;
import com.evrovio.serviceproxy.AbstractPlugin;
import com.evrovio.serviceproxy.ChainControl;
import com.evrovio.serviceproxy.PluginCacheMgr;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.ServiceResponse;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.ServiceException;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.plugins.ace.Pz2AceRecordSession;
import com.evrovio.serviceproxy.plugins.ace.Pz2RecordSession;
import com.evrovio.serviceproxy.unstable.pazpar2.client.Pazpar2ClientManager;
import com.evrovio.utils.XmlUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HoldingsPlugin extends AbstractPlugin {
  /**
   * Marker text compared against metadata values to detect an empty field: inline call numbers and
   * locations holding it become "-", and an md-available holding it triggers the publicnote
   * fallback.
   */
  private static final String PAZPAR2_NULL_VALUE = "PAZPAR2_NULL_VALUE";
  /**
   * Per-target setting read by target id; "NONE" or an absent setting means inline holdings,
   * "OPAC" means a secondary offset request, and any other value yields a NoHoldings placeholder.
   */
  private static final String SECONDARY_REQUEST_SYNTAX_KEY = "secondary_request_syntax";
  private static final String RECORD_TIME_OUT_PARAM = "RECORD_TIME_OUT";

  private static Logger logger = Logger.getLogger(HoldingsPlugin.class);
  /**
   * Debug flags reset from configuration at the start of every serve call; only the exact string
   * "true" enables them.
   */
  private boolean dumpDocs = false;
  private boolean dumpTargetSettings = false;
  /**
   * Default used until RECORD_TIME_OUT parses as an int; a later unparseable value keeps whatever
   * value was last parsed, not necessarily 2000.
   */
  private int recordTimeOut = 2000;
  /**
   * Static, so one value is shared by all instances and overwritten from PAZPAR2_URL on every
   * serve call; nothing in this class reads it.
   */
  public static String pazpar2Url = "";

  @Override
  public void serve(ServiceRequest request, ServiceResponse response,
      ChainControl chain) throws ServiceException, IOException {
    // Runs before the offset check, so a missing PAZPAR2_URL aborts even requests this plugin
    // would otherwise skip.
    setConfigVariables();

    // Offset or checksum record requests fall straight through to chain.follow with the response
    // untouched.
    if (isOffsetRequest(request)) {
      // Offset requests skip this plugin
    } else {
      // Settings of the proxy cached for this HTTP session and client window; they supply the
      // per-target lookups made with each location's id.
      Pazpar2Settings targetSettings = Pazpar2ClientManager.getCachedProxy(
          request.getSession(), request.getClientWindowId()).getSettings();

      // Serializing the settings happens only when the dump flag is on, and a failure there aborts
      // the whole request with a configuration error.
      if (dumpTargetSettings) { // Only used for debugging purposes.
        try {
          logger.debug(getXmlString(targetSettings.toXml(null)));
        } catch (Exception e) {
          logger
              .error("Error getting target settings from cache. Cannot perform holdings lookup without it.");
          throw new StandardServiceException(
              "Error getting target settings from cache. Cannot perform holdings lookup without it.",
              ErrorCode.CONFIGURATION_ERROR);
        }
      }

      // A previous ACE plugin may have left a client in the session cache
      Pz2AceRecordSession aceClient = (Pz2AceRecordSession) PluginCacheMgr.pull("PZ2_ACE_CLIENT", this, request);

      // The ACE path needs a client that reports itself ready for chain use; if it is not yet
      // done, no holdings are added and nothing is pushed, but the chain still continues.
      if (aceClient != null && aceClient.aceReadyForChainUse()) {
        logger.info("Found completed ACE client in session cache. ACE improved the record. Obtaining holdings from there.");
        aceClient.setDumpRecordToConsole(dumpDocs);

        if (aceClient.isAceDone()) {
          Document aceRecordResponse = aceClient.getRecord();
          // Holdings are added to the record the client returns, while the document fetched just
          // above is what gets pushed for the downstream cache plugin.
          setHoldings(aceClient, targetSettings);
          // Place the ACE-improved record document as "ACE_RESPONSE",
          // which will be used by the downstream cache plugin
          PluginCacheMgr.push("ACE_RESPONSE", aceRecordResponse, this, request);
        } else {
          logger.debug("Still active clients on ACE search");
        }

      } else { // No ACE processing on this record
        // The upstream response document feeds the session, and the same document object is pushed
        // as ACE_RESPONSE once holdings are set on it.
        Document recordDoc = response.getResponseDocument();
        // These branches only log why the ACE result was not used; every case continues to the
        // main pazpar2 session.
        if ( aceClient == null ) logger.info("No ACE client found in session cache.");
        else if (!aceClient.isAceDone()) logger.info("ACE processing not yet done.");
        else if (!aceClient.hitsFound()) logger.info("ACE found no records.");

        logger.info("Obtaining holdings from main pazpar2 session");
        Pz2RecordSession pazpar2Client = new Pz2RecordSession(request,
            recordDoc);
        // Without a pazpar2 session id, no holdings are added and nothing is pushed to the cache.
        if (pazpar2Client.getPz2sessionId() != null) { // We have something to
                                                       // work with

          logger.debug("Getting holdings from Pazpar2 session ["
              + pazpar2Client.getPz2sessionId() + "] on HTTP session ["
              + request.getSession().getId());

          pazpar2Client.setDumpRecordToConsole(dumpDocs);
          setHoldings(pazpar2Client, targetSettings);
          PluginCacheMgr.push("ACE_RESPONSE", recordDoc, this, request);
        }
      }
    }

    chain.follow(request, response);
  }

  /**
   * Reads the dump flags, the mandatory PAZPAR2_URL and the optional record timeout; a missing URL
   * becomes a PLUGIN_ERROR.
   */
  private void setConfigVariables() throws StandardServiceException {
    dumpDocs = ((getConfig().get("DUMP_RECORDS_TO_CONSOLE", "false")))
        .equals("true");
    dumpTargetSettings = ((getConfig().get("DUMP_TARGET_SETTINGS_TO_CONSOLE",
        "false"))).equals("true");
    try {
      pazpar2Url = getConfig().getMandatory("PAZPAR2_URL");
    } catch (MissingMandatoryParameterException mmpe) {
      throw new StandardServiceException(
          "Could not retrieve mandatory PAZPAR2_URL", ErrorCode.PLUGIN_ERROR);
    }

    try {
      // A missing parameter also ends up in the catch, because Integer.parseInt(null) throws
      // NumberFormatException.
      recordTimeOut = Integer.parseInt(getConfig().get(RECORD_TIME_OUT_PARAM));
    } catch (NumberFormatException e) {
      logger.info("Could not get RECORD_TIME_OUT param. Will use "
          + recordTimeOut);
    }
  }

  /**
   * Works on the document returned by client.getRecord(), mutating each location in place; a null
   * record is only logged.
   */
  private void setHoldings(Pz2RecordSession client,
      Pazpar2Settings targetSettings) {
    logger.debug("Record Session Client is of type " + client.getClass()
        + " with session id " + client.getPz2sessionId());

    Document record = client.getRecord();
    if (record != null) {
      Element recordRoot = record.getDocumentElement();
      // getElementsByTagName returns location elements at any depth in document order, and the
      // loop index i doubles as the offset passed to makeOffsetRequest.
      NodeList locations = recordRoot.getElementsByTagName("location");
      int numLocations = locations.getLength();
      // With zero locations, only an error is logged; the loop below then does nothing.
      if (numLocations == 0) {
        logger
            .error("The record to look for holdings for did not contain any locations");
      } else {
        if (logger.isDebugEnabled())
          client.logLocations("Record to look for holdings in (found in Pz2RecordSession): ",
              record);
      }

      for (int i = 0; i < numLocations; i++) {
        try {
          Element holdingsElement = null;
          int numholds = getNodeList(locations.item(i), "holdings")
              .getLength();

          // Locations that already contain holdings are left as they are, so running over the same
          // record again adds no duplicates.
          if (numholds == 0) { // No holdings on this location yet
            logger.info("Holdings on location "
                + getNodeList(locations.item(i), "@name").item(0)
                    .getTextContent() + ": " + numholds);

            String secondaryRequestSyntax = getSyntaxForGettingHoldings(
                locations.item(i), targetSettings);
            // The target setting selects the source. For example, a target with no
            // secondary_request_syntax setting gets "NONE" and is read from inline metadata.
            if (secondaryRequestSyntax.equalsIgnoreCase("NONE")) {
              logger
                  .debug("No secondary request syntax configured for retrieving holdings from target ["
                      + getNodeList(locations.item(i), "@name").item(0)
                          .getTextContent() + "]");
              holdingsElement = getInlineHoldingsInfo(
                  (Element) locations.item(i), record);
            } else if (secondaryRequestSyntax.equalsIgnoreCase("OPAC")) {
              logger.debug("Will send request for OPAC record at offset " + i
                  + " [" + getNodeList(locations.item(i), "@name").item(0)
                      .getTextContent() + "]");
              Document opacRecordDoc = null;
              // A null pz:requestsyntax fails the case-insensitive "OPAC" comparison below, so the
              // offset request then names OPAC explicitly.
              String pz_requestsyntax = getRequestSyntax(locations.item(i),
                  targetSettings);

              // If request syntax is already OPAC format, we don't need to
              // specify it in offset request
              if ("OPAC".equalsIgnoreCase(pz_requestsyntax)) {
                logger
                    .debug("Request syntax was OPAC, making secondary request without specifying OPAC");
                opacRecordDoc = client.makeOffsetRequest(i, recordTimeOut);
              } else {
                logger
                    .debug("Making secondary request, specifying OPAC");
                opacRecordDoc = client.makeOffsetRequest(i, recordTimeOut,
                    "OPAC");
              }

              // Save the holdings element (if one can be found)
              holdingsElement = getExternHoldingsInfo(opacRecordDoc, record);
              // An OPAC response without a holdings element still gets a holdings element holding
              // an empty NoHoldings child, so every processed location ends up with holdings.
              if (holdingsElement == null) {
                holdingsElement = record.createElement("holdings");
                Element noHoldings = record.createElement("NoHoldings");
                holdingsElement.appendChild(noHoldings);
              }
            } else {
              logger
                  .error("No configuration found for how to obtain holdings for location at offset "
                      + i + ". Will add NoHoldings element for this location.");
              holdingsElement = record.createElement("holdings");
              Element noHoldings = record.createElement("NoHoldings");
              holdingsElement.appendChild(noHoldings);
            }
            locations.item(i).appendChild(holdingsElement); // Append to
                                                            // location
                                                            // element
          }
        } catch (ServiceException sse) {
          // Any ServiceException for one location, including inline parse errors, is contained
          // here; that location gets NoHoldings and the loop moves on to the next offset.
          logger.error("Failed to retrieve OPAC record at offset " + i + " "
              + sse.getMessage()
              + ". Will add empty holdings for this location.");
          Element holdings = record.createElement("holdings");
          Element noHoldings = record.createElement("NoHoldings");
          holdings.appendChild(noHoldings);
          locations.item(i).appendChild(holdings);
        }
      } // for each location
    } else {
      logger
          .error("Record Session Client did not return a record to be used for holdings lookup");
    }

  }

  /**
   * Looks up secondary_request_syntax using the location's id attribute, XML-escaped before the
   * lookup. It returns "NONE" when the id or the setting is missing, so the result is never null
   * and the caller's equalsIgnoreCase calls are safe.
   */
  private String getSyntaxForGettingHoldings(Node location,
      Pazpar2Settings targetSettings) throws StandardServiceException {
    String syntax = null;
    String targetId;

    NodeList nodeList = getNodeList(location, "@id");
    if (nodeList.getLength() > 0) {
      targetId = nodeList.item(0).getTextContent();
      targetId = XmlUtils.escape(targetId);
      syntax = targetSettings.getSetting(targetId,
          SECONDARY_REQUEST_SYNTAX_KEY);
      if (syntax == null)
        syntax = "NONE";
      logger.debug("SecondaryRequestSyntax for target [" + targetId + "]: ["
          + syntax + "]");
    } else {
      logger
          .error("Attribute 'id' not found for location. Cannot retrieve secondary request syntax.");
      syntax = "NONE";
    }

    return syntax;
  }

  /**
   * Unlike the method above, this returns null when pz:requestsyntax is unset, and "UNKNOWN" only
   * when the location has no id.
   */
  private String getRequestSyntax(Node location, Pazpar2Settings targetSettings)
      throws StandardServiceException {
    String syntax = null;
    String targetId;

    NodeList nodeList = getNodeList(location, "@id");
    if (nodeList.getLength() > 0) {
      targetId = nodeList.item(0).getTextContent();
      targetId = XmlUtils.escape(targetId);
      syntax = targetSettings.getSetting(targetId, "pz:requestsyntax");
      logger.debug("RequestSyntax for target [" + targetId + "]: [" + syntax
          + "]");
    } else {
      logger
          .error("Attribute 'id' not found for location. Cannot retrieve request syntax.");
      syntax = "UNKNOWN";
    }

    return syntax;
  }

  /**
   * Builds a holdings element owned by record. It takes a serialized holdings block if one exists,
   * otherwise it assembles holding entries from index-aligned md-* fields.
   */
  private Element getInlineHoldingsInfo(Element location, Document record)
      throws StandardServiceException {
    Element holdings = null;
    NodeList serializedHoldings = getNodeList(location,
        "md-holdings-serialized");

    if (serializedHoldings != null & serializedHoldings.getLength() > 0) { // Serialized
                                                                           // holdings
                                                                           // exist,
                                                                           // make
                                                                           // a
                                                                           // succinct
                                                                           // copy
                                                                           // of
                                                                           // them
                                                                           // in
                                                                           // the
                                                                           // main
                                                                           // record
      logger.info("Will import inline, serialized holdings element");

      // First parse the serialized element to an XML element
      StringReader reader = new StringReader(
          serializedHoldings.item(0).getTextContent());
      try {
        // The parsed holdings belong to a separate Document, so they must be deep-imported into
        // record before they can be appended. After that, availability is added and the serialized
        // element is removed so it does not stay on the location.
        Document holdingsElementDoc = XmlUtils.parse(reader);
        StringWriter writer = new StringWriter();
        XmlUtils.serialize(holdingsElementDoc, writer);
        logger.debug("Found serialized holdings element: " + writer.toString());
        writer.close();
        reader.close();

        // Now it's easy to import it
        holdings = (Element) record.importNode(
            holdingsElementDoc.getElementsByTagName("holdings").item(0), true);
        // Now we also might have to make sense of its holding data
        setLocalAvailability(record, holdings);
        // Then we won't need the serialized holdings element
        location.removeChild(serializedHoldings.item(0));
      } catch (SAXException e) {
        // Parse failures surface as PLUGIN_ERROR, which setHoldings catches and turns into
        // NoHoldings for that location.
        throw new StandardServiceException(
            "SAX error while retrieving holdings inline: " + e.getMessage(),
            ErrorCode.PLUGIN_ERROR);
      } catch (IOException e) {
        throw new StandardServiceException(
            "IO error while retrieving holdings inline: " + e.getMessage(),
            ErrorCode.PLUGIN_ERROR);
      } catch (TransformerException e) {
        throw new StandardServiceException(
            "Transformation error while retrieving holdings inline: "
                + e.getMessage(), ErrorCode.PLUGIN_ERROR);
      }

    } else { // No serialized holdings, see if we can make some sense of the
             // other holding's info
      String mdCallNumber = "";
      String mdLocalLocation = "";
      String mdAvailable = "";

      // The counts decide whether the inline fields can be paired up by index; md-publicnote is
      // not counted and is null-checked per index instead.
      int callNumberItemCount = getNodeList(location, "md-callnumber")
          .getLength();
      int localLocationItemCount = getNodeList(location, "md-locallocation")
          .getLength();
      int availableItemCount = getNodeList(location, "md-available")
          .getLength();

      holdings = record.createElement("holdings");

      logger.debug("Will look for holding items inline");

      // Entries are built only when the three counts are equal and nonzero; for example, two call
      // numbers, two local locations and one md-available give no entries.
      if (callNumberItemCount != 0
          && callNumberItemCount == localLocationItemCount
          && callNumberItemCount == availableItemCount) {
        logger.debug("Found " + callNumberItemCount + " inline holdings.");
        for (int i = 0; i < callNumberItemCount; i++) {
          mdCallNumber = getNodeList(location, "md-callnumber").item(i)
              .getTextContent();
          // The empty-value marker becomes "-" so the output never shows it.
          mdCallNumber = mdCallNumber.equals(PAZPAR2_NULL_VALUE) ? "-"
              : mdCallNumber;

          mdLocalLocation = getNodeList(location, "md-locallocation").item(i)
              .getTextContent();
          mdLocalLocation = mdLocalLocation.equals(PAZPAR2_NULL_VALUE) ? "-"
              : mdLocalLocation;

          // Availability is taken from md-available, then from md-publicnote at the same index,
          // and finally falls back to "-".
          if (getNodeList(location, "md-available").item(i).getTextContent()
              .equals(PAZPAR2_NULL_VALUE)) {
            // md-available is empty, see if publicnote can tell us something
            if (getNodeList(location, "md-publicnote").item(i) != null
                && !getNodeList(location, "md-publicnote").item(i)
                    .getTextContent().equals(PAZPAR2_NULL_VALUE)) {
              mdAvailable = getNodeList(location, "md-publicnote").item(i)
                  .getTextContent();
            } else {
              mdAvailable = "-"; // info unavailable = N/A
            }
          } else {
            mdAvailable = getNodeList(location, "md-available").item(i)
                .getTextContent();
          }
          // Each entry is a holding element with callNumber, localLocation and localAvailability
          // children, in that order.
          Element holding = record.createElement("holding");
          Element callNumber = record.createElement("callNumber");
          Element localLocation = record.createElement("localLocation");
          Element localAvailability = record
              .createElement("localAvailability");
          localAvailability.setTextContent(mdAvailable);
          callNumber.setTextContent(mdCallNumber);
          localLocation.setTextContent(mdLocalLocation);
          holding.appendChild(callNumber);
          holding.appendChild(localLocation);
          holding.appendChild(localAvailability);
          holdings.appendChild(holding);
        }
      } else { // local data not tight, don't put any at all
        // The mismatch case returns an empty holdings element rather than one containing
        // NoHoldings.
        logger
            .warn("Inline holding information is missing or insufficient for "
                + getNodeList(location, "@name").item(0).getTextContent()
                + ". "
                + "Cannot retrieve availability data.");
        logger.debug(getXmlString(record));
      }
    }
    return holdings;
  }

  /**
   * Takes the first holdings element found at any depth in the OPAC response, deep-imports it into
   * record and adds availability, or returns null when there is none.
   */
  private Element getExternHoldingsInfo(Document opacRecord, Document record)
      throws StandardServiceException {
    Element modifiedHoldings = null;
    Node holdingsElement = opacRecord.getElementsByTagName("holdings").item(0);

    if (holdingsElement != null) { // A holdings element was returned
      // We must use this element in the response document
      modifiedHoldings = (Element) record.importNode(holdingsElement, true);
      setLocalAvailability(record, modifiedHoldings);
    }
    return modifiedHoldings;
  }

  /**
   * Appends a localAvailability element to each holding found under holdings, using circulation
   * data when present and a public note otherwise.
   */
  private void setLocalAvailability(Document record, Element holdings)
      throws StandardServiceException {

    NodeList recordHoldingNodes = getNodeList(holdings, "holding");

    for (int j = 0; j < recordHoldingNodes.getLength(); j++) {
      Element recordHolding = (Element) recordHoldingNodes.item(j);
      Element localAvailability = record
          .createElement("localAvailability");
      NodeList circulations = getNodeList(recordHolding, "circulations");
      // Exactly one circulations element is required; zero or several send the holding to the
      // publicNote branch.
      if (circulations.getLength() == 1) {
        Node availableNow = getNodeList(circulations.item(0),
            "circulation/availableNow/@value").item(0);
        // Only the value "1" counts as available now. Any other or no value uses the first
        // availabilityDate text, or "No availability date." if there is none.
        if (availableNow != null && availableNow.getTextContent().equals("1")) {
          localAvailability.setTextContent("Available");
        } else {
          NodeList availabilityDate = getNodeList(circulations.item(0),
              "circulation/availabilityDate");
          // The first availabilityDate text is copied verbatim; when none exists, a fixed message
          // is used.
          if (availabilityDate.getLength() > 0)
            localAvailability.setTextContent(availabilityDate.item(0)
                .getTextContent());
          else
            localAvailability.setTextContent("No availability date.");
        }
        recordHolding.appendChild(localAvailability);
      } else { // No circulation, see if we can get a publicnote
        // The first publicNote text becomes the availability.
        NodeList publicNote = getNodeList(recordHolding, "publicNote");
        if (publicNote.getLength() > 0) {
          localAvailability.setTextContent(publicNote.item(0)
              .getTextContent());
          recordHolding.appendChild(localAvailability);
        } else { // No availability information
          // In this branch the element is never appended, so a holding with neither circulations
          // nor publicNote gets no localAvailability child.
          localAvailability.setTextContent("No availability information");
        }
      }

    }
  }

  /**
   * True only when command is "record" and an offset or checksum is present. For example,
   * command=record&offset=3 gives true, command=record alone gives false, and
   * command=show&offset=3 gives false.
   */
  private boolean isOffsetRequest(ServiceRequest req) {
    if ("record".equals(req.getParameter("command"))
        && (req.getParameter("offset") != null || req
            .getParameter("checksum") != null)) {
      logger.info("Base record request, skip Holdings plugin, command ["
          + req.getParameter("command") + "]," + "offset: ["
          + req.getParameter("offset") + "], " + "checksum: ["
          + req.getParameter("checksum") + "], " + "session: ["
          + req.getSession().getId() + "], " + "window: ["
          + req.getClientWindowId() + "]");
      return true;
    }
    return false;
  }

}
