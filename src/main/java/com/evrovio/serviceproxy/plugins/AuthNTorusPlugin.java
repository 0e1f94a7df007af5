package com.evrovio.serviceproxy.plugins;

import com.evrovio.masterkey.config.MissingMandatoryParameterException;
import com.evrovio.masterkey.config.ModuleConfiguration;
import com.evrovio.rest.client.ResourceConnectionException;
import com.evrovio.rest.client.ResourceConnector;
import com.evrovio.serviceproxy.AbstractPlugin;
import com.evrovio.serviceproxy.ChainControl;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.ServiceResponse;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.ServiceException;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.unstable.auth.AuthUtils;
import com.evrovio.serviceproxy.unstable.auth.AuthenticationException;
import com.evrovio.serviceproxy.unstable.auth.Authenticator;
import com.evrovio.serviceproxy.unstable.auth.CookieAuth;
import com.evrovio.serviceproxy.unstable.auth.IpAuth;
import com.evrovio.serviceproxy.unstable.auth.LogOutAuth;
import com.evrovio.serviceproxy.unstable.auth.ReferrerAuth;
import com.evrovio.torus.Records;
import com.evrovio.torus.layer.IdentityTypeLayer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Authenticates against the identity torus (TORUS_URL) and keeps the identity on the session.
 * Parameter action: login (username, password), ip, referrer, cookie, logout or check (the stored
 * identity). A success is answered with the identity; after login, ip, referrer and cookie the
 * request goes on down the chain, check and logout end it. A failure is NOT_AUTHENTICATED.
 */
public class AuthNTorusPlugin extends AbstractPlugin {
  private static Logger logger = Logger.getLogger(AuthNTorusPlugin.class);
  private static final List<String> ACTIONS = Arrays.asList("login", "ip", "referrer", "cookie", "logout", "check");

  protected String torusURI = "";

  @Override
  public void serve(ServiceRequest req, ServiceResponse res, ChainControl cc)
      throws ServiceException, IOException {
    setTorusURIs();
    String action = req.getMandatoryParameter("action", ACTIONS);
    Authenticator authenticator = null;
    if (action.equals("login")) {
      authenticator = new CredentialsAuth(getConfig(), req);
    } else if (action.equals("ip")) {
      authenticator = new IpAuth(getConfig(), req);
    } else if (action.equals("referrer")) {
      authenticator = new ReferrerAuth(getConfig(), req);
    } else if (action.equals("cookie")) {
      authenticator = new CookieAuth(getConfig(), req);
    } else if (action.equals("logout")) {
      authenticator = new LogOutAuth(getConfig(), req);
    } else {
      authenticator = new CheckAuth(getConfig(), req);
    }
    if (!authenticator.authenticate()) {
      logger.debug("Authentication failed for action " + action);
      throw new StandardServiceException("Authentication failed (" + action + ")", ErrorCode.NOT_AUTHENTICATED);
    }
    res.setDocumentMode(false);
    res.getResponse().setContentType("text/xml;charset=UTF-8");
    authenticator.writeResponse(res.getResponse());
    if (!action.equals("check") && !action.equals("logout")) {
      cc.follow(req, res);
    }
  }

  /**
   * Reads the mandatory TORUS_URL.
   * @throws StandardServiceException CONFIGURATION_ERROR if it is missing.
   */
  protected void setTorusURIs() throws StandardServiceException {
    try {
      this.torusURI = getConfig().getMandatory("TORUS_URL");
    } catch (MissingMandatoryParameterException e) {
      throw new StandardServiceException(e.getMessage(), ErrorCode.CONFIGURATION_ERROR);
    }
  }

  /**
   * Retrieves the first identity that the (URL encoded) torus query finds.
   * @throws AuthenticationException if none is found.
   */
  protected IdentityTypeLayer retrieveIdentity(String encodedQuery)
      throws AuthenticationException, ResourceConnectionException, MalformedURLException {
    ResourceConnector<Records> torusConn = new ResourceConnector<Records>(
      new URL(torusURI + "?query=" + encodedQuery), "com.evrovio.torus.layer:com.evrovio.torus");
    Records records = torusConn.get();
    if (records == null || records.getRecords() == null || records.getRecords().isEmpty()) {
      throw new AuthenticationException("No identity found.");
    }
    return (IdentityTypeLayer) records.getRecords().iterator().next().getLayers().get(0);
  }

  /**
   * Returns the identity stored on the session.
   * @throws AuthenticationException if none is stored.
   */
  protected IdentityTypeLayer doCheck(HttpSession session) throws AuthenticationException {
    return AuthUtils.getIdentity(session);
  }

  /**
   * Authenticates the identity with the given user name and password.
   */
  private static class CredentialsAuth extends Authenticator {

    CredentialsAuth(ModuleConfiguration cfg, ServiceRequest request) throws StandardServiceException {
      super(cfg, request);
      setTorusQuery("userName=\"" + escapeQueryTerm(request.getMandatoryParameter("username"))
        + "\" and password=\"" + escapeQueryTerm(request.getMandatoryParameter("password")) + "\"");
    }

    @Override
    public boolean authenticate() throws StandardServiceException {
      IdentityTypeLayer identity = getFirstIdentity();
      if (identity == null) {
        return false;
      }
      AuthUtils.forget(request.getSession());
      setIdentityOnSession(identity);
      return true;
    }

    @Override
    protected AuthUtils.AuthType getAuthType() {
      return AuthUtils.AuthType.CREDENTIALS;
    }
  }

  /**
   * Succeeds if an identity is stored on the session already.
   */
  private static class CheckAuth extends Authenticator {

    CheckAuth(ModuleConfiguration cfg, ServiceRequest request) throws StandardServiceException {
      super(cfg, request);
    }

    @Override
    public boolean authenticate() {
      return AuthUtils.isAuthenticated(request.getSession());
    }

    @Override
    protected AuthUtils.AuthType getAuthType() {
      return AuthUtils.AuthType.CHECK;
    }
  }
}
