/*
 * Shows that /ils needs no init: the first search creates the session, show on the same WebApp
 * returns its records, and a fresh WebApp sees none.
 */
package com.evrovio.serviceproxy.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovio.standins.WebApp;

import org.junit.Test;

public class Pazpar2RelayPluginTest {

  @Test
  public void firstCommandMakesTheSession() throws Exception {
    WebApp web = new WebApp();
    assertEquals(200, web.get("/ils/?command=search&query=gardening").statusCode());
    String show = web.get("/ils/?command=show").body();
    assertTrue(show, show.contains("<md-title>Gardening for Beginners</md-title>") && show.contains("name=\"Eastbrook College Library\""));
    // A new WebApp has its own empty session, so show finds no results.
    assertTrue(new WebApp().get("/ils/?command=show").body().contains("<total>0</total>"));
  }
}
