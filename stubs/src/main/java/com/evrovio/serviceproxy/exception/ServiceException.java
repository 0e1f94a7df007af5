/* Stand-in for the service proxy host: an error that the servlet answers as <error code= msg=>addinfo</error>. */
package com.evrovio.serviceproxy.exception;

public class ServiceException extends Exception {
  private static final long serialVersionUID = 1L;

  public ServiceException() {
  }

  public ServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public int getErrorCode() {
    return ErrorCode.INTERNAL_SERVICE_ERROR.getCode();
  }

  public String getErrorMsg() {
    return getMessage();
  }

  public String getAddInfo() {
    return getCause() == null ? null : getCause().getMessage();
  }
}
