/* Stand-in for the pazpar2 client library: pazpar2 could not be reached or answered no XML. */
package com.evrovio.masterkey.pazpar2.client.exceptions;

import java.io.IOException;

public class Pazpar2IOException extends IOException {
  private static final long serialVersionUID = 1L;

  public Pazpar2IOException(String message, Throwable cause) {
    super(message, cause);
  }
}
