/*
 * Covers the record cache's basket over HTTP: a session is built with init, search and show, then
 * records are added from the latest record or from a show hit, listed, read and deleted, and the
 * sp-cache tag is checked on record and show answers. One test drives RecordCacheDao directly from
 * two threads to check that listing survives concurrent changes, and another checks the capped
 * list of recently read records.
 */
package com.evrovio.serviceproxy.plugins.recordcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovio.serviceproxy.plugins.utils.Pz2Record;
import com.evrovio.standins.WebApp;
import com.evrovio.utils.XmlUtils;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.w3c.dom.Document;

public class RecordCachePluginTest {
  /**
   * Recids as the show answers for the history search give them; they contain spaces, so id()
   * encodes them.
   */
  static final String ROME = "title a history of rome author smith john";
  static final String NATURAL = "title natural history author field ann";
  private final WebApp web = new WebApp();

  private String get(String query) throws Exception {
    HttpResponse<String> r = web.get("/sp/?" + query);
    assertEquals(query + ": " + r.body(), 200, r.statusCode());
    return r.body();
  }

  /**
   * Returns a whole query fragment with a leading ampersand, ready to append to a command.
   */
  private String id(String recid) throws Exception {
    return "&id=" + URLEncoder.encode(recid, "UTF-8");
  }

  /**
   * Collects every recid in document order, so list answers can be compared with List.of in order.
   */
  private List<String> recids(String body) {
    List<String> ids = new ArrayList<String>();
    Matcher m = Pattern.compile("<recid>([^<]*)</recid>").matcher(body);
    while (m.find())
      ids.add(m.group(1));
    return ids;
  }

  /**
   * Leaves a latest show result in place, which basket create with source=show takes its hit from.
   */
  private void session() throws Exception {
    assertEquals(200, web.post("/sp/?command=init", new String(Files.readAllBytes(Paths.get("stubs/data/init.xml")), "UTF-8")).statusCode());
    get("command=search&query=history");
    get("command=show");
  }

  @Test
  public void basketCreateReadListDeleteAndSpCacheTags() throws Exception {
    session();
    get("command=record" + id(ROME));
    assertTrue(get("command=basket&action=create&source=record").contains("<status>OK</status>"));
    assertTrue(get("command=basket&action=create&source=show" + id(NATURAL)).contains("<status>OK</status>"));
    // An unknown id is reported as ERROR in a 200 answer; get would fail on any other status.
    assertTrue(get("command=basket&action=create&source=show&id=nosuch").contains("<status>ERROR</status>"));
    assertEquals(List.of(ROME, NATURAL), recids(get("command=basket&action=list")));
    String read = get("command=basket&action=read" + id(NATURAL));
    assertTrue(read, read.contains("<md-title>Natural History</md-title>") && !read.contains("Rome"));
    assertTrue(get("command=record" + id(ROME)).contains("<sp-cache>yes</sp-cache>"));
    // Three pieces mean two tagged hits, ROME and NATURAL; after the delete below, two pieces mean
    // one.
    assertEquals(3, get("command=show").split("<sp-cache>yes</sp-cache>").length);
    get("command=basket&action=delete" + id(NATURAL));
    assertEquals(List.of(ROME), recids(get("command=basket&action=list")));
    assertEquals(2, get("command=show").split("<sp-cache>yes</sp-cache>").length);
    get("command=basket&action=delete");
    assertEquals(List.of(), recids(get("command=basket&action=list&section=all")));
    assertTrue(!get("command=record" + id(ROME)).contains("sp-cache"));
  }

  @Test
  public void createWithoutASearchSession() throws Exception {
    // With no init, and so no search session, both sources fail with an ERROR message in a 200
    // answer.
    assertTrue(get("command=basket&action=create&source=record").contains("<status>ERROR</status><message>Could not find a record"));
    assertTrue(get("command=basket&action=create&source=show" + id(ROME)).contains("<status>ERROR</status><message>Could not find search"));
  }

  @Test
  public void listingWhileAnotherRequestChangesTheBasket() throws Exception {
    RecordCacheDao dao = new RecordCacheDao(3, 50);
    // Minimal records that hold only a recid, r0 to r39.
    Pz2Record[] records = new Pz2Record[40];
    for (int i = 0; i < records.length; i++) {
      Document doc = XmlUtils.newDoc("record");
      XmlUtils.appendTextNode(doc.getDocumentElement(), "recid", "r" + i);
      records[i] = new Pz2Record(doc);
    }
    AtomicBoolean done = new AtomicBoolean();
    // Step i adds r(i mod 40) and deletes r((i+1) mod 40), so the basket changes all the time:
    // step 0 adds r0 and drops r1, step 39 adds r39 and drops r0.
    Thread changes = new Thread(() -> {
      for (int i = 0; !done.get(); i++) {
        dao.create(records[i % 40], "basket");
        dao.delete("r" + (i + 1) % 40);
      }
    });
    changes.start();
    try {
      // Lists for one second while the other thread writes; the test passes when neither listing
      // call throws in this thread.
      for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;) {
        dao.list();
        dao.listSelected();
      }
    } finally {
      // In finally, so the writer thread stops and is joined even when a listing call throws.
      done.set(true);
      changes.join();
    }
  }

  @Test
  public void viewedKeepsTheLastRecordsRead() throws Exception {
    session();
    String[] read = { "title history of science author clark ed", "title history of music author bach carl",
        "title world history author stone lee", ROME };
    for (String recid : read)
      get("command=record" + id(recid));
    // MAX_VIEWED_SIZE = 3
    assertEquals(List.of(read[1], read[2], read[3]), recids(get("command=basket&action=list&section=viewed")));
    get("command=basket&action=create&source=show" + id(NATURAL));
    List<String> all = recids(get("command=basket&action=list&section=all"));
    // The three viewed records plus the NATURAL basket entry make four under section=all.
    assertTrue(all.toString(), all.size() == 4 && all.contains(NATURAL) && all.contains(ROME));
  }
}
