package com.evrovio.serviceproxy.unstable.auth;

/**
 * Thrown when no authenticated identity is at hand (none stored on the session, or none found).
 */
public class AuthenticationException extends Exception {

  private static final long serialVersionUID = 1L;

  public AuthenticationException(String message) {
    super(message);
  }
}
