/*
 * Authenticates a request by its cookies: the constructor reads the optional REQUIRED_COOKIES list
 * and the mandatory COOKIE_QUERY template and captures the request's cookies. authenticate first
 * checks that every whitespace-separated required name is present, then replaces each ${name}
 * placeholder in the template with that cookie's escaped value and queries the identity torus
 * through the base class. On a match, the session is invalidated before the first identity found
 * is stored on it.
 */
package com.evrovio.serviceproxy.unstable.auth;

import com.evrovio.masterkey.config.MissingMandatoryParameterException;
import com.evrovio.masterkey.config.ModuleConfiguration;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.torus.layer.IdentityTypeLayer;

import java.util.StringTokenizer;

import javax.servlet.http.Cookie;

/**
 * A class capable of doing cookie based authentication against the identity
 * torus. Grabs all incoming cookies and substitutes them into a provided query template.
 */
public class CookieAuth extends Authenticator {
  private String torusQueryTemplate = "";
  private String requiredCookies = "";
  /**
   * Null when the request carries no cookies, which makes authentication fail.
   */
  private Cookie[] cookies = null;

  /**
   * Constructor that reads parameters from the provided configuration and sets them
   * accordingly.
   * 
   * @param cfg
   *          Configuration object.
   * @param request
   *          Request object.
   * @throws StandardServiceException
   */
  public CookieAuth(ModuleConfiguration cfg, ServiceRequest request)
      throws StandardServiceException {
    super(cfg, request);
    setConfigVariables(cfg);
    this.cookies = request.getRequest().getCookies();
  }

  @Override
  protected AuthUtils.AuthType getAuthType() {
    return AuthUtils.AuthType.COOKIES;
  }

  @Override
  public boolean authenticate() throws StandardServiceException {
    boolean success = false;
    if (checkRequiredCookies(cookies)) {
      // A placeholder with no matching cookie stays in the query as written; e.g. template
      // user="${sid}" with cookie sid=a"b becomes user="a\"b".
      setTorusQuery(substituteTemplateAttributes(cookies));
      IdentityTypeLayer identity = getFirstIdentity();
      if (identity != null) {
        // Invalidation must come first; doing it after setIdentityOnSession would discard the
        // identity just stored.
        AuthUtils.forget(request.getSession());
        setIdentityOnSession(identity);
        success = true;
      }
    }
    return success;
  }

  private void setConfigVariables(ModuleConfiguration config)
      throws StandardServiceException {
    // No default here, so this may be null; checkRequiredCookies treats null or empty as no
    // requirement.
    requiredCookies = config.get("REQUIRED_COOKIES");
    try { 
      torusQueryTemplate = config.getMandatory("COOKIE_QUERY");
    } catch (MissingMandatoryParameterException e) { 
      throw new StandardServiceException("Could not retrieve template for generating query for authentication",
        ErrorCode.CONFIGURATION_ERROR);
    }
  }
  
  private String substituteTemplateAttributes(Cookie[] cookies) { 
    String query = torusQueryTemplate;
    if (cookies != null) {
      for (Cookie cookie : cookies) {
        // If two cookies share a name, the first replaces the placeholder and later ones find
        // nothing left to replace.
        query = query.replace("${" + cookie.getName() + "}",  escapeQueryTerm(cookie.getValue()));
      }
    } else {
      logger.debug("No cookies found.");
    } 
    return query;
    
  }

  /**
   * With no cookies at all this fails even when nothing is required; names are matched exactly and
   * case-sensitively.
   */
  private boolean checkRequiredCookies(Cookie[] cookies) {
    boolean allRequiredCookiesFound = true;
    if (cookies == null) {
      allRequiredCookiesFound = false;
    } else if (requiredCookies != null && !requiredCookies.isEmpty()) {
      // Iterate through the required cookies
      StringTokenizer st = new StringTokenizer(this.requiredCookies);
      while (st.hasMoreTokens()) {
        boolean thisCookieFound = false;
        String requiredCookieName = st.nextToken();
        for (Cookie cookie : cookies) {
          if (cookie.getName().equals(requiredCookieName)) {
            thisCookieFound = true;
            break;
          }
        }
        if (!thisCookieFound) {
          allRequiredCookiesFound = false;
          break;
        }
      }
    }
    return allRequiredCookiesFound;
  }

}
