/*
 * Tests the statistics module through the access logs it writes under target/statistics, one file
 * per realm, where "-" is the log without a realm. Each test has a unique marker, used as window
 * id and as the pz:xslt setting, so read keeps only that test's lines. lines waits for the
 * expected number of lines and then a further 1.5 s, so duplicates written late still fail the
 * size checks. The tests cover record reads, repeats within the delay and finished searches.
 */
package com.evrovio.serviceproxy.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovio.standins.WebApp;

import java.io.File;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The statistics module of /sp (delays of 1 s in the example configuration) and its realm logs in target/statistics. */
public class StatisticsPluginTest {
  private static final String ROME = "title+a+history+of+rome+author+smith+john";
  private static final String WAR = "title+the+art+of+war+author+sun+tzu";
  /**
   * JUnit makes one instance per test method, so each test gets its own marker.
   */
  private final String marker = "m" + System.nanoTime();
  private final WebApp web = new WebApp();

  private static String get(WebApp web, String query) throws Exception {
    HttpResponse<String> r = web.get("/sp/?" + query);
    assertEquals(query + ": " + r.body(), 200, r.statusCode());
    return r.body();
  }

  /** A session (window `marker`) whose init document gives lib1 the pz:xslt `marker`, after a search. */
  private void search(WebApp web, String query) throws Exception {
    String init = new String(Files.readAllBytes(Paths.get("stubs/data/init.xml")), StandardCharsets.UTF_8);
    // Puts pz:xslt before each pz:url setting; the status of this post is not checked.
    web.post("/sp/?command=init", init.replace("<setting name=\"pz:url\"", "<setting name=\"pz:xslt\" value=\"" + marker
        + "\"/><setting name=\"pz:url\""));
    get(web, "command=search&windowid=" + marker + "&query=" + query);
  }

  /** The decoded lines of the realm's log that name the marker, once `expected` are there (or 10 s passed) and 1.5 s more. */
  private List<String> lines(String realm, int expected) throws Exception {
    // Polls every 200 ms until enough lines appear or 10 s pass.
    for (long end = System.currentTimeMillis() + 10000; read(realm).size() < expected && System.currentTimeMillis() < end; )
      Thread.sleep(200);
    Thread.sleep(1500);
    return read(realm);
  }

  private List<String> read(String realm) throws Exception {
    // A missing log file counts as no lines.
    File log = new File("target/statistics/access_" + realm + ".log");
    List<String> found = new ArrayList<String>();
    for (String line : log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>())
      if (URLDecoder.decode(line, "UTF-8").contains(marker))
        found.add(line.startsWith("127.0.0.1 - " + realm + " [") ? URLDecoder.decode(line, "UTF-8") : "BAD " + line);
    return found;
  }

  private static int count(List<String> lines, String part) {
    int n = 0;
    for (String line : lines)
      n += line.contains(part) ? 1 : 0;
    return n;
  }

  @Test
  public void readingARecordAndThenAnotherLogsTheFirst() throws Exception {
    search(web, "history");
    String rome = get(web, "command=record&windowid=" + marker + "&id=" + ROME);
    get(web, "command=record&windowid=" + marker + "&id=title+history+of+art+author+gray+pat");
    // Reading a second record releases the first for logging, so two lines are expected.
    List<String> lines = lines("-", 2);
    // A line must hold the request line with "+" decoded to spaces, status 200 and the response
    // length in UTF-8 bytes.
    String line = "\"GET /sp/?command=record&windowid=" + marker + "&id=" + ROME.replace('+', ' ') + " HTTP/1.1\" 200 "
        + rome.getBytes(StandardCharsets.UTF_8).length;
    assertTrue(lines.toString(), lines.size() == 2 && count(lines, line) == 1);
  }

  @Test
  public void aRecordReadAgainWithinTheDelayIsLoggedOnceInItsSessionsRealm() throws Exception {
    search(web, "war");
    get(web, "command=record&windowid=" + marker + "&id=" + WAR);
    get(web, "command=record&windowid=" + marker + "&id=" + WAR);
    get(web, "command=record&windowid=" + marker + "&id=" + WAR + "&offset=1");
    // meanwhile another user, of realm demo, reads another record
    WebApp demo = new WebApp();
    get(demo, "command=auth&action=login&username=demo&password=demo-pw");
    search(demo, "rome");
    get(demo, "command=record&windowid=" + marker + "&id=" + ROME);
    // Three reads of the war record, one with offset=1, within the delay make one line.
    List<String> lines = lines("-", 1);
    assertTrue(lines.toString(), lines.size() == 1 && lines.get(0).contains("&id=title the art of war"));
    // The demo user's read lands in realm demo's own log.
    lines = lines("demo", 1);
    assertTrue(lines.toString(), lines.size() == 1 && lines.get(0).contains("&id=title a history of rome"));
  }

  @Test
  public void aFinishedSearchLogsItsLatestTargetResultWithUriAndXslt() throws Exception {
    search(web, "war");
    get(web, "command=show&windowid=" + marker);
    get(web, "command=show&windowid=" + marker);
    // Two shows of one finished search give a single TARGETS line.
    List<String> lines = lines("-", 1);
    assertEquals(lines.toString(), 1, lines.size());
    assertTrue(lines.get(0), lines.get(0).matches("127\\.0\\.0\\.1 - - \\[.+\\] \"TARGETS <\\?xml.*<bytarget>.* HTTP/1\\.1\" 200 \\d+")
        && lines.get(0).contains("<id>lib1</id><uri>http://localhost:9004/sru/lib1</uri><xslt>" + marker + "</xslt><name>")
        && lines.get(0).contains("<id>lib2</id><uri>lib2</uri><xslt></xslt><name>"));
  }

  @Test
  public void eachSearchIsLoggedOnceAlsoWhenTheNextOneStartsWithinTheDelay() throws Exception {
    search(web, "war");
    get(web, "command=show&windowid=" + marker);
    assertEquals(1, lines("-", 1).size());
    get(web, "command=show&windowid=" + marker);
    get(web, "command=search&windowid=" + marker + "&query=history");
    get(web, "command=show&windowid=" + marker);
    get(web, "command=search&windowid=" + marker + "&query=rome");
    get(web, "command=show&windowid=" + marker);
    List<String> lines = lines("-", 3);
    // Each search must be logged exactly once, and only one of the three lines shows 6 hits.
    assertTrue(lines.toString(), lines.size() == 3 && count(lines, "<id>big</id><uri>big</uri><xslt></xslt><name>Union Catalogue</name><hits>6</hits>") == 1
        && count(lines, "<hits>6</hits>") == 1);
  }
}
