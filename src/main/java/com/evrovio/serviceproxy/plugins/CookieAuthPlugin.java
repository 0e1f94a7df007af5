/*
 * Authenticates a request carrying action=check: an identity already in the session is kept,
 * otherwise request cookies are substituted into the configured MAPPING template and the result is
 * sent to Torus to retrieve an identity, which is then stored in the session. Configuration is
 * reloaded into instance fields on every call before the cookies are examined. Authentication
 * failures are only logged, and the request continues down the chain unless configuration loading
 * fails.
 */
package com.evrovio.serviceproxy.plugins;

import com.evrovio.serviceproxy.unstable.auth.AuthUtils;
import com.evrovio.serviceproxy.unstable.auth.AuthenticationException;
import com.evrovio.masterkey.config.MissingMandatoryParameterException;
import com.evrovio.rest.client.ResourceConnectionException;
import com.evrovio.serviceproxy.ChainControl;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.ServiceResponse;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.ServiceException;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.torus.layer.IdentityTypeLayer;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;

import org.apache.log4j.Logger;

public class CookieAuthPlugin extends AuthNTorusPlugin {
  /**
   * Defines a plugin for cookie based authentication
   */
  private static Logger logger = Logger.getLogger(CookieAuthPlugin.class);
  
  private String mapping = "";
  private String requiredCookies = "";

  @Override
  public void serve(ServiceRequest req, ServiceResponse res, ChainControl cc)
      throws ServiceException, IOException {
    // Refreshes mapping and requiredCookies from config on each request, so checkRequiredCookies
    // and the substitution below see the current values.
    setConfigVariables();
    String action = req.getParameter("action");
    if (action != null && action.equals("check")) {
      IdentityTypeLayer identity = null;
      try {
        // doCheck signals "not yet authenticated" by throwing AuthenticationException, which
        // starts the cookie path.
        identity =  doCheck(req.getRequest().getSession());      
        logger.debug("Already authenticated. No further auth processing.");
      } catch (AuthenticationException ae) {
        // Not yet authenticated, check if we have cookies that can be used to
        // retrieve user credentials from Torus
        Cookie[] cookies = req.getRequest().getCookies();
        if(checkRequiredCookies(cookies)) {
         // Example: template "uid=${user}" with cookie user=alice yields "uid=alice".
         String query = substituteMappingAttributes(mapping, cookies); 
          logger.debug("Authentication query: " + query );        
          try {
          // Try to retrieve credentials based on cookies from Torus
             identity = retrieveIdentity(URLEncoder.encode(query,"UTF-8"));  
             logger.debug("Retrieved realm: " + identity.getIdentityId() );
             AuthUtils.setIdentity(req.getSession(), identity, AuthUtils.AuthType.CREDENTIALS);
          } catch (AuthenticationException ae2) {
          // Could not retrieve credentials based on cookie attributes
            logger.debug("Could not retrieve credentials based on cookie attributes: " + ae2);
          } catch (ResourceConnectionException rce)  {
            logger.debug("Could not retrieve credentials based on cookie attributes: " + rce);            
          }
        } else {
          logger.debug("One or more cookies required for cookie based authentication were not set.");          
        }
      }    
    }
    // Runs in every path except when setConfigVariables throws, so the chain continues whether or
    // not authentication succeeded.
    cc.follow(req, res);
    return;
  }
  
  private void setConfigVariables() throws StandardServiceException {
    super.setTorusURIs();
    // REQUIRED_COOKIES is optional; a null or empty value means no cookie names are required.
    this.requiredCookies = getConfig().get("REQUIRED_COOKIES");
    try {
      this.mapping = getConfig().getMandatory("MAPPING");
    } catch (MissingMandatoryParameterException e) {
      // A missing MAPPING template is reported as a configuration error and stops serve before the
      // chain is followed.
      throw new StandardServiceException("Could not retrieve template for generating user name for authentication",ErrorCode.CONFIGURATION_ERROR);
    }
  }
  
  private void substituteMappingAttributes(Cookie[] cookies) {
    mapping = substituteMappingAttributes(mapping, cookies);
  }

  private String substituteMappingAttributes(String template, Cookie[] cookies) {
    String result = template;
    if (cookies != null) {
    for (Cookie cookie : cookies) {
        // Each cookie replaces all of its placeholders; placeholders with no matching cookie
        // remain as literal text.
        result  = result.replace("${" + cookie.getName() + "}", cookie.getValue());
      }
    } else {
      logger.debug("No cookies found.");
    }
    return result;
  }
  
  /**
   * Returns false when the request has no cookies at all, even if no names are required.
   */
  private boolean checkRequiredCookies(Cookie[] cookies) {
    boolean allRequiredCookiesFound = true;
    if(cookies == null) {
      allRequiredCookiesFound = false;
    } else if (requiredCookies != null && !requiredCookies.isEmpty()) {
      // Names are split on whitespace, so "sid user" requires both a sid and a user cookie; the
      // first missing name ends the search.
      StringTokenizer st = new StringTokenizer(requiredCookies);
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
