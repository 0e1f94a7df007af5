/*
 * Tests the categories commands of /sp for realm demo. categories-all returns the realm's settings
 * and every category. categories returns those referenced by the realm's searchables, or by the
 * session settings once an init has come first. A realm without categories gets 500.
 */
package com.evrovio.serviceproxy.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovio.standins.WebApp;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class TargetCategoriesPluginTest {

  private static WebApp login() throws Exception {
    WebApp web = new WebApp();
    assertEquals(200, web.get("/sp/?command=auth&action=login&username=demo&password=demo-pw").statusCode());
    return web;
  }

  /** The categoryName elements in document order. */
  private static List<String> names(HttpResponse<String> r) {
    assertEquals(r.body(), 200, r.statusCode());
    List<String> names = new ArrayList<String>();
    // Names holding "<" are not matched; the list keeps document order.
    Matcher m = Pattern.compile("<categoryName>([^<]*)</categoryName>").matcher(r.body());
    while (m.find())
      names.add(m.group(1));
    return names;
  }

  private static void init(WebApp web) throws Exception {
    String initDoc = new String(Files.readAllBytes(Paths.get("stubs/data/init.xml")), "UTF-8");
    assertEquals(200, web.post("/sp/?command=init", initDoc).statusCode());
  }

  @Test
  public void categoriesOfTheRealm() throws Exception {
    WebApp web = login();
    HttpResponse<String> all = web.get("/sp/?command=categories-all");
    // The realm settings come before the category list in the categories-all answer.
    assertTrue(all.body(), all.body().contains("<categories realm=\"demo\"><settings><allowAllCategories>true</allowAllCategories></settings>"));
    assertEquals(Arrays.asList("Archives", "Articles", "Books", "Newspapers"), names(all));
    // no pazpar2 session: the categories the Torus searchables reference (archive none)
    assertEquals(Arrays.asList("Articles", "Books", "Newspapers"), names(web.get("/sp/?command=categories")));
    // cached on the session: an init with other category settings changes nothing
    init(web);
    assertEquals(Arrays.asList("Articles", "Books", "Newspapers"), names(web.get("/sp/?command=categories")));
  }

  @Test
  public void realmWithoutCategoriesAnswersTheTorusError() throws Exception {
    WebApp web = new WebApp();
    assertEquals(200, web.get("/sp/?command=auth&action=login&username=branch&password=branch-pw").statusCode());
    // Asked twice, the second call must fail the same way as the first.
    for (int i = 0; i < 2; i++) {
      HttpResponse<String> r = web.get("/sp/?command=categories");
      assertTrue(r.body(), r.statusCode() == 500 && r.body().contains("SEARCH_BACKEND_IO_ERROR"));
    }
  }

  @Test
  public void referencedBySessionSettings() throws Exception {
    WebApp web = login();
    init(web);
    // With init before the first categories call, the session's settings decide and leave only
    // Books and Newspapers.
    assertEquals(Arrays.asList("Books", "Newspapers"), names(web.get("/sp/?command=categories")));
  }
}
