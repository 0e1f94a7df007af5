/*
 * Checks the holdings that /sp adds to records: holdings given inline in the record, holdings
 * fetched by a secondary OPAC request, serialized holdings expanded into elements, and NoHoldings
 * where a request fails or the syntax is not OPAC. Each test builds an EnrichmentBrowser whose
 * settings give lib2, and in the second test big, a secondary request syntax before searching.
 */
package com.evrovio.serviceproxy.plugins;

import static com.evrovio.serviceproxy.plugins.EnrichmentBrowser.WAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HoldingsPluginTest {

  @Test
  public void recordGetsInlineAndOpacHoldings() throws Exception {
    EnrichmentBrowser b = new EnrichmentBrowser("lib2", "secondary_request_syntax", "OPAC");
    b.get("command=search&query=war");
    String record = b.record(WAR, "");
    // Lists both inline copies of one target in order, each with call number, location and
    // availability.
    assertTrue(record, record.contains("<holding><callNumber>355.02 SUN</callNumber><localLocation>Main floor</localLocation>"
        + "<localAvailability>Available</localAvailability></holding><holding><callNumber>355.02 SUN c.2</callNumber>"
        + "<localLocation>Branch</localLocation><localAvailability>Ask at desk</localAvailability></holding>"));
    // "(?s)" lets "." span newlines. The second copy's availability is the date 2030-01-15 instead
    // of "Available".
    assertTrue(record, record.matches("(?s).*U101 \\.S95</callNumber>.*<localAvailability>Available</localAvailability></holding>"
        + ".*U101 \\.S95 c\\.2</callNumber>.*<localAvailability>2030-01-15</localAvailability></holding>.*"));
    assertTrue(record, record.contains("<holding><callNumber>U101</callNumber><localLocation>Depot</localLocation>"
        + "<localAvailability>Available</localAvailability></holding>"));
    // With offset=1 the record body holds no holding element at all.
    String offset = b.record(WAR, "&offset=1");
    assertTrue(offset, offset.contains("<title>The art of war.</title>") && !offset.contains("holding"));
  }

  @Test
  public void holdingsBranches() throws Exception {
    EnrichmentBrowser b = new EnrichmentBrowser("lib2", "secondary_request_syntax", "OPAC", "big", "secondary_request_syntax", "Z39.50");
    // lib1: serialized holdings; lib2: its OPAC request fails (no OPAC record), the others keep theirs
    b.get("command=search&query=gardening");
    String record = b.record("title gardening for beginners author green alice", "");
    // For lib1 the serialized holdings become holding elements, circulations included.
    assertTrue(record, record.contains("<holdings><holding><callNumber>635 GRE</callNumber><localLocation>Annex</localLocation>"));
    assertTrue(record, record.contains("</circulations><localAvailability>2030-03-01</localAvailability></holding>"));
    // The serialized field itself must not reach the output.
    assertFalse(record, record.contains("md-holdings-serialized"));
    assertTrue(record, record.matches("(?s).*id=\"lib2\".*<holdings><NoHoldings/></holdings></location></record>"));
    // big: a secondary request syntax other than OPAC
    b.get("command=search&query=war");
    record = b.record(WAR, "");
    assertTrue(record, record.matches("(?s).*id=\"big\".*<holdings><NoHoldings/></holdings></location></record>"));
    // Exactly one NoHoldings in the war record, so only big gets one.
    assertEquals(record, 1, EnrichmentBrowser.count(record, "NoHoldings"));
    // lib1 Ocean Life: a call number alone is not enough for inline holdings
    b.get("command=search&query=ocean");
    record = b.record("title ocean life author reef mary", "");
    // A call number with nothing else yields an empty holdings element right after it.
    assertTrue(record, record.contains("<md-callnumber>578.77 REE</md-callnumber><holdings/>"));
  }
}
