/*
 * Gives enrichment tests one /sp session, started by the constructor with a patched init document;
 * get and record then query that session and demand status 200.
 */
package com.evrovio.serviceproxy.plugins;

import static org.junit.Assert.assertEquals;

import com.evrovio.standins.WebApp;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Test helper: one browser on /sp with a session made from stubs/data/init.xml plus extra target settings. */
class EnrichmentBrowser {
  /**
   * Record ids are space-separated title and author keys; record URL-encodes them.
   */
  static final String ROME = "title a history of rome author smith john";
  static final String WAR = "title the art of war author sun tzu";
  private final WebApp web = new WebApp();

  /** settings: target, name, value, target, name, value, ... */
  EnrichmentBrowser(String... settings) throws Exception {
    String doc = new String(Files.readAllBytes(Paths.get("stubs/data/init.xml")), StandardCharsets.UTF_8);
    // Settings are read in threes, so a trailing group of fewer than three is dropped. A target id
    // missing from the file leaves the document unchanged.
    for (int i = 0; i + 2 < settings.length; i += 3)
      doc = doc.replace("<target id=\"" + settings[i] + "\">", "<target id=\"" + settings[i] + "\"><setting name=\""
          + settings[i + 1] + "\" value=\"" + settings[i + 2] + "\"/>");
    assertEquals(200, web.post("/sp/?command=init", doc).statusCode());
  }

  String get(String query) throws Exception {
    HttpResponse<String> r = web.get("/sp/?" + query);
    assertEquals(query + ": " + r.body(), 200, r.statusCode());
    return r.body();
  }

  String record(String recid, String more) throws Exception {
    // "more" is appended raw, so pass it encoded and starting with "&", as in "&offset=1".
    return get("command=record&id=" + URLEncoder.encode(recid, StandardCharsets.UTF_8) + more);
  }

  static int count(String body, String part) {
    // Split with limit -1 keeps trailing empty strings, so "aXbX" split on "X" gives three pieces,
    // counted as 2; part is a regex.
    return body.split(part, -1).length - 1;
  }
}
