/*
 * Exercises the relay plugin end to end over HTTP: each test posts the init document from
 * stubs/data/init.xml to /sp/?command=init on its own WebApp, then sends commands as query strings
 * and asserts on status codes and substrings of the XML answers. The first test also counts
 * pazpar2 sessions by asking the server on localhost:9004 directly, so it can tell when the proxy
 * opens one. The other tests cover search results, record locations, separate windows, browse, a
 * service with a single record map, and the error status and code of each failing path.
 */
package com.evrovio.serviceproxy.plugins.ag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrovio.standins.WebApp;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class AgRelayPluginTest {
  /**
   * Read once when the class loads, with the path resolved against the working directory; a read
   * failure becomes an IllegalStateException, so every test in the class fails to start.
   */
  private static final String INIT_DOC = read("stubs/data/init.xml");
  private final WebApp web = new WebApp();

  private static String read(String path) {
    try {
      return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The assertion message carries the query and the answer body, so a non-200 reply shows what the
   * proxy said.
   */
  private String get(String query) throws Exception {
    HttpResponse<String> r = web.get("/sp/?" + query);
    assertEquals(query + ": " + r.body(), 200, r.statusCode());
    return r.body();
  }

  /**
   * includeDebug=yes asks for the generated service in a debug element, and the first test relies
   * on it; a failed assertion prints the answer body.
   */
  private String init(String doc) throws Exception {
    HttpResponse<String> r = web.post("/sp/?command=init&includeDebug=yes", doc);
    assertEquals(r.body(), 200, r.statusCode());
    return r.body();
  }

  /** The number of the pazpar2 stand-in's latest session (its ids count up), by making one. */
  private static int lastPz2Session() throws Exception {
    // Goes straight to pazpar2 and not through the proxy, so every call itself opens one session
    // that later counts must include.
    String init = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
        "http://localhost:9004/search.pz2?command=init")).build(), HttpResponse.BodyHandlers.ofString()).body();
    // (?s) lets the dots span newlines so the whole body is replaced by the captured digits; if
    // there is no session element the body stays unchanged and parseInt throws.
    return Integer.parseInt(init.replaceAll("(?s).*<session>(\\d+)</session>.*", "$1"));
  }

  @Test
  public void initAnswersOkWithTheGeneratedServiceAndDelaysThePazpar2Session() throws Exception {
    WebApp.base();
    int before = lastPz2Session();
    String init = init(INIT_DOC);
    // The jsessionid must hold at least one non-blank character; an empty element does not match.
    assertTrue(init, init.contains("<status>OK</status>") && init.matches("(?s).*<jsessionid>\\S+</jsessionid>.*"));
    assertTrue(init, init.contains("<debug>") && init.contains("name=\"title\"") && init.contains("termlist=\"yes\"")
        && init.contains("value=\"Northfield Public Library\""));
    // A second init without includeDebug gives no debug element; it falls between the two probes
    // too, so it must not open a pazpar2 session either.
    assertFalse(web.post("/sp/?command=init", INIT_DOC).body().contains("<debug>"));
    // JUST_IN_TIME_PZ2_INIT: no pazpar2 session until the first command
    assertEquals(before + 1, lastPz2Session());
    get("command=ping");
    // With before = N and the first probe at N+1, ping opens the delayed session N+2 and this
    // probe gets N+3; a session opened by either init would raise both counts.
    assertEquals(before + 3, lastPz2Session());
  }

  @Test
  public void searchSessionAndWindows() throws Exception {
    init(INIT_DOC);
    get("command=search&query=history");
    String show = get("command=show&start=0&num=20");
    assertTrue(show, show.contains("<md-title>A History of Rome</md-title>") && show.contains("<activeclients>0</activeclients>"));
    // Takes the first recid that contains lowercase "rome"; its text has characters that must be
    // URL-encoded before going back in a query.
    Matcher recid = Pattern.compile("<recid>([^<]*rome[^<]*)</recid>").matcher(show);
    assertTrue(show, recid.find());
    String id = URLEncoder.encode(recid.group(1), "UTF-8");
    String record = get("command=record&id=" + id);
    assertTrue(record, record.contains("name=\"Northfield Public Library\"") && record.contains("name=\"Union Catalogue\""));
    // offset=0 asks for the record of one location only, so the second library's name must be
    // absent.
    String offset = get("command=record&id=" + id + "&offset=0");
    assertTrue(offset, offset.contains("Rome") && !offset.contains("Union Catalogue"));
    String bytarget = get("command=bytarget");
    assertTrue(bytarget, bytarget.contains("<id>lib1</id>") && bytarget.contains("<id>big</id>"));
    assertTrue(get("command=termlist&name=subject").contains("Rome"));
    // another window: its own pazpar2 session, made from the first init document
    get("command=search&query=gardening&windowid=w2");
    String w2 = get("command=show&windowid=w2");
    assertTrue(w2, w2.contains("Gardening") && w2.contains("Eastbrook College Library") && !w2.contains("Rome"));
    assertTrue(get("command=show").contains("Rome"));
  }

  @Test
  public void browseScansTheBrowseTarget() throws Exception {
    init(INIT_DOC);
    String scan = get("command=browse&rpn=" + URLEncoder.encode("title=history", "UTF-8") + "&maxterms=2");
    // With maxterms=2 the answer holds two term elements, and split on "<term>" gives 3 pieces:
    // the text before the first term plus one piece after each term.
    assertTrue(scan, scan.contains("<value>Ocean Life</value>") && scan.split("<term>").length == 3);
  }

  @Test
  public void serviceWithOneRecordMap() throws Exception {
    // The lazy .*? with (?s) removes only the xml recordMap element, across lines, so the
    // generated service must keep the MARC mapping and lose the XML one; the next line removes the
    // other map instead.
    String marcOnly = init(INIT_DOC.replaceAll("(?s)<recordMap type=\"xml\">.*?</recordMap>", ""));
    assertTrue(marcOnly, marcOnly.contains("select=\"tmarc:d245\"") && !marcOnly.contains("select=\"Title\""));
    String xmlOnly = init(INIT_DOC.replaceAll("(?s)<recordMap type=\"marc\">.*?</recordMap>", ""));
    assertTrue(xmlOnly, xmlOnly.contains("select=\"Title\"") && !xmlOnly.contains("tmarc:d245"));
    // The session from the last, xml-only init must still serve a search.
    assertTrue(get("command=search&query=history").contains("<status>OK</status>"));
  }

  @Test
  public void errorPaths() throws Exception {
    // No init has been posted to this WebApp yet, so a search is refused with 500.
    HttpResponse<String> r = web.get("/sp/?command=search&query=a");
    assertTrue(r.statusCode() + r.body(), r.statusCode() == 500 && r.body().contains("Session not initialized or expired"));
    // An unclosed root element, an unknown recordMap type and a target with no id: each must be
    // refused with 400.
    String[] badDocs = { "<init>", INIT_DOC.replace("type=\"xml\"", "type=\"json\""),
        INIT_DOC.replace("<target id=\"big\">", "<target>") };
    for (String doc : badDocs)
      assertEquals(doc, 400, web.post("/sp/?command=init", doc).statusCode());
    init(INIT_DOC);
    assertEquals(400, web.get("/sp/?command=browse").statusCode());
    r = web.get("/sp/?command=search");
    // HTTP 417 carries the pazpar2 error code in the body: 2 for the missing query, 4 for the
    // unknown record id and 1 for the expired session below.
    assertTrue(r.body(), r.statusCode() == 417 && r.body().contains("code=\"2\""));
    r = web.get("/sp/?command=record&id=nosuch");
    assertTrue(r.body(), r.statusCode() == 417 && r.body().contains("code=\"4\""));
    System.setProperty("pazpar2.idle", "1"); // pazpar2 forgets the idle session
    try {
      // 1200 ms of silence is past the 1 s idle limit set just above, so the session is gone by
      // the next show.
      Thread.sleep(1200);
      r = web.get("/sp/?command=show");
      assertTrue(r.body(), r.statusCode() == 417 && r.body().contains("code=\"1\""));
    } finally {
      // Cleared in finally so the short idle time cannot leak into other tests, even when the
      // assertion fails.
      System.clearProperty("pazpar2.idle");
    }
    // Without the browse element the service has no browse target, so browse gives 500 instead of
    // a scan.
    init(INIT_DOC.replace("<browse target=\"lib1\"/>", ""));
    r = web.get("/sp/?command=browse&rpn=title%3Da");
    assertTrue(r.body(), r.statusCode() == 500 && r.body().contains("Missing browse target"));
  }
}
