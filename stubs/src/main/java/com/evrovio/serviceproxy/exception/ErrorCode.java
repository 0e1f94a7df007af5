/* Stand-in for the service proxy host (not served by any registry): the error codes the plugins use. */
package com.evrovio.serviceproxy.exception;

public enum ErrorCode {
  BAD_REQUEST(1), NOT_AUTHENTICATED(2), CONFIGURATION_ERROR(3), PLUGIN_ERROR(4), INTERNAL_SERVICE_ERROR(5),
  SEARCH_BACKEND_IO_ERROR(6), AUTHENTICATION_BACKEND_ERROR(7), TIME_OUT(8);

  private final int code;

  ErrorCode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
