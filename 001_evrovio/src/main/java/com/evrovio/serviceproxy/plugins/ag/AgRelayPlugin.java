package com.evrovio.serviceproxy.plugins.ag;

import com.evrovio.masterkey.pazpar2.exceptions.Pazpar2IOException;
import com.evrovio.masterkey.pazpar2.proxy.Pazpar2Client;
import com.evrovio.masterkey.pazpar2.proxy.Pazpar2ClientFactory;
import com.evrovio.serviceproxy.ChainControl;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.ServiceResponse;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.ServiceException;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.plugins.Pazpar2RelayPlugin;
import com.evrovio.utils.XmlUtils;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Relays pazpar2 commands. "init" builds a new client from the posted XML document; any other
 * command goes to the parent plugin once a client exists in the session.
 */
public class AgRelayPlugin extends Pazpar2RelayPlugin {
    
    @Override
    public void serve(ServiceRequest req, ServiceResponse res, ChainControl chain) throws ServiceException, IOException {
        String command = req.getParameter("command");
        if ("init".equals(command)) {
            AgPazpar2ClientConfiguration cfg = new AgPazpar2ClientConfiguration(getConfig());
            AgServiceDocument service = prepareService(req.getRequest().getInputStream(), cfg);
            AgPazpar2Client client = new AgPazpar2Client(cfg, service);
            try {
                client.init();
            } catch (Pazpar2IOException ex) {
                throw new StandardServiceException("Search session initializion failed", ex, 
                        ErrorCode.SEARCH_BACKEND_IO_ERROR);
            }
            // The client is cached only after init succeeds, so a failed init leaves nothing
            // stored and later commands are rejected.
            Pazpar2ClientFactory.saveProxy(client, req);
            sendOK(req, res, client.getPazpar2Service());
        } else {
            // every other command needs a client stored in the session by a previous init
            Pazpar2Client client = Pazpar2ClientFactory.getCachedProxy(req.getSession(), "NONE");
            if (client == null)
                throw new StandardServiceException("Session not initialized or expired", null, ErrorCode.PLUGIN_ERROR);
            super.serve(req, res, chain);
        }
    }
    
    /**
     * Every read or parse failure of the init body is reported as a bad request, not a backend
     * error.
     */
    private AgServiceDocument prepareService(InputStream postIs, AgPazpar2ClientConfiguration pcg) throws StandardServiceException {
        try {
            // One parsed document feeds both the target settings and the service description.
            Document initDoc = XmlUtils.parse(postIs);
            AgPazpar2Settings setts = new AgPazpar2Settings(pcg, initDoc);
            AgServiceDocument service = new AgServiceDocument();
            service.parse(initDoc);
            service.setTargetSettings(setts);
            return service;
        } catch (IOException ex) {
            throw new StandardServiceException("Reading request body failed", ex, ErrorCode.BAD_REQUEST);
        } catch (SAXException ex) {
            throw new StandardServiceException("Parsing session initialization document failed", ex, ErrorCode.BAD_REQUEST);
        } catch (AgPazpar2Settings.SettingsException ex) {
            throw new StandardServiceException("Parsing settings from init doc failed", ex, ErrorCode.BAD_REQUEST);
        } catch (AgServiceDocument.ParsingException ex) {
            throw new StandardServiceException(ex.getMessage(), ex, ErrorCode.BAD_REQUEST);
        }
    }
    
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
            Element clone = (Element) resp.importNode(debugDoc.getDocumentElement(), true);
            debug.appendChild(clone);
        }
    }
    
}
