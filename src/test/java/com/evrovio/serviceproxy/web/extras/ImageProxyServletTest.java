/*
 * Requests /image?imageuri=... from a WebApp and compares the answer with files: a reachable PNG
 * must come back byte for byte as image/png, and any failing case must give the bundled
 * noimage.gif as image/gif.
 */
package com.evrovio.serviceproxy.web.extras;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evrovio.standins.WebApp;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ImageProxyServletTest {
  private final WebApp web = new WebApp();

  @Test
  public void returnsTheImageWithAndWithoutScheme() throws Exception {
    byte[] logo = Files.readAllBytes(Paths.get("stubs/data/images/logo.png"));
    // A full http URI, one with no scheme, and a scheme-relative one through a redirect path must
    // all give the same PNG bytes.
    for (String uri : new String[] { "http://localhost:9007/logo.png", "localhost:9007/logo.png", "//localhost:9007/redirect/logo.png" }) {
      HttpResponse<byte[]> r = web.getBytes("/image?imageuri=" + uri);
      assertEquals(uri, "image/png", r.headers().firstValue("Content-Type").get());
      assertArrayEquals(uri, logo, r.body());
    }
  }

  @Test
  public void unknownOrMissingImageGivesNoImageGif() throws Exception {
    byte[] noimage;
    // The fallback image is read from the test classpath root, so it is the same bytes the servlet
    // is expected to send.
    try (InputStream in = getClass().getResourceAsStream("/noimage.gif")) {
      noimage = in.readAllBytes();
    }
    // 127.0.0.1:9007 is not among the INTERNAL_HOSTS; index.html is no image
    for (String query : new String[] { "?imageuri=localhost:9007/nothing.png", "", "?imageuri=127.0.0.1:9007/logo.png",
        "?imageuri=localhost:9007/index.html" }) {
      HttpResponse<byte[]> r = web.getBytes("/image" + query);
      assertEquals(query, "image/gif", r.headers().firstValue("Content-Type").get());
      assertArrayEquals(noimage, r.body());
    }
  }
}
