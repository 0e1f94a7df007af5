/*
 * Stand-in for the pazpar2 client library: one pazpar2 session over HTTP (PAZPAR2_URL
 * ?command=...&session=...). It keeps the latest result document of each command, the time stamps
 * of the commands per search number (a search starts the next number) and the session's target
 * settings, which init sends after the init command.
 */
package com.evrovio.masterkey.pazpar2.client;

import com.evrovio.masterkey.pazpar2.client.exceptions.Pazpar2ErrorException;
import com.evrovio.masterkey.pazpar2.client.exceptions.Pazpar2IOException;
import com.evrovio.masterkey.pazpar2.client.exceptions.ProxyErrorException;
import com.evrovio.utils.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.TransformerException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Pazpar2Client {
  private static final Logger logger = Logger.getLogger(Pazpar2Client.class);
  protected final Pazpar2ClientConfiguration cfg;
  private final Pazpar2Settings settings;
  private volatile String sessionId;
  private volatile int searchCount;
  private final Map<String, Document> results = new ConcurrentHashMap<String, Document>();
  private final Map<String, Long> timeStamps = new ConcurrentHashMap<String, Long>();

  public Pazpar2Client(Pazpar2ClientConfiguration cfg, Pazpar2Settings settings) {
    this.cfg = cfg;
    this.settings = settings;
  }

  /** Starts a new pazpar2 session and sends it the target settings. */
  public void init() throws Pazpar2ErrorException, Pazpar2IOException {
    init(null);
  }

  /** As init, POSTing the service document (metadata, stylesheets) with the init command when one is given. */
  protected void init(Document service) throws Pazpar2ErrorException, Pazpar2IOException {
    sessionId = null;
    Document initDoc = send(new ClientCommand("init", "command=init"), service, true);
    NodeList session = initDoc.getElementsByTagName("session");
    if (session.getLength() == 0)
      throw new ProxyErrorException(200, "init answered no session", getXmlString(initDoc));
    sessionId = session.item(0).getTextContent();
    if (!settings.getSettings().isEmpty())
      send(new ClientCommand("settings", "command=settings"), settings.toXml(null), true);
  }

  /** A new client with the same configuration and settings, on its own new pazpar2 session. */
  public Pazpar2Client cloneMe() throws Pazpar2ErrorException, Pazpar2IOException {
    Pazpar2Client clone = new Pazpar2Client(cfg, settings);
    clone.init();
    return clone;
  }

  /** The pazpar2 session id, null before init. */
  public String getSessionId() {
    return sessionId;
  }

  public Pazpar2Settings getSettings() {
    return settings;
  }

  /** query: the URL-encoded query, optionally followed by further parameters ("&filter=..."). */
  public Document searchRequest(String query) throws Pazpar2ErrorException, Pazpar2IOException {
    return send(new ClientCommand("search", "command=search&query=" + query), null, true);
  }

  public Document showRequest() throws Pazpar2ErrorException, Pazpar2IOException {
    return send(new ClientCommand("show", "command=show"), null, true);
  }

  public Document recordRequest(String id) throws Pazpar2ErrorException, Pazpar2IOException {
    return send(new ClientCommand("record", "command=record&id=" + encode(id)), null, true);
  }

  /**
   * The record of one location (offset) of the hit. Such a record is not kept as the latest
   * record result, which stays the whole hit.
   */
  public Document recordRequest(String id, int offset) throws Pazpar2ErrorException, Pazpar2IOException {
    return send(new ClientCommand("record", "command=record&id=" + encode(id) + "&offset=" + offset), null, false);
  }

  /** As recordRequest(id, offset) in the given record syntax (such as OPAC). */
  public Document recordRequest(String id, int offset, String syntax) throws Pazpar2ErrorException, Pazpar2IOException {
    return send(new ClientCommand("record", "command=record&id=" + encode(id) + "&offset=" + offset + "&syntax="
        + encode(syntax)), null, false);
  }

  /**
   * Runs the command on this client's session (a session parameter in its query is replaced) and writes pazpar2's answer to out.
   * As with recordRequest(id, offset), one location's record (offset or checksum) is not kept as the latest record result.
   */
  public void executeCommand(ClientCommand command, OutputStream out) throws Pazpar2ErrorException, IOException {
    String query = "&" + command.getQueryString();
    Document doc = send(command, null, !("record".equals(command.getCommand()) && (query.contains("&offset=") || query.contains("&checksum="))));
    try {
      XmlUtils.serialize(doc, out);
    } catch (TransformerException e) {
      throw new IOException(e);
    }
  }

  /** The latest result document of the command, null when it has not run. */
  public Document getResults(String command) {
    return results.get(command);
  }

  /** The hit of the latest show result with that recid, as a document of its own; null when there is none. */
  public Document getHit(String recid) {
    Document show = results.get("show");
    if (show == null)
      return null;
    NodeList hits = show.getElementsByTagName("hit");
    for (int i = 0; i < hits.getLength(); i++) {
      NodeList ids = ((Element) hits.item(i)).getElementsByTagName("recid");
      if (ids.getLength() > 0 && ids.item(0).getTextContent().equals(recid)) {
        Document hit = XmlUtils.newDoc();
        hit.appendChild(hit.importNode(hits.item(i), true));
        return hit;
      }
    }
    return null;
  }

  /** When the command last ran (ms) within the search of that number; 0 when it did not. */
  public long getTimeStamp(String command, int searchNumber) {
    Long stamp = timeStamps.get(command + "#" + searchNumber);
    return stamp == null ? 0 : stamp;
  }

  public void setTimeStamp(String command, int searchNumber) {
    timeStamps.put(command + "#" + searchNumber, System.currentTimeMillis());
  }

  /** The number of searches run on this client; the latest search has this number. */
  public int getSearchCount() {
    return searchCount;
  }

  private Document send(ClientCommand command, Document body, boolean keep) throws Pazpar2ErrorException, Pazpar2IOException {
    StringBuilder url = new StringBuilder(cfg.getPazpar2Url()).append('?');
    for (String parameter : command.getQueryString().split("&"))
      if (!parameter.startsWith("session=") && !parameter.isEmpty())
        url.append(parameter).append('&');
    if (sessionId != null)
      url.append("session=").append(sessionId);
    HttpMethod method;
    if (body == null) {
      method = new GetMethod(url.toString());
    } else {
      PostMethod post = new PostMethod(url.toString());
      post.setRequestEntity(new ByteArrayRequestEntity(getXmlString(body).getBytes(StandardCharsets.UTF_8), "text/xml; charset=UTF-8"));
      method = post;
    }
    logger.debug("pazpar2 request " + url);
    int status;
    byte[] answer;
    try {
      status = new HttpClient().executeMethod(method);
      answer = method.getResponseBody();
    } catch (IOException e) {
      throw new Pazpar2IOException("Cannot reach pazpar2 at " + cfg.getPazpar2Url() + ": " + e.getMessage(), e);
    } finally {
      method.releaseConnection();
    }
    Document doc;
    try {
      doc = XmlUtils.parse(new ByteArrayInputStream(answer == null ? new byte[0] : answer));
    } catch (SAXException | IOException e) {
      if (status != 200)
        throw new ProxyErrorException(status, "HTTP status " + status, new String(answer == null ? new byte[0] : answer, StandardCharsets.UTF_8));
      throw new Pazpar2IOException("pazpar2 answered no XML to " + command.getCommand() + ": " + e.getMessage(), e);
    }
    Element root = doc.getDocumentElement();
    if ("error".equals(root.getNodeName())) {
      int code;
      try {
        code = Integer.parseInt(root.getAttribute("code"));
      } catch (NumberFormatException e) {
        code = status;
      }
      throw new Pazpar2ErrorException(code, root.getAttribute("msg"), root.getTextContent());
    }
    if (status != 200)
      throw new ProxyErrorException(status, "HTTP status " + status, getXmlString(doc));
    if (keep)
      synchronized (this) {
        if ("search".equals(command.getCommand()))
          searchCount++;
        results.put(command.getCommand(), doc);
        setTimeStamp(command.getCommand(), searchCount);
      }
    return doc;
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private static String getXmlString(Document doc) {
    StringWriter out = new StringWriter();
    try {
      XmlUtils.serialize(doc, out);
    } catch (TransformerException e) {
      throw new IllegalStateException(e);
    }
    return out.toString();
  }
}
