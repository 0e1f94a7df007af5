/*
 * Drives the /sp auth command through each way of logging in: username and password, client
 * address from X-Forwarded-For, Referer, and cookies. It checks the identity XML each one returns,
 * and the 401 and 500 answers when no identity matches or a command's configuration fails. Calls
 * on one WebApp share a session, which login, check and logout act on. Each test starts fresh
 * WebApp instances, so no identity carries over between cases.
 */
package com.evrovio.serviceproxy.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovio.masterkey.config.ModuleConfiguration;
import com.evrovio.standins.WebApp;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.Properties;

import org.junit.Test;

public class AuthNTorusPluginTest {
  /**
   * Prefix for auth requests; callers append the action name and any further parameters.
   */
  private static final String AUTH = "/sp/?command=auth&action=";

  /**
   * Passes only on status 200 with both the realm and the identity type in the body; the body is
   * the failure message, so a miss shows the whole response.
   */
  private static void assertIdentity(HttpResponse<String> r, String realm, String type) {
    assertEquals(r.body(), 200, r.statusCode());
    assertTrue(r.body(), r.body().contains("<realm>" + realm + "</realm>") && r.body().contains("<type>" + type + "</type>"));
  }

  @Test
  public void loginCheckLogout() throws Exception {
    WebApp web = new WebApp();
    // Demo credentials log in with identity type "credentials".
    HttpResponse<String> login = web.get(AUTH + "login&username=demo&password=demo-pw");
    assertIdentity(login, "demo", "credentials");
    // The login body also carries the realm's display settings; the opening hours check that "&"
    // comes back escaped as "&amp;".
    for (String part : new String[] { "<displayName>Demo Library</displayName>", "<iconUrl>http://localhost:9007/logo.png</iconUrl>",
        "<proxyPattern>http://proxy.example.org/login?url=${url}</proxyPattern>", "<allowAllCategories>true</allowAllCategories>",
        "<proxyUrl>http://proxy.example.org/demo</proxyUrl>", "<openingHours>Mon &amp; Tue 9-17</openingHours>" })
      assertTrue(login.body(), login.body().contains(part));
    // Check on the same WebApp must return the very body of the login, so the identity stays on
    // the session.
    assertEquals(login.body(), web.get(AUTH + "check").body());
    assertEquals("<response><status>OK</status></response>", web.get(AUTH + "logout").body().trim());
    // After logout the session holds no identity, so check answers 401.
    assertEquals(401, web.get(AUTH + "check").statusCode());
  }

  @Test
  public void ipInnermostRangeWins() throws Exception {
    WebApp web = new WebApp();
    // One address in the header decides alone and gives realm branch.
    assertIdentity(web.get(AUTH + "ip", "X-Forwarded-For", "10.1.2.3"), "branch", "ip");
    // the address the trusted proxy (this machine, TRUSTED_PROXIES) saw, not the client's own claim before it
    assertIdentity(web.get(AUTH + "ip", "X-Forwarded-For", "10.1.2.3, 10.9.9.9"), "demo", "ip");
    // /ils trusts no proxy: the remote address 127.0.0.1 (demo) counts, not the header
    WebApp ils = new WebApp();
    // Only the stored identity matters here; this response goes unchecked, and the check on the
    // same session below is asserted instead.
    ils.get("/ils/?command=auth&action=ip", "X-Forwarded-For", "10.1.2.3");
    assertIdentity(ils.get("/ils/?command=auth&action=check"), "demo", "ip");
  }

  @Test
  public void referrer() throws Exception {
    WebApp web = new WebApp();
    assertIdentity(web.get(AUTH + "referrer", "Referer", "http://portal.example.org/branch"), "branch", "referrer");
    // The module's own host name comes from a ModuleConfiguration with empty properties; a Referer
    // from that host lets forwardReferrer pick the realm, here demo.
    String thisHost = new ModuleConfiguration(new Properties(), "auth", new File(".")).getHostName();
    assertIdentity(web.get(AUTH + "referrer&forwardReferrer=http://portal.example.org/demo", "Referer", "http://" + thisHost + "/portal"),
        "demo", "referrer");
  }

  @Test
  public void cookies() throws Exception {
    // The spuser and sppass cookies give identity type "cookies".
    assertIdentity(new WebApp().get(AUTH + "cookie", "Cookie", "spuser=branch; sppass=branch-pw"), "branch", "cookies");
    // A portaluser plus portalsession pair on check yields a "credentials" identity without any
    // login call.
    assertIdentity(new WebApp().get(AUTH + "check", "Cookie", "portaluser=demo; portalsession=s1"), "demo", "credentials");
  }

  @Test
  public void errorPaths() throws Exception {
    // Each row holds a path, a header name, a header value and the expected status, and an empty
    // header name sends no header. The 401 rows are a wrong password, an unmatched address, a
    // foreign Referer, a cookie without sppass, a portaluser without a session, a bare check and
    // categories before login. The two 500 rows use broken auth commands.
    String[][] cases = {
        { AUTH + "login&username=demo&password=wrong", "", "", "401" },
        { AUTH + "ip", "X-Forwarded-For", "192.0.2.1", "401" },
        { AUTH + "referrer&forwardReferrer=http://portal.example.org/demo", "Referer", "http://elsewhere.example.org/", "401" },
        { AUTH + "cookie", "Cookie", "spuser=branch", "401" },
        { AUTH + "check", "Cookie", "portaluser=demo", "401" },
        { AUTH + "check", "", "", "401" },
        { "/sp/?command=categories", "", "", "401" },
        { "/sp/?command=auth-nomapping&action=check", "", "", "500" },
        { "/sp/?command=auth-notorus&action=login&username=demo&password=demo-pw", "", "", "500" } };
    for (String[] c : cases) {
      // A new WebApp for every row keeps sessions from leaking between cases.
      HttpResponse<String> r = c[1].isEmpty() ? new WebApp().get(c[0]) : new WebApp().get(c[0], c[1], c[2]);
      assertEquals(c[0] + " " + r.body(), Integer.parseInt(c[3]), r.statusCode());
      // Any status other than 401 must carry CONFIGURATION_ERROR in its body.
      assertTrue(r.body(), r.body().contains(c[3].equals("401") ? "NOT_AUTHENTICATED" : "CONFIGURATION_ERROR"));
    }
  }
}
