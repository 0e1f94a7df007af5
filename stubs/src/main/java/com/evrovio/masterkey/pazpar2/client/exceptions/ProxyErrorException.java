/*
 * Stand-in for the pazpar2 client library: an HTTP error status whose body is no pazpar2 error
 * document (answered by something between the client and pazpar2); the code is the HTTP status.
 */
package com.evrovio.masterkey.pazpar2.client.exceptions;

public class ProxyErrorException extends Pazpar2ErrorException {
  private static final long serialVersionUID = 1L;

  public ProxyErrorException(int errorCode, String errorMsg, String addInfo) {
    super(errorCode, errorMsg, addInfo);
  }
}
