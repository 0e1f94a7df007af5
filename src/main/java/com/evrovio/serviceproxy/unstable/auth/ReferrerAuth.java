package com.evrovio.serviceproxy.unstable.auth;

import com.evrovio.masterkey.config.ModuleConfiguration;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.torus.layer.IdentityTypeLayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tries to authenticate the HTTP Referer against the identity torus.
 * 
 */
public class ReferrerAuth extends Authenticator {

  private static String FORWARD_REFERRER_PARAM = "forwardReferrer";
  private ModuleConfiguration config = null;
  private ServiceRequest request = null;
  private String referrer = null;
  private String forwardReferrer = null;

  /**
   * Constructs the ReferrerAuth class and extracts the HTTP Referer and the
   * forwardReferrer parameter for later authentication.
   * 
   * @param cfg
   *          Configuration object.
   * @param request
   *          Request object.
   * @throws StandardServiceException
   *           In case of an error.
   */
  public ReferrerAuth(ModuleConfiguration cfg, ServiceRequest request)
      throws StandardServiceException {
    super(cfg, request);
    this.config = cfg;
    this.request = request;
    referrer = getHttpReferer(request);
    forwardReferrer = request.getParameter(FORWARD_REFERRER_PARAM);
  }

  /**
   * Queries the torus.
   * 
   * @return true if the referer was successfully authenticated.
   * @throws StandardServiceException
   *           In case of an error.
   */
  @Override
  public boolean authenticate() throws StandardServiceException {
    boolean success = false;
    String query = this.getTorusQuery();
    if (query != null) {
      this.setTorusQuery(query);
      IdentityTypeLayer identity = getFirstIdentity();
      if (identity != null) {
        AuthUtils.forget(request.getSession());
        setIdentityOnSession(identity);
        success = true;
      }
    }
    return success;
  }

  @Override
  public AuthUtils.AuthType getAuthType() {
    return AuthUtils.AuthType.REFERRER;
  }

  private String getHttpReferer(final ServiceRequest request) {
    String referer = request.getRequest().getHeader("Referer");
    return referer == null ? "" : referer;
  }

  /**
   * Builds the torus query from the forwardReferrer parameter (only trusted when the
   * request was referred from this host) or else from the bare HTTP Referer.
   * @return the query, or null if referrer authentication cannot be used.
   */
  @Override
  public String getTorusQuery() {
    String query = null;
    if (forwardReferrer != null && forwardReferrer.length() > 0 
        && referrer != null) { 
      // Safest check is to check that we are in fact redirected back from this host
      String thisHost = this.config.getHostName();
      Pattern pattern = Pattern.compile("http[s]?://"+ Pattern.quote(String.valueOf(thisHost)) +"/.*");
      Matcher matcher = pattern.matcher(referrer);
      if (matcher.matches()) {
        logger.debug("Found that the referring host matches this host. Will trust the forwardReferrer parameter.");
        query = "referer=\"" + escapeQueryTerm(forwardReferrer) + "\"";
      } else {
        logger.debug("Authentication failed: Could not verify that referrer authentication request came from this host.");
      } 
    } else if (referrer != null && referrer.length() > 0) { 
      logger.debug("No forwardReferrer found. Will try bare HTTP Referer.");
      query = "referer=\"" + escapeQueryTerm(getHttpReferer(request)) + "\"";
    } else { 
      logger.debug("Authentication failed: No HTTP referer found in request. Cannot use referrer authentication.");
    }
    return query;
  }

}
