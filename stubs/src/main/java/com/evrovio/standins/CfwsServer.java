/*
 * Stand-in for the CFWS gateway that drives an ILS for ILSPlugin. GET /connectors/<name> answers the
 * connector stubs/data/cfws/<name>.xml to the accounts of stubs/data/cfws/accounts.properties (basic
 * auth). POSTing a connector opens a session ({"id":…}); POST /<id>/run_task/<task> with a JSON body
 * runs one of the connector's tasks on the ILS data it names (stubs/data/cfws/<ils>.json, kept in
 * memory, so changes show in later lists). An unknown session id, or one idle longer than the system
 * property cfws.idle (seconds, default 1800), answers 400 "no such session".
 */
package com.evrovio.standins;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CfwsServer {
  private static final File DIR = new File(StandIns.DATA, "cfws");

  private static class Session {
    final Set<String> tasks = new HashSet<>();
    JSONObject ils;
    JSONObject patron;
    boolean patronPage;
    long used = System.currentTimeMillis();
  }

  private final Map<String, Session> sessions = new HashMap<>();
  private final Map<String, JSONObject> ilses = new HashMap<>();
  private int holds;

  public static HttpServer start(int port) throws IOException {
    Properties accounts = new Properties();
    try (InputStream in = new FileInputStream(new File(DIR, "accounts.properties"))) {
      accounts.load(in);
    }
    CfwsServer cfws = new CfwsServer();
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/connectors/", CfwsServer::connector).setAuthenticator(new BasicAuthenticator("cfws") {
      @Override
      public boolean checkCredentials(String user, String password) {
        return password.equals(accounts.getProperty(user));
      }
    });
    server.createContext("/", cfws::handle);
    server.start();
    return server;
  }

  private static void connector(HttpExchange exchange) throws IOException {
    String name = exchange.getRequestURI().getPath().substring("/connectors/".length());
    File file = new File(DIR, name + ".xml");
    if (name.contains("/") || name.contains("..") || !file.isFile())
      send(exchange, 404, "text/plain", "no such connector");
    else
      send(exchange, 200, "application/xml", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
  }

  private void handle(HttpExchange exchange) throws IOException {
    String[] path = exchange.getRequestURI().getPath().split("/");
    byte[] body = exchange.getRequestBody().readAllBytes();
    if (!exchange.getRequestMethod().equals("POST")) {
      send(exchange, 405, "text/plain", "POST only");
      return;
    }
    try {
      if (path.length >= 3 && path[path.length - 2].equals("run_task"))
        runTask(exchange, path[path.length - 3], path[path.length - 1],
            new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8)));
      else
        open(exchange, body);
    } catch (JSONException e) {
      send(exchange, 400, "text/plain", "bad request: " + e.getMessage());
    }
  }

  /** A new session on the POSTed connector: its tasks and the ILS data it names. */
  private void open(HttpExchange exchange, byte[] body) throws IOException {
    Element connector;
    try {
      connector = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body))
          .getDocumentElement();
    } catch (Exception e) {
      send(exchange, 400, "text/plain", "bad connector: " + e.getMessage());
      return;
    }
    NodeList ils = connector.getElementsByTagName("ils");
    File data = ils.getLength() == 0 ? null : new File(DIR, ils.item(0).getTextContent().trim() + ".json");
    if (!connector.getTagName().equals("connector") || data == null || !data.isFile()) {
      send(exchange, 400, "text/plain", "bad connector: no <connector> with a known <ils>");
      return;
    }
    Session session = new Session();
    session.ils = ilses.get(data.getName());
    if (session.ils == null) {
      session.ils = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
      ilses.put(data.getName(), session.ils);
    }
    NodeList tasks = connector.getElementsByTagName("task");
    for (int i = 0; i < tasks.getLength(); i++)
      session.tasks.add(((Element) tasks.item(i)).getAttribute("name"));
    String id = UUID.randomUUID().toString().replace("-", "");
    sessions.put(id, session);
    send(exchange, 200, "application/json", new JSONObject().put("id", id).toString());
  }

  private void runTask(HttpExchange exchange, String id, String task, JSONObject in) throws IOException {
    long now = System.currentTimeMillis();
    long idle = Long.getLong("cfws.idle", 1800) * 1000;
    sessions.values().removeIf(s -> now - s.used >= idle);
    Session session = sessions.get(id);
    if (session == null) {
      send(exchange, 400, "text/plain", "no such session");
      return;
    }
    session.used = now;
    if (!session.tasks.contains(task)) {
      send(exchange, 404, "text/plain", "no such task: " + task);
      return;
    }
    JSONObject patron = session.patron;
    JSONObject out = new JSONObject();
    if (task.equals("init")) {
      session.patron = session.ils.getJSONObject("patrons").optJSONObject(in.optString("username"));
      session.patronPage = false;
      if (session.patron == null || !session.patron.getString("pin").equals(in.optString("password"))) {
        session.patron = null;
        error(exchange, 403, "ERROR_AUTHENTICATION", "wrong patron or pin");
        return;
      }
      out.put("name", session.patron.getString("name"));
    } else if (patron == null) {
      error(exchange, 403, "ERROR_AUTHENTICATION", "not logged in");
      return;
    } else if (task.equals("go-to-patron-page")) {
      session.patronPage = true;
      out.put("name", patron.getString("name"));
    } else if (task.equals("place-hold")) {
      String record = in.getString("id");
      if (!session.ils.getJSONObject("records").has(record)) {
        error(exchange, 404, "ERROR_NOT_FOUND", "no such record: " + record);
        return;
      }
      out.put("id", "h" + (100 + ++holds)).put("record", record).put("pickup", in.optString("ploc", patron.getString("pickup")))
          .put("status", "pending").put("placed", LocalDate.now().toString());
      patron.getJSONArray("holds").put(out);
    } else if (task.equals("renew-loan") || task.equals("cancel-hold")) {
      if (task.equals("cancel-hold") && !session.patronPage) {
        error(exchange, 409, "ERROR_PAGE", "not on the patron page");
        return;
      }
      JSONArray items = patron.getJSONArray(task.equals("cancel-hold") ? "holds" : "loans");
      int i = 0;
      while (i < items.length() && !items.getJSONObject(i).getString("id").equals(in.getString("id")))
        i++;
      if (i == items.length()) {
        error(exchange, 404, "ERROR_NOT_FOUND", "no such " + task.substring(task.indexOf('-') + 1) + ": " + in.getString("id"));
        return;
      }
      if (task.equals("cancel-hold")) {
        out = (JSONObject) items.remove(i);
      } else {
        out = items.getJSONObject(i);
        out.put("due", LocalDate.parse(out.getString("due")).plusDays(session.ils.getInt("loanDays")).toString());
        out.put("renewals", Integer.toString(Integer.parseInt(out.getString("renewals")) + 1));
      }
    } else if (task.startsWith("get-") && patron.has(task.substring(4))) {
      if (!session.patronPage) {
        error(exchange, 409, "ERROR_PAGE", "not on the patron page");
        return;
      }
      JSONArray items = patron.getJSONArray(task.substring(4));
      JSONArray results = new JSONArray();
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.getJSONObject(i);
        JSONObject result = new JSONObject();
        JSONObject record = session.ils.getJSONObject("records").optJSONObject(item.optString("record"));
        if (record != null)
          for (String key : record.keySet())
            result.put(key, new JSONArray().put(record.getString(key)));
        for (String key : item.keySet())
          result.put(key, new JSONArray().put(item.getString(key)));
        results.put(result);
      }
      out.put("hits", new JSONArray().put(items.length())).put("results", results);
    } else {
      send(exchange, 404, "text/plain", "no such task: " + task);
      return;
    }
    send(exchange, 200, "application/json", out.toString());
  }

  private static void error(HttpExchange exchange, int status, String name, String message) throws IOException {
    send(exchange, status, "application/json", new JSONObject().put("error", name).put("message", message).toString());
  }

  private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
    byte[] body = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
