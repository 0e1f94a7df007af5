/*
 * Drives the ACE plugin through EnrichmentBrowser sessions, each a search for history followed by
 * record requests. Their activeclients value and their location and holdings counts show when ACE
 * replaces a plain record, and how acefilter and aceHitsThreshold decide it. The tests also check
 * which session offset and checksum lookups read, and the aceerror element. Two tests call plugin
 * classes directly, for configuration defaults and the ACE query template.
 */
package com.evrovio.serviceproxy.plugins;

import static com.evrovio.serviceproxy.plugins.EnrichmentBrowser.ROME;
import static com.evrovio.serviceproxy.plugins.EnrichmentBrowser.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovio.masterkey.config.ModuleConfiguration;
import com.evrovio.serviceproxy.plugins.ace.PluginConfiguration;
import com.evrovio.serviceproxy.plugins.ace.Pz2AceRecordSession;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The example configuration has PER_TARGET_HITS_THRESHOLD 0: a location's target with a hit warrants ACE. */
public class AcePluginTest {

  @Test
  public void aceRecordReplacesThePlainRecord() throws Exception {
    // The arguments come as target, setting name and value triples.
    EnrichmentBrowser b = new EnrichmentBrowser("big", "pz:maxrecs", "3");
    b.get("command=search&query=history");
    String plain = b.record(ROME, "");
    // The first record request gives the plain record, with one location and one active client.
    assertTrue(plain, plain.contains("<activeclients>1</activeclients>") && count(plain, "<location ") == 1);
    // Each following request gives the ACE record: no active clients, big's location included and
    // two holdings.
    for (int i = 0; i < 2; i++) {
      String ace = b.record(ROME, "");
      assertTrue(ace, ace.contains("<activeclients>0</activeclients>") && ace.contains("id=\"big\""));
      assertEquals(ace, 2, count(ace, "<holdings"));
    }
    // ACE cannot improve a record that only big has
    String science = "title history of science author clark ed";
    // Requests for this record show one active client twice and then none, each time with a single
    // location.
    for (String activeclients : new String[] {"1", "1", "0"}) {
      String record = b.record(science, "");
      assertTrue(record, record.contains("<activeclients>" + activeclients + "</activeclients>") && count(record, "<location ") == 1);
    }
    // stand-alone ACE in a new session
    b = new EnrichmentBrowser("big", "pz:maxrecs", "3");
    b.get("command=search&query=history");
    // The id is URL-encoded for the query string.
    String ace = b.get("command=ace&id=" + URLEncoder.encode(ROME, StandardCharsets.UTF_8));
    // A stand-alone ace command answers with a full XML document holding both locations.
    assertTrue(ace, ace.startsWith("<?xml") && ace.contains("<activeclients>0</activeclients>") && count(ace, "<location ") == 2);
  }

  @Test
  public void strategyAndThreshold() throws Exception {
    // lib1 found 1 hit: not more than its aceHitsThreshold 1, so ACE only with an acefilter
    EnrichmentBrowser b = new EnrichmentBrowser("lib1", "aceHitsThreshold", "1", "big", "pz:maxrecs", "3");
    b.get("command=search&query=history");
    for (int i = 0; i < 2; i++)
      assertTrue(b.record(ROME, "").contains("<activeclients>0</activeclients>"));
    String filter = "&acefilter=" + URLEncoder.encode("pz:id=big", StandardCharsets.UTF_8);
    // The acefilter restricts ACE to big: its first request shows one active client, and the next
    // gives big's 2000 date and no lib1 location.
    assertTrue(b.record(ROME, filter).contains("<activeclients>1</activeclients>"));
    String ace = b.record(ROME, filter);
    assertTrue(ace, ace.contains("<md-date>2000</md-date>") && !ace.contains("id=\"lib1\""));
    // offsets come from the cached ACE session (big's copy), not from the main session (lib1's)
    assertTrue(b.record(ROME, "&offset=0").contains("<date>2000</date>"));
    // a record request without ACE clears the ACE session: offsets come from the main session again
    assertTrue(b.record(ROME, "").contains("<activeclients>0</activeclients>"));
    assertTrue(b.record(ROME, "&offset=0").contains("<date>1999</date>"));
  }

  @Test
  public void basketRecordLeavesTheAceRecordAndOneLocationsRecords() throws Exception {
    EnrichmentBrowser b = new EnrichmentBrowser("big", "pz:maxrecs", "3");
    b.get("command=search&query=history");
    b.record(ROME, "");
    assertTrue(b.get("command=basket&action=create&source=record").contains("<status>OK</status>"));
    String ace = b.record(ROME, "");
    assertTrue(ace, ace.contains("<activeclients>0</activeclients>") && ace.contains("id=\"big\"") && count(ace, "<holdings") == 2);
    // big's location is only in the ACE record: by offset and by checksum from the ACE session
    Matcher checksums = Pattern.compile("checksum=\"(\\d+)\" id=\"(\\w+)\"").matcher(ace);
    int locations = 0;
    for (; checksums.find(); locations++) {
      // Each checksum yields that location's own record, without recid or aceerror: big's is dated
      // 2000, and the other has call number 937 SMI.
      String own = b.record(ROME, "&checksum=" + checksums.group(1));
      assertTrue(own, own.contains(checksums.group(2).equals("big") ? "<date>2000</date>" : "<callnumber>937 SMI</callnumber>")
          && !own.contains("<recid>") && !own.contains("aceerror"));
    }
    assertEquals(2, locations);
    // Offset 1 is big's location in the ACE record.
    String big = b.record(ROME, "&offset=1");
    assertTrue(big, big.contains("<date>2000</date>") && !big.contains("<recid>"));
    // without an ACE session for the record, from the main session
    String empire = b.record("title history of the roman empire author brown ann", "&offset=0");
    assertTrue(empire, empire.contains("<title>History of the Roman Empire</title>") && !empire.contains("<recid>"));
  }

  @Test
  public void aceErrorIsWrittenOnTheResponse() throws Exception {
    EnrichmentBrowser b = new EnrichmentBrowser();
    b.get("command=search&query=history");
    String ace = b.get("command=ace&id=nosuch");
    // An unknown id is reported inside the response as an aceerror element naming the id.
    assertTrue(ace, ace.contains("<aceerror>Record missing: nosuch</aceerror>"));
  }

  @Test
  public void configurationWithoutTheDumpSettingsKeepsTheDefaults() {
    AcePlugin plugin = new AcePlugin();
    // Empty properties leave every value at its default: both dump flags off and a per-target hits
    // threshold of 100, where the example configuration has 0.
    plugin.setConfig(new ModuleConfiguration(new Properties(), "ace", new File(".")));
    PluginConfiguration cfg = new PluginConfiguration(plugin);
    assertTrue(!cfg.dumpDocs && !cfg.dumpByTargetDoc && cfg.perTargetHitsThreshold == 100);
  }

  @Test
  public void aceQueryKeepsQuotesAndDollarSignsOfTheTerms() throws Exception {
    // The template fields ${title} and ${author} take the terms, and the optional author part is
    // kept because an author is given. Double quotes in a term are backslash-escaped while $ stays
    // literal, and the empty last argument leaves filter= empty. The result is URL-encoded, hence
    // the decode.
    String query = Pz2AceRecordSession.createAceQuery("ti=\"${title}\"?{author[ and au=\"${author}\"]}", "The \"$5\" Dinner", "Smith, John", "");
    assertEquals("ti=\"The \\\"$5\\\" Dinner\" and au=\"Smith, John\"&filter=", URLDecoder.decode(query, StandardCharsets.UTF_8));
  }
}
