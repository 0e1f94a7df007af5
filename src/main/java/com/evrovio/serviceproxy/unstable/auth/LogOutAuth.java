/*
 * Ends a login: authenticate invalidates the session and always reports success, and writeResponse
 * is overridden to emit only an OK status, since the base version needs an identity on the
 * session.
 */
package com.evrovio.serviceproxy.unstable.auth;

import com.evrovio.masterkey.config.ModuleConfiguration;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.exception.StandardServiceException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class LogOutAuth extends Authenticator {

  public LogOutAuth(ModuleConfiguration cfg, ServiceRequest request) throws StandardServiceException {
    super(cfg, request);
  }

  @Override
  protected AuthUtils.AuthType getAuthType() {
    return AuthUtils.AuthType.LOGOUT;
  }

  @Override
  public boolean authenticate() throws StandardServiceException {
    AuthUtils.forget(request.getSession());
    return true;
  }


  @Override
  public void writeResponse(HttpServletResponse response) throws IOException {
    response.getWriter().println("<response><status>OK</status></response>");
    
  } 
}
