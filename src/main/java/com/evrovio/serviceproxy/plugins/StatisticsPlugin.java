package com.evrovio.serviceproxy.plugins;

import com.evrovio.masterkey.pazpar2.client.Pazpar2Client;
import com.evrovio.serviceproxy.AbstractPlugin;
import com.evrovio.serviceproxy.ChainControl;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.ServiceResponse;
import com.evrovio.serviceproxy.exception.ServiceException;
import com.evrovio.serviceproxy.plugins.statistics.DomainLogger;
import com.evrovio.serviceproxy.plugins.statistics.RecordLogger;
import com.evrovio.serviceproxy.plugins.statistics.TargetLogger;
import com.evrovio.serviceproxy.unstable.auth.AuthUtils;
import com.evrovio.serviceproxy.unstable.auth.AuthenticationException;
import com.evrovio.serviceproxy.unstable.pazpar2.client.Pazpar2ClientManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Usage statistics, last in the record and show chains: a record request (not one location's
 * record) starts a RecordLogger on the record, a show with no active clients left starts a
 * TargetLogger on the search's bytarget result. The loggers wait (RECORD_LOGGING_DELAY_MSECS,
 * TARGET_LOGGING_DELAY_MSECS) and write one access-log line per event to the realm's file
 * access_&lt;realm&gt;.log in LOG_FOLDER; the realm is "-" for a session without identity.
 * <p>
 * The plugin is shared by all requests, so each logger gets its own StatisticsPlugin made for its
 * request, holding that request's client, search number, realm and request line.
 */
public class StatisticsPlugin extends AbstractPlugin {

    private static final Logger logger = Logger.getLogger(StatisticsPlugin.class);

    private Pazpar2Client client;
    private int searchNumber;
    private String remoteAddress;
    private String realm;
    private String requestLine;
    private int status;

    public StatisticsPlugin() {
    }

    private StatisticsPlugin(StatisticsPlugin plugin, ServiceRequest req, ServiceResponse res, Pazpar2Client client) {
        setConfig(plugin.getConfig());
        this.client = client;
        this.searchNumber = client.getSearchCount();
        HttpServletRequest http = req.getRequest();
        this.remoteAddress = http.getRemoteAddr();
        try {
            this.realm = AuthUtils.getIdentity(req.getSession()).getIdentityId();
        } catch (AuthenticationException e) {
            this.realm = "-";
        }
        this.requestLine = http.getMethod() + " " + http.getRequestURI()
                + (http.getQueryString() == null ? "" : "?" + http.getQueryString()) + " " + http.getProtocol();
        this.status = res.getResponse().getStatus();
    }

    @Override
    public void serve(ServiceRequest req, ServiceResponse res, ChainControl chain) throws ServiceException, IOException {
        String command = req.getParameter("command");
        Pazpar2Client client = Pazpar2ClientManager.getCachedProxy(req.getSession(), req.getClientWindowId());
        if ("record".equals(command) && !RecordRelayPlugin.isOffsetRequest(req)) {
            StatisticsPlugin stats = new StatisticsPlugin(this, req, res, client);
            new Thread(new RecordLogger(stats, res.getResponseDocument(), getDelay("RECORD_LOGGING_DELAY_MSECS"))).start();
        } else if ("show".equals(command)) {
            NodeList activeclients = res.getResponseDocument().getElementsByTagName("activeclients");
            if (activeclients.getLength() > 0 && "0".equals(activeclients.item(0).getTextContent().trim())) {
                StatisticsPlugin stats = new StatisticsPlugin(this, req, res, client);
                new Thread(new TargetLogger(stats, TargetLogger.getBytarget(client), stats.realm,
                        getDelay("TARGET_LOGGING_DELAY_MSECS"))).start();
            }
        }
        chain.follow(req, res);
    }

    private int getDelay(String key) {
        return Integer.parseInt(getConfig().get(key, "10000"));
    }

    public Pazpar2Client getPazpar2Client() {
        return client;
    }

    public int getSearchNumber() {
        return searchNumber;
    }

    public DomainLogger getDomainLogger() {
        return new DomainLogger(client.getSettings());
    }

    /**
     * The access-log line of this request now: remote address, "-", realm, time, request line,
     * status and the size of the document.
     */
    public String currentState(Document document) {
        String time = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH).format(new Date());
        int size = getXmlString(document).getBytes(StandardCharsets.UTF_8).length;
        return remoteAddress + " - " + realm + " [" + time + "] \"" + requestLine + "\" " + status + " " + size;
    }

    /** Writes the line to the realm's log. */
    public void log(String state) {
        write(new File(getConfig().get("LOG_FOLDER", "statistics"), "access_" + realm + ".log"), state);
    }

    /** Writes the line with its request line replaced by the statement. */
    public void log(String statement, String state) {
        log(state.substring(0, state.indexOf('"') + 1) + statement + state.substring(state.lastIndexOf('"')));
    }

    private static synchronized void write(File file, String line) {
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            out.write(line + "\n");
        } catch (IOException e) {
            logger.error("Cannot write statistics to " + file + ": " + e.getMessage());
        }
    }
}
