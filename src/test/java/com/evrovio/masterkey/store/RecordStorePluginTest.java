/*
 * Exercises the recordstore command end to end through HTTP requests to the running web app. It
 * covers creating a record from a posted hit, reading, paging, deleting, emailing the record as an
 * attachment, and the status codes of bad requests. Records persist between tests, so counts are
 * checked as lower bounds or after the store is emptied.
 */
package com.evrovio.masterkey.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovio.standins.StandIns;
import com.evrovio.standins.WebApp;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

public class RecordStorePluginTest {
  private final WebApp web = new WebApp();

  /**
   * Posts a hit with echo=yes, checks the echoed recid, and returns the numeric store id taken
   * from the first id element.
   */
  private String create(String recid) throws Exception {
    HttpResponse<String> r = web.post("/sp/?command=recordstore&action=create&echo=yes",
        "<hit><recid>" + recid + "</recid><md-title>A title</md-title></hit>");
    assertEquals(r.body(), 200, r.statusCode());
    assertTrue(r.body(), r.body().contains("<status>ok</status>") && r.body().contains("<recid>" + recid + "</recid>"));
    Matcher m = Pattern.compile("<id>(\\d+)</id>").matcher(r.body());
    assertTrue(r.body(), m.find());
    return m.group(1);
  }

  @Test
  public void createReadListDelete() throws Exception {
    String id = create("title a author b");
    String read = web.get("/sp/?command=recordstore&action=read&id=" + id).body();
    assertTrue(read, read.contains("<mergekey>title a author b</mergekey>") && read.contains("<md-title>A title</md-title>"));
    create("second");
    String list = web.get("/sp/?command=recordstore&action=list&start=0&max=1").body();
    // With max=1 exactly one record is listed, so splitting on "<record>" gives two pieces.
    assertTrue(list, list.contains("<max>1</max>") && list.split("<record>").length == 2);
    int count = Integer.parseInt(list.replaceAll("(?s).*<count>(\\d+)</count>.*", "$1"));
    // Other tests may leave records behind, so the total only has to cover the two created here.
    assertTrue(count >= 2);
    assertEquals(200, web.get("/sp/?command=recordstore&action=delete&id=" + id).statusCode());
    // Reading a deleted id is a server error (500), unlike a malformed id.
    assertEquals(500, web.get("/sp/?command=recordstore&action=read&id=" + id).statusCode());
  }

  @Test
  public void listOfAnEmptyStore() throws Exception {
    // Deletes listed records in pages of up to 100 until a list shows none, so the empty-store
    // check holds whatever earlier tests created.
    for (String list; (list = web.get("/sp/?command=recordstore&action=list&max=100").body()).contains("<record>");) {
      Matcher m = Pattern.compile("<record><id>(\\d+)</id>").matcher(list);
      while (m.find())
        assertEquals(200, web.get("/sp/?command=recordstore&action=delete&id=" + m.group(1)).statusCode());
    }
    HttpResponse<String> r = web.get("/sp/?command=recordstore&action=list&start=0");
    assertEquals(r.body(), 200, r.statusCode());
    assertTrue(r.body(), r.body().contains("<count>0</count><records/>"));
  }

  @Test
  public void emailSendsTheRecordAsAttachment() throws Exception {
    String id = create("mailed record");
    int before = StandIns.mail().getReceivedMessages().length;
    HttpResponse<String> r = web.get("/sp/?command=recordstore&action=email&to=a@localhost&to=b@localhost&id=" + id);
    assertTrue(r.body(), r.body().contains("<status>ok</status>"));
    MimeMessage[] mails = StandIns.mail().getReceivedMessages();
    // Two to parameters produce two received messages, and the last one is inspected.
    assertEquals(before + 2, mails.length);
    MimeMultipart parts = (MimeMultipart) mails[mails.length - 1].getContent();
    // Part 0 is the body and part 1 is the record attachment, named after the store id.
    assertEquals("record_" + id + ".xml", parts.getBodyPart(1).getFileName());
    assertTrue(String.valueOf(parts.getBodyPart(1).getContent()).contains("<recid>mailed record</recid>"));
  }

  @Test
  public void errorPaths() throws Exception {
    // Each case pairs a query suffix with the expected status. A missing or unknown action, a
    // missing or non-numeric id, an out-of-range start, max of 0 and email without a recipient
    // give 400; an unknown numeric id gives 500 on read but 400 on email.
    String[][] cases = {
        { "", "400" }, { "&action=fly", "400" }, { "&action=read", "400" }, { "&action=read&id=x1", "400" },
        { "&action=read&id=999999", "500" }, { "&action=list&start=999999", "400" }, { "&action=list&max=0", "400" },
        { "&action=email&id=1", "400" }, { "&action=email&to=a@localhost&id=999999", "400" } };
    for (String[] c : cases)
      assertEquals(c[0], Integer.parseInt(c[1]), web.get("/sp/?command=recordstore" + c[0]).statusCode());
    assertEquals(400, web.get("/sp/?command=nosuchcommand").statusCode());
    assertEquals(400, web.get("/sp/").statusCode());
  }
}
