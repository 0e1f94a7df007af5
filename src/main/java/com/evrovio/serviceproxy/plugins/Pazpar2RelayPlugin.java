package com.evrovio.serviceproxy.plugins;

import com.evrovio.masterkey.pazpar2.client.ClientCommand;
import com.evrovio.masterkey.pazpar2.client.Pazpar2Client;
import com.evrovio.masterkey.pazpar2.client.Pazpar2ClientConfiguration;
import com.evrovio.masterkey.pazpar2.client.Pazpar2Settings;
import com.evrovio.masterkey.pazpar2.client.exceptions.Pazpar2ErrorException;
import com.evrovio.serviceproxy.AbstractPlugin;
import com.evrovio.serviceproxy.ChainControl;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.ServiceResponse;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.ServiceException;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.unstable.pazpar2.client.Pazpar2ClientExceptionWrapper;
import com.evrovio.serviceproxy.unstable.pazpar2.client.Pazpar2ClientManager;
import com.evrovio.utils.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Relays the request's pazpar2 command (its query string) through the pazpar2 client cached for
 * the session and client window, and answers with the command's result document, which is also
 * the client's latest result of that command (but for one location's record, which comes from the
 * ACE session when AcePlugin cached one for the record). Without a cached client one is created
 * from this module's configuration (PAZPAR2_URL) and initialized; a cached client not initialized
 * yet is initialized before its first command.
 */
public class Pazpar2RelayPlugin extends AbstractPlugin {

    @Override
    public void serve(ServiceRequest req, ServiceResponse res, ChainControl chain) throws ServiceException, IOException {
        String command = req.getMandatoryParameter("command");
        Pazpar2Client client = Pazpar2ClientManager.getCachedProxy(req.getSession(), req.getClientWindowId());
        try {
            if (client == null) {
                client = new Pazpar2Client(new Pazpar2ClientConfiguration(getConfig()), new Pazpar2Settings());
                client.init();
                Pazpar2ClientManager.saveProxy(client, req);
            } else if (client.getSessionId() == null) {
                client.init();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // one location's record of a record that ACE enriched comes from the ACE session
            (RecordRelayPlugin.isOffsetRequest(req) ? AcePlugin.getRecordClient(this, req, client) : client)
                    .executeCommand(new ClientCommand(command, req.getQueryString()), out);
            // one location's record is not kept as the client's latest record: it is answered as pazpar2 wrote it
            res.setResponseDocument(RecordRelayPlugin.isOffsetRequest(req)
                    ? XmlUtils.parse(new ByteArrayInputStream(out.toByteArray())) : client.getResults(command));
        } catch (Pazpar2ErrorException pee) {
            throw new Pazpar2ClientExceptionWrapper(pee);
        } catch (IOException | SAXException ex) {
            throw new StandardServiceException("Relaying command '" + command + "' to pazpar2 failed", ex, ErrorCode.SEARCH_BACKEND_IO_ERROR);
        }
        chain.follow(req, res);
    }
}
