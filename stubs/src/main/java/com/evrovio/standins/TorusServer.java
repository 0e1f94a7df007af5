/*
 * Stand-in for the Torus servers (identities, master identities, and per realm the target categories
 * and searchable targets): GET /torus/<name>/records/?query=... answers the <records> of
 * stubs/data/torus/<name>.xml whose layer matches the query; 404 for an unknown <name>, 400 for a
 * query it cannot read. A query is terms joined by "and": field="value" (the layer's field has that
 * text), field encloses/net.ipAddress "ip" (the field's IP ranges contain ip), "" (all records), then
 * optionally "sortby field". Without a query all records are answered.
 */
package com.evrovio.standins;

import com.evrovio.utils.IpRangeSet;
import com.evrovio.utils.XmlUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TorusServer {
  private static final Pattern TERM = Pattern.compile("\\s*(?:(\\w+)\\s*(=|encloses/net\\.ipAddress)\\s*)?"
      + "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*(?:(and)\\s+|sortby\\s+(\\w+)\\s*$|$)");

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/torus/", TorusServer::handle);
    server.start();
    return server;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    File file = new File(new File(StandIns.DATA, "torus"), path.replaceAll("^/torus/|/records/?$", "") + ".xml");
    if (path.contains("..") || !path.matches("/torus/.+/records/?") || !file.isFile()) {
      send(exchange, 404, "No such torus: " + path);
      return;
    }
    String query = "\"\"";
    for (String param : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&"))
      if (param.startsWith("query="))
        query = URLDecoder.decode(param.substring("query=".length()), StandardCharsets.UTF_8);
    try (InputStream in = new FileInputStream(file)) {
      NodeList all = XmlUtils.parse(in).getDocumentElement().getElementsByTagName("record");
      List<Element> records = new ArrayList<Element>();
      for (int i = 0; i < all.getLength(); i++)
        records.add((Element) all.item(i));
      Document answer = XmlUtils.newDoc("records");
      for (Element record : select(records, query))
        answer.getDocumentElement().appendChild(answer.importNode(record, true));
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      XmlUtils.serialize(answer, body);
      exchange.getResponseHeaders().set("Content-Type", "application/xml;charset=UTF-8");
      exchange.sendResponseHeaders(200, body.size());
      try (OutputStream out = exchange.getResponseBody()) {
        body.writeTo(out);
      }
    } catch (IllegalArgumentException e) {
      send(exchange, 400, "Cannot read the query " + query + ": " + e.getMessage());
    } catch (SAXException | TransformerException e) {
      send(exchange, 500, e.getMessage());
    }
  }

  /** The records matching the query, in their order or sorted by the sortby field. */
  private static List<Element> select(List<Element> records, String query) {
    List<Element> selected = new ArrayList<Element>(records);
    Matcher m = TERM.matcher(query);
    for (int pos = 0;; pos = m.end()) {
      if (!m.region(pos, query.length()).lookingAt())
        throw new IllegalArgumentException("no term at " + pos);
      String field = m.group(1), op = m.group(2), value = m.group(3).replaceAll("\\\\(.)", "$1");
      selected.removeIf(record -> !matches(fields(record), field, op, value));
      String sortBy = m.group(5);
      if (sortBy != null)
        selected.sort(Comparator.comparing(record -> fields(record).getOrDefault(sortBy, "")));
      if (m.group(4) == null)
        return selected;
    }
  }

  private static boolean matches(Map<String, String> fields, String field, String op, String value) {
    if (field == null)
      return value.isEmpty() || fields.containsValue(value);
    String text = fields.get(field);
    if (text == null)
      return false;
    return op.equals("=") ? text.equals(value) : new IpRangeSet(text).contains(value);
  }

  /** The fields of a record's (first) layer: element name to text. */
  private static Map<String, String> fields(Element record) {
    Map<String, String> fields = new HashMap<String, String>();
    Node layer = record.getFirstChild();
    while (layer != null && layer.getNodeType() != Node.ELEMENT_NODE)
      layer = layer.getNextSibling();
    for (Node n = layer == null ? null : layer.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.ELEMENT_NODE)
        fields.put(n.getNodeName(), n.getTextContent().trim());
    return fields;
  }

  private static void send(HttpExchange exchange, int status, String text) throws IOException {
    byte[] body = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
