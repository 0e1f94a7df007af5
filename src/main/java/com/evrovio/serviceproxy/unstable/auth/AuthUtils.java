package com.evrovio.serviceproxy.unstable.auth;

import com.evrovio.torus.layer.IdentityTypeLayer;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class AuthUtils {


  private static Logger logger = Logger.getLogger(AuthUtils.class);

  /** 
   * The key used to store the authenticated identity on the session.
   */
  public static final String AUTHENTICATED_IDENTITY = "com.evrovio.masterkey.authenticatedIdentity";
  
  /**
   * The key used to store the type of authentication in use on the session
   */
  private static final String AUTH_TYPE = "com.evrovio.masterkey.authType";
  
  
  /**
   * An enum holding the possible types of authentication in use.
   */
  public enum AuthType {
    CHECK, IP, REFERRER, COOKIES, CREDENTIALS, LOGOUT
  };

  
  /**
   * Retrieves the identity object for this session.
   * @param session
   * @return the identity stored on the session
   * @throws AuthenticationException if no identity is stored on the session
   */
  public static IdentityTypeLayer getIdentity(HttpSession session) throws AuthenticationException {
    if (session.getAttribute(AUTHENTICATED_IDENTITY) != null) {
      return (IdentityTypeLayer) session.getAttribute(AUTHENTICATED_IDENTITY);
    } else {
      throw new AuthenticationException("Not authenticated.");
    }
  }
  
  /**
   * Stores the identity and the type of authentication on the session. 
   * @param session
   * @param identity
   * @param authType
   */
  public static void setIdentity(HttpSession session, IdentityTypeLayer identity, AuthType authType) {
    session.setAttribute(AUTHENTICATED_IDENTITY, identity);
    session.setAttribute(AUTH_TYPE, authType);
  }
  
  /**
   * Checks if we are authenticated.
   * @param session
   * @return true if an identity is stored on the session
   */
  public static boolean isAuthenticated(HttpSession session) {
    if (session.getAttribute(AUTHENTICATED_IDENTITY) == null) {
      return false;
    } else {
      return true;
    }
  }
  
  public static AuthType getAuthType(HttpSession session) {
    return (AuthType) session.getAttribute(AUTH_TYPE);
  }




  public static void forget(HttpSession session) {
    session.invalidate();
    
  }
}
