/* Stand-in for the service proxy host: a mandatory module setting is absent. */
package com.evrovio.masterkey.config;

public class MissingMandatoryParameterException extends Exception {
  private static final long serialVersionUID = 1L;

  public MissingMandatoryParameterException(String message) {
    super(message);
  }
}
