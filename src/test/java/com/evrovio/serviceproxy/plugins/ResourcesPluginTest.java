/*
 * Checks that a finished show on /sp adds cover image URLs: a war record gains one, while the
 * gardening record, despite its ISBN, gets none.
 */
package com.evrovio.serviceproxy.plugins;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourcesPluginTest {

  @Test
  public void finishedShowGetsCoverUrls() throws Exception {
    EnrichmentBrowser b = new EnrichmentBrowser();
    b.get("command=search&query=war");
    // the first ISBN (9781590302255) has no cover, the second has one
    String show = b.get("command=show");
    assertTrue(show, show.contains("<coverimageurl>http://localhost:9007/b/isbn/9780195014761-S.jpg</coverimageurl>"));
    b.get("command=search&query=gardening");
    show = b.get("command=show");
    assertTrue(show, show.contains("<md-isbn>9780756658601</md-isbn>"));
    assertFalse(show, show.contains("coverimageurl"));
  }
}
