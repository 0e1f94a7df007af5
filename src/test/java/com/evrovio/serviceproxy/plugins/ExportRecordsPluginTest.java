package com.evrovio.serviceproxy.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovio.standins.StandIns;
import com.evrovio.standins.WebApp;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

public class ExportRecordsPluginTest {
  /**
   * Record id fragments with "+" for spaces, appended straight to query strings.
   */
  private static final String ROME = "&id=title+a+history+of+rome+author+smith+john";
  private static final String NATURAL = "&id=title+natural+history+author+field+ann";
  private final WebApp web = new WebApp();

  private String get(String query) throws Exception {
    HttpResponse<String> r = web.get("/sp/?" + query);
    assertEquals(query + ": " + r.body(), 200, r.statusCode());
    return r.body();
  }

  /** A session with the search "history" shown, "A History of Rome" read and "Natural History" in the basket. */
  private void session() throws Exception {
    // The init must come first so that the search has targets to run on.
    assertEquals(200, web.post("/sp/?command=init", new String(Files.readAllBytes(Paths.get("stubs/data/init.xml")), "UTF-8")).statusCode());
    get("command=search&query=history");
    get("command=show");
    get("command=basket&action=create&source=show" + NATURAL);
    get("command=record" + ROME);
  }

  @Test
  public void getFileGivesOneRisFileOrAZip() throws Exception {
    session();
    // One record in one format comes back as a single RIS attachment named output.ris.
    HttpResponse<String> ris = web.get("/sp/?command=export&action=getfile&source=record&output=ris");
    assertEquals("attachment;filename=output.ris", ris.headers().firstValue("Content-disposition").orElse(""));
    // RIS_FIELD_MAP: CN, AV and PY added, Y1 left out
    assertEquals("TY  - BOOK\r\nTI  - A History of Rome\r\nAU  - Smith, John\r\nSN  - 9780140441079\r\nKW  - History\r\n"
        + "KW  - Rome\r\nAV  - Main floor\r\nPY  - 1999\r\nCN  - 937 SMI\r\nER  - \r\n", ris.body());
    get("command=basket&action=create&source=record");
    // Two records in two formats give four files, numbered by basket position: output-1 is Natural
    // History and output-2 is Rome. The .ris files are RIS and the .xml files are the "sp" output.
    // getBytes is used because the zip is binary.
    HttpResponse<byte[]> zip = web.getBytes("/sp/?command=export&action=getfile&source=basket&output=ris&output=sp");
    assertEquals("application/zip", zip.headers().firstValue("Content-Type").orElse(""));
    // TreeMap sorts the entry names, so the key list below has a fixed order.
    Map<String, String> files = new TreeMap<String, String>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null;)
        files.put(e.getName(), new String(in.readAllBytes(), "UTF-8"));
    }
    assertEquals("[output-1.ris, output-1.xml, output-2.ris, output-2.xml]", files.keySet().toString());
    // RIS_MEDIUM_TY_MAP: dvd=MPCT
    assertTrue(files.toString(), files.get("output-1.ris").startsWith("TY  - MPCT\r\nTI  - Natural History\r\n")
        && files.get("output-2.xml").contains("<recid>title a history of rome author smith john</recid>"));
  }

  @Test
  public void sendMailWithLinksAndAttachmentsThroughAuthenticatedSmtp() throws Exception {
    session();
    int before = StandIns.mail().getReceivedMessages().length;
    String r = get("command=export&action=sendmail&source=basket&output=url&output=ris&output=sp&emailto=reader@localhost");
    assertTrue(r, r.contains("<status>OK</status>"));
    MimeMessage[] mails = StandIns.mail().getReceivedMessages();
    assertEquals(before + 1, mails.length);
    MimeMessage mail = mails[before];
    assertEquals("export@localhost", mail.getFrom()[0].toString());
    assertEquals("Evrovio Search record export ( RIS SP XML format Links )", mail.getSubject());
    MimeMultipart parts = (MimeMultipart) mail.getContent();
    // Part 0 is the body with one link per record, from output=url; the link carries the record id
    // and a title-and-author query.
    assertTrue(String.valueOf(parts.getBodyPart(0).getContent()).contains("Record 1: <a href=\"http://localhost:8080/search/?"
        + "recid=title+natural+history+author+field+ann&recordquery=ti%3D%22Natural+History%22+and+au%3D%22Field%2C+Ann%22\">"
        + "Natural History, Field, Ann</a>"));
    // After the body come one attachment for each file format and then index.html.
    assertEquals("RIS-1.ris SYSTEM-1.xml index.html", parts.getBodyPart(1).getFileName() + " "
        + parts.getBodyPart(2).getFileName() + " " + parts.getBodyPart(3).getFileName());
    assertTrue(new String(parts.getBodyPart(1).getInputStream().readAllBytes(), "UTF-8").contains("TI  - Natural History"));
    get("command=export&action=sendmail&source=show&output=ris&emailto=reader@localhost&emailfrom=me@localhost" + ROME);
    // Without emailfrom the sender is export@localhost; with it, that address is used.
    assertEquals("me@localhost", StandIns.mail().getReceivedMessages()[before + 1].getFrom()[0].toString());
  }

  @Test
  public void errorPaths() throws Exception {
    session();
    // These rows give 400: an unknown action, an unknown source, an unknown output, sendmail with
    // no emailto, and the show source with no id.
    String[] badRequests = { "action=fly&source=record&output=ris", "action=getfile&source=fly&output=ris",
        "action=getfile&source=record&output=ris&output=fly", "action=sendmail&source=record&output=ris",
        "action=getfile&source=show&output=ris" };
    for (String query : badRequests)
      assertEquals(query, 400, web.get("/sp/?command=export&" + query).statusCode());
    // A location number the record doesn't have still gets 200, with the reason in an ERROR body.
    String r = get("command=export&action=getfile&source=show&output=ris&locationno=2" + NATURAL);
    assertTrue(r, r.contains("<status>ERROR</status>") && r.contains("No location no [2]"));
    // A request for links only gives getfile no file format to write.
    r = get("command=export&action=getfile&source=record&output=url");
    assertTrue(r, r.contains("<status>ERROR</status>") && r.contains("No file format"));
    // export-badsmtp has no RIS maps: the defaults
    r = get("command=export-badsmtp&action=sendmail&source=record&output=ris&emailto=reader@localhost");
    assertTrue(r, r.contains("<status>ERROR</status>") && r.contains("Could not send email"));
    get("command=basket&action=delete");
    r = get("command=export&action=getfile&source=basket&output=ris");
    assertTrue(r, r.contains("<status>ERROR</status>") && r.contains("basket is empty"));
  }
}
