/* Stand-in for the REST client library: a resource that could not be fetched or read. */
package com.evrovio.rest.client;

public class ResourceConnectionException extends Exception {
  private static final long serialVersionUID = 1L;

  public ResourceConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
