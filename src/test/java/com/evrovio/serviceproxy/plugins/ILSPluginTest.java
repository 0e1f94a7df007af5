package com.evrovio.serviceproxy.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovio.standins.WebApp;

import java.io.StringReader;
import java.net.http.HttpResponse;

import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

public class ILSPluginTest {
  private static final String ILS = "/ils/?command=ils&action=";
  private static final String LOGIN = "/ils/?command=auth&action=login&username=demo&password=demo-pw";

  private static String ok(HttpResponse<String> r) {
    assertEquals(r.body(), 200, r.statusCode());
    return r.body();
  }

  /**
   * Returns the string value, which is "" when nothing matches and "1" for a count of one.
   */
  private static String xpath(String xml, String expr) throws Exception {
    return XPathFactory.newInstance().newXPath().evaluate(expr, new InputSource(new StringReader(xml)));
  }

  /**
   * The demo login doubles as the ILS login through the creds value, such as "alice/1234".
   */
  private static WebApp login(String creds) throws Exception {
    WebApp web = new WebApp();
    assertTrue(ok(web.get(LOGIN + "&creds=" + creds)).contains("<realm>demo</realm>"));
    return web;
  }

  @Test
  public void loginOpensSessionKeptOnHttpSession() throws Exception {
    WebApp web = login("alice/1234");
    assertEquals("h1", xpath(ok(web.get(ILS + "listholds")), "//hold[record='b1003']/id"));
  }

  @Test
  public void lists() throws Exception {
    WebApp web = login("bob/4321");
    // Each row holds a list name, its expected count and the id of its only item, or "" when the
    // list is empty.
    String[][] lists = { { "holds", "0", "" }, { "loans", "1", "l3" }, { "fines", "1", "f2" }, { "blocks", "1", "k1" } };
    String all = ok(web.get(ILS + "listall"));
    for (int i = 0; i < lists.length; i++) {
      String[] l = lists[i];
      String one = ok(web.get(ILS + "list" + l[0]));
      // The item element is the list name minus its last letter: "holds" gives "hold".
      String item = l[0].substring(0, l[0].length() - 1);
      // The single-list answer and listall must agree on count, item count and id.
      for (String xml : new String[] { one, all }) {
        assertEquals(xml, l[1], xpath(xml, "/response/" + l[0] + "/@count"));
        assertEquals(xml, l[1], xpath(xml, "count(/response/" + l[0] + "/" + item + ")"));
        assertEquals(xml, l[2], xpath(xml, "/response/" + l[0] + "/" + item + "/id"));
      }
      // listall must place holds, loans, fines and blocks in that order, at XPath positions 1 to
      // 4.
      assertEquals(all, l[0], xpath(all, "name(/response/*[" + (i + 1) + "])"));
    }
  }

  @Test
  public void placeCancelRenew() throws Exception {
    WebApp web = login("alice/1234");
    assertEquals("OK", xpath(ok(web.get(ILS + "placehold&id=b1005&ploc=north")), "/response/status"));
    String holds = ok(web.get(ILS + "listholds"));
    // The new hold is found by record and pickup location; its generated id starts with "h".
    String id = xpath(holds, "//hold[record='b1005' and pickup='north']/id");
    assertTrue(holds, id.startsWith("h"));
    assertEquals("OK", xpath(ok(web.get(ILS + "cancelhold&holdid=" + id)), "/response/status"));
    // An empty result means no hold with that id is left.
    assertEquals("", xpath(ok(web.get(ILS + "listholds")), "//hold[id='" + id + "']/id"));

    int renewals = Integer.parseInt(xpath(ok(web.get(ILS + "listloans")), "//loan[id='l2']/renewals"));
    assertEquals("OK", xpath(ok(web.get(ILS + "renewloan&loanid=l2")), "/response/status"));
    // One renewal raises the count by exactly one.
    assertEquals(Integer.toString(renewals + 1), xpath(ok(web.get(ILS + "listloans")), "//loan[id='l2']/renewals"));
  }

  @Test
  public void newCredsAndForgottenSession() throws Exception {
    WebApp web = login("alice/1234");
    assertEquals("0", xpath(ok(web.get(ILS + "listblocks")), "/response/blocks/@count"));
    assertEquals("1", xpath(ok(web.get(ILS + "listblocks&creds=bob/4321")), "/response/blocks/@count"));
    assertEquals("1", xpath(ok(web.get(ILS + "listblocks")), "/response/blocks/@count"));
    // the gateway forgets the idle session; the next request re-initializes it with bob's creds
    System.setProperty("cfws.idle", "2");
    try {
      // The test expects 2500 ms of idleness to exceed the cfws.idle value set above.
      Thread.sleep(2500);
      assertEquals("k1", xpath(ok(web.get(ILS + "listblocks")), "/response/blocks/block/id"));
    } finally {
      // Clearing the property in finally keeps the short idle limit out of other tests.
      System.clearProperty("cfws.idle");
    }
  }

  @Test
  public void errorPaths() throws Exception {
    WebApp web = login("alice/1234");
    // Each row holds a WebApp, a path, an expected status and an optional text the body must
    // contain. A fresh WebApp has no login, so it gets 401 even with creds. The row with wrong
    // creds leaves the session unable to list, so the plain listholds after it also gets 401.
    Object[][] cases = {
        { new WebApp(), ILS + "listholds&creds=alice/1234", 401 },
        { web, ILS + "placehold", 400 },
        { web, ILS + "cancelhold&holdid=", 400 },
        { web, ILS + "renewloan", 400 },
        { web, "/ils/?command=ils", 400 },
        { web, ILS + "nope", 400 },
        { web, ILS + "listholds&creds=alice/0000", 401 },
        { web, ILS + "listholds", 401 },
        { new WebApp(), "/ils/?command=auth&action=login&username=branch&password=branch-pw&creds=alice/1234", 500 },
        // annex's ilsConnector has no user-info: the connector is asked without credentials
        { new WebApp(), "/ils/?command=auth&action=login&username=annex&password=annex-pw&creds=alice/1234", 500,
            "Error (401) when retrieving the ILS connector" } };
    for (Object[] c : cases) {
      HttpResponse<String> r = ((WebApp) c[0]).get((String) c[1]);
      assertEquals(c[1] + " " + r.body(), c[2], r.statusCode());
      // Without a fourth value the code follows from the status: 401, 400, or anything else as
      // CONFIGURATION_ERROR.
      String code = c.length > 3 ? (String) c[3] : (int) c[2] == 401 ? "NOT_AUTHENTICATED" : (int) c[2] == 400 ? "BAD_REQUEST" : "CONFIGURATION_ERROR";
      assertTrue(r.body(), r.body().contains(code));
    }
  }
}
