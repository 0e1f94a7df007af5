/*
 * Serves pazpar2 commands for one client window of an HTTP session. An init request's body is
 * buffered and parsed as XML, then turned by prepareClient into settings, a service document with
 * bundled defaults, and a new client. That client is initialised at once unless
 * JUST_IN_TIME_PZ2_INIT says otherwise, then stored by Pazpar2ClientManager under the request's
 * window id. Later requests look that client up, and a window other than NONE that has no client
 * gets a clone built from the NONE window's init document. Browse is answered by an SRU scan over
 * HTTP against the configured browse target, and all other commands go to the parent plugin.
 */
package com.evrovio.serviceproxy.plugins.ag;

import com.evrovio.masterkey.pazpar2.client.Pazpar2Client;
import com.evrovio.masterkey.pazpar2.client.exceptions.Pazpar2ErrorException;
import com.evrovio.masterkey.pazpar2.client.exceptions.Pazpar2IOException;
import com.evrovio.masterkey.pazpar2.client.exceptions.ProxyErrorException;
import com.evrovio.serviceproxy.ChainControl;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.ServiceResponse;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.ServiceException;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.plugins.Pazpar2RelayPlugin;
import com.evrovio.serviceproxy.unstable.pazpar2.client.Pazpar2ClientExceptionWrapper;
import com.evrovio.serviceproxy.unstable.pazpar2.client.Pazpar2ClientManager;
import com.evrovio.utils.PerformanceLogger;
import com.evrovio.utils.XmlUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Ag specific relay plugin, extends Pazpar2RelayPlugin and
 * relies on that plugin to provide most relaying functions.
 * Relays pazpar2 commands. "init" builds a new client from the posted XML document; browse is
 * answered here; any other command goes to the parent plugin once a client exists in the session.
 */
public class AgRelayPlugin extends Pazpar2RelayPlugin {

    private final static Logger logger = Logger.getLogger("com.evrovio.serviceproxy.plugins");
    /**
     * Configuration key: only when it is absent or set to "false" (in any case) do init and
     * cloning call client.init() at once; any other value stores the client uninitialised.
     */
    private final static String JUST_IN_TIME_PZ2_INIT = "JUST_IN_TIME_PZ2_INIT";

    @Override
    public void serve(ServiceRequest req, ServiceResponse res, ChainControl chain) throws ServiceException, IOException {
        // A missing command is not init, so it takes the session path: it fails there unless a
        // client is found or cloned, and otherwise reaches the parent plugin.
        String command = req.getParameter("command");
        if ("init".equals(command)) {
            AgPazpar2Client client = null;
            // Every read or parse failure of the init body is reported as a bad request, not a
            // backend error.
            try {
                AgPazpar2ClientConfiguration cfg = new AgPazpar2ClientConfiguration(getConfig());
                // The whole body is read into memory before parsing, so the parser gets a byte
                // array and its size can be logged.
                InputStream input = measureInput(req.getRequest().getInputStream());
                Document initDoc = XmlUtils.parse(input);
                input.close();
                client = prepareClient(initDoc, cfg);
                if ("false".equalsIgnoreCase(getConfig().get(JUST_IN_TIME_PZ2_INIT, "false"))) {
                    client.init();
                }
            } catch (Pazpar2ErrorException pee) {
                // Errors reported by pazpar2 itself keep their own form through the wrapper
                // instead of being mapped to an error code.
                throw new Pazpar2ClientExceptionWrapper(pee);
            } catch (Pazpar2IOException ex) {
                throw new StandardServiceException("Search session initializion failed", ex, ErrorCode.SEARCH_BACKEND_IO_ERROR);
            } catch (IOException ex) {
                throw new StandardServiceException("Reading request body failed", ex, ErrorCode.BAD_REQUEST);
            } catch (SAXException ex) {
                throw new StandardServiceException("Parsing session initialization document failed", ex, ErrorCode.BAD_REQUEST);
            }
            // The client is cached only after init succeeds, so a failed init leaves nothing
            // stored and later commands are rejected.
            Pazpar2ClientManager.saveProxy(client, req);
            // The generated pazpar2 service document is passed along, and sendOK copies it only
            // when debug output is requested.
            sendOK(req, res, client.getPazpar2Service());
        } else {
            // every other command needs a client stored in the session by a previous init
            Pazpar2Client client = Pazpar2ClientManager.getCachedProxy(req.getSession(), req.getClientWindowId());
            // No client for this window: the default window NONE has nothing to clone from, so its
            // session must be initialised again, while any other window gets a copy built from the
            // NONE window's client.
            if (client == null) {
                if (req.getClientWindowId().equals("NONE")) {
                    throw new StandardServiceException("Session not initialized or expired", null, ErrorCode.PLUGIN_ERROR);
                }
                // Clone client and back-end session, add to cache and use
                client = prepareClonedClient(req, client);
            }
            if ("browse".equals(command)) {
                // Clients stored by this plugin come from prepareClient, so the cast holds for
                // them.
                doBrowse((AgPazpar2Client)client, req, res);
            } else {
                // The parent plugin handles the command; a client for this window is in the
                // session by now.
                super.serve(req, res, chain);
            }
        }
    }

    /**
     * Reads the stream to its end as UTF-8 lines, rejoins them with '\n' and re-encodes the text
     * as UTF-8, so every line ending comes out as '\n': for example "a\r\nb" becomes the bytes of
     * "a\nb\n". The logged size counts characters, not bytes, and the original stream is not
     * closed here.
     */
    private InputStream measureInput(InputStream input) throws IOException {
        long startTime = PerformanceLogger.start(">INITDOC SZ", "Measuring");
        // Input is decoded as UTF-8
        Reader decoder = new InputStreamReader(input, Charset.forName("UTF-8"));
        BufferedReader buffered = new BufferedReader(decoder);
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = buffered.readLine()) != null) {
            // keep line breaks so tokens on adjacent lines are not joined
            sb.append(line).append('\n');
        }
        InputStream inputStream = new ByteArrayInputStream(sb.toString().getBytes(Charset.forName("UTF-8")));
        PerformanceLogger.finish("<INITDOC SZ", "Size: " + sb.toString().length(), startTime);
        return inputStream;
    }

    /**
     * Gives a new client window its own client and pazpar2 session by rebuilding from the init
     * document kept on the NONE window's client, using the current configuration. The clone
     * follows the same JUST_IN_TIME_PZ2_INIT rule as init and is saved under the request's window
     * id, so the next request of that window finds it.
     */
    private Pazpar2Client prepareClonedClient(ServiceRequest req, Pazpar2Client client) throws StandardServiceException, Pazpar2ClientExceptionWrapper {
        // Clone client and back-end session, add to cache and use
        AgPazpar2Client initialClient = (AgPazpar2Client)Pazpar2ClientManager.getCachedProxy(req.getSession(), "NONE");
        // Without an init on the default window there is no document to copy, so the request fails
        // as a plugin error.
        if (initialClient == null) {
            throw new StandardServiceException("No initial session found to create new client by windowid from", null, ErrorCode.PLUGIN_ERROR);
        }
        try {
            // The stored Document is reused rather than re-read, so the clone gets the same
            // targets and service as the original init.
            client = prepareClient(initialClient.getInitDoc(), new AgPazpar2ClientConfiguration(getConfig()));
            if ("false".equalsIgnoreCase(getConfig().get(JUST_IN_TIME_PZ2_INIT, "false"))) {
                client.init();
            }
            Pazpar2ClientManager.saveProxy(client, req);
        } catch (Pazpar2ErrorException pee) {
            throw new Pazpar2ClientExceptionWrapper(pee);
        } catch (Pazpar2IOException ex) {
            throw new StandardServiceException("Search session initializion failed", ex, ErrorCode.SEARCH_BACKEND_IO_ERROR);
        }
        return client;
    }

    /**
     * Turns a parsed init document into a client. Target settings and the service description both
     * come from initDoc, five bundled resources supply defaults, and the client keeps initDoc for
     * later cloning. A settings or service parse failure becomes a BAD_REQUEST error.
     */
    private AgPazpar2Client prepareClient(Document initDoc, AgPazpar2ClientConfiguration pcg)
            throws StandardServiceException, ProxyErrorException {
        long startTime = PerformanceLogger.start(">INITDOC", "Process init doc");
        try {
            // One parsed document feeds both the target settings and the service description.
            AgPazpar2Settings setts = new AgPazpar2Settings(pcg, initDoc);
            AgServiceDocument service = new AgServiceDocument();
            service.parse(initDoc);
            service.setTargetSettings(setts);
            long startDefaults = PerformanceLogger.start(">PARSXSL", "default service xml and xslt");
            Document defaults = null;
            Document marcDefaults = null;
            Document xmlDefaults = null;
            Document pzDefaults = null;
            Document solrDefaults = null;
            try {
                // Each bundled resource is loaded in its own try block: any exception for one only
                // logs a warning and leaves that default unset, while the rest still load.
                InputStream is = getClass().getResourceAsStream("/ag/default-service.xml");
                defaults = XmlUtils.parse(is);
                service.setServiceDefaults(defaults);
            } catch (Exception e) {
                logger.warn("Cannot find default Pazpar2 service: default-service.xml");
            }
            try {
                InputStream is = getClass().getResourceAsStream("/ag/default-ag-tmarc.xsl");
                marcDefaults = XmlUtils.parse(is);
                service.setMarcDefaults(marcDefaults);
            } catch (Exception e) {
                logger.warn("Cannot find default MARC xslt: default-ag-tmarc.xsl");
            }
            try {
                InputStream is = getClass().getResourceAsStream("/ag/default-ag-xml.xsl");
                xmlDefaults = XmlUtils.parse(is);
                service.setXmlDefaults(xmlDefaults);
            } catch (Exception e) {
                logger.warn("Cannot find default XML xslt: /default-ag-xml.xsl");
            }
            try {
                InputStream is = getClass().getResourceAsStream("/ag/default-ag-pz2.xsl");
                pzDefaults = XmlUtils.parse(is);
                service.setPzDefaults(pzDefaults);
            } catch (Exception e) {
                logger.warn("Cannot find default XML xslt: /default-ag-pz2.xsl");
            }
            try {
                InputStream is = getClass().getResourceAsStream("/ag/default-ag-solr.xsl");
                solrDefaults = XmlUtils.parse(is);
                service.setSolrDefaults(solrDefaults);
            } catch (Exception e) {
                logger.warn("Cannot find default XML xslt: /default-ag-solr.xsl");
            }
            PerformanceLogger.finish("<PARSXSL DONE", "default service xml and xslt", startDefaults);
            long start2pz2 = PerformanceLogger.start(">2PZ2SERV", "creating pz2 service doc");
            // Timed as the creation of the pazpar2 service document, which happens after all
            // defaults are set on the service.
            AgPazpar2Client client = new AgPazpar2Client(pcg, service);
            PerformanceLogger.finish("<2PZ2SERV DONE", "creating pz2 service doc", start2pz2);
            // prepareClonedClient reads this document back through getInitDoc to build clients for
            // other windows.
            client.setInitDoc(initDoc);
            PerformanceLogger.finish("<INITDOC DONE", "Process init doc", startTime);
            return client;
        } catch (AgPazpar2Settings.SettingsException ex) {
            throw new StandardServiceException("Parsing settings from init doc failed", ex, ErrorCode.BAD_REQUEST);
        } catch (AgServiceDocument.ParsingException ex) {
            throw new StandardServiceException(ex.getMessage(), ex, ErrorCode.BAD_REQUEST);
        }
    }

    /**
     * Appends status OK and the servlet session id to the root of the existing response document;
     * the debug copy is added only on request.
     */
    private void sendOK(ServiceRequest req, ServiceResponse res, Document debugDoc) throws IOException {
        Document resp = res.getResponseDocument();
        Element status = resp.createElement("status");
        status.setTextContent("OK");
        resp.getDocumentElement().appendChild(status);
        Element sessionId = resp.createElement("jsessionid");
        sessionId.setTextContent(req.getRequest().getSession().getId());
        resp.getDocumentElement().appendChild(sessionId);
        // Debug output needs includeDebug to be exactly "yes" and a service document to copy.
        if ("yes".equals(req.getParameter("includeDebug")) && debugDoc != null) {
            Element debug = resp.createElement("debug");
            resp.getDocumentElement().appendChild(debug);
            // A deep import is required because the node belongs to another document and cannot be
            // appended directly.
            debug.appendChild(resp.importNode(debugDoc.getDocumentElement(), true));
        }
    }

    /**
     * Answers browse without pazpar2. The service names a browse target, and that target's pz:url
     * setting gives the SRU base URL. The request's rpn, setid and maxterms become an SRU 1.2 scan
     * request, and its XML reply becomes the whole response.
     */
    private void doBrowse(AgPazpar2Client agclient, ServiceRequest req, ServiceResponse res) throws StandardServiceException {
        String targetId = agclient.getService().getBrowseTargetId();
        if (targetId == null) {
            throw new StandardServiceException("Missing browse target configuration in the service document", ErrorCode.CONFIGURATION_ERROR);
        }
        String zurl = agclient.getSettings().getSetting(targetId, "pz:url");
        if (zurl == null || zurl.isEmpty()) {
            throw new StandardServiceException("Specified browse target '" + targetId + "' is missing cofiguration", ErrorCode.CONFIGURATION_ERROR);
        }
        try {
            if (!zurl.startsWith("http://")) {
                int pidx = zurl.indexOf("://");
                if (pidx != -1) {
                    throw new StandardServiceException("Unsupported protocol for browse target - " + zurl.substring(0, pidx), ErrorCode.CONFIGURATION_ERROR);
                }
                zurl = "http://" + zurl;
            }
            StringBuilder sru = new StringBuilder(zurl);
            sru.append("?version=1.2&operation=scan");
            String rpn = req.getParameter("rpn");
            if (rpn == null || rpn.isEmpty()) {
                throw new StandardServiceException("Missing required parameter 'rpn'", ErrorCode.BAD_REQUEST);
            }
            sru.append("&x-pScanClause=").append(URLEncoder.encode(rpn, "UTF-8"));
            String setId = req.getParameter("setid");
            if (setId != null && !setId.isEmpty()) {
                sru.append("&x-SetId=").append(URLEncoder.encode(setId, "UTF-8"));
            }
            String maxTerms = req.getParameter("maxterms");
            if (maxTerms != null && !maxTerms.isEmpty()) {
                sru.append("&maximumTerms=").append(URLEncoder.encode(maxTerms, "UTF-8"));
            }
            // The scan reply replaces the response document instead of being added to it.
            Document scan = performRequest(sru.toString());
            res.setResponseDocument(scan);
        } catch (UnsupportedEncodingException uee) {
            throw new StandardServiceException("Cannot URL encode params for browse", uee, ErrorCode.INTERNAL_SERVICE_ERROR);
        }
    }

    /**
     * Fetches the URL with GET and parses the reply as XML. User info in the URL, such as
     * "user:pass@", is set as credentials for any host and realm. A malformed URL is a
     * configuration error, while a non-200 status, a read failure or unparsable XML is a backend
     * IO error.
     */
    private Document performRequest(String url) throws StandardServiceException {
        HttpClient hc = new HttpClient();
        try {
            URI connUri = new URI(url);
            if (connUri.getUserInfo() != null && !connUri.getUserInfo().isEmpty()) {
                hc.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(connUri.getUserInfo()));
            }
        } catch (URISyntaxException ue) {
            throw new StandardServiceException(ue, ErrorCode.CONFIGURATION_ERROR);
        }
        HttpMethod hm = new GetMethod(url);
        try {
            int statusCode = hc.executeMethod(hm);
            if (statusCode != HttpStatus.SC_OK) {
                throw new StandardServiceException(statusCode + " returned when connecting to " + url, ErrorCode.SEARCH_BACKEND_IO_ERROR);
            }
            // The body is parsed before the finally block releases the connection, because
            // releasing ends the response stream.
            return XmlUtils.parse(hm.getResponseBodyAsStream());
        } catch (IOException ioe) {
            throw new StandardServiceException("IO error when reading from " + url, ErrorCode.SEARCH_BACKEND_IO_ERROR);
        } catch (SAXException saxe) {
            throw new StandardServiceException("XML parsing error from " + url + ", aborting.", ErrorCode.SEARCH_BACKEND_IO_ERROR);
        } finally {
            hm.releaseConnection();
        }
    }

}
