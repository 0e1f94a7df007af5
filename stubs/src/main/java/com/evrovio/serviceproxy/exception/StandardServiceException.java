/* Stand-in for the service proxy host: a ServiceException with one of the ErrorCodes. */
package com.evrovio.serviceproxy.exception;

public class StandardServiceException extends ServiceException {
  private static final long serialVersionUID = 1L;
  private final ErrorCode code;

  public StandardServiceException(String message, ErrorCode code) {
    this(message, null, code);
  }

  public StandardServiceException(Throwable cause, ErrorCode code) {
    this(cause == null ? null : cause.getMessage(), cause, code);
  }

  public StandardServiceException(String message, Throwable cause, ErrorCode code) {
    super(message, cause);
    this.code = code;
  }

  public ErrorCode getCode() {
    return code;
  }

  @Override
  public int getErrorCode() {
    return code.getCode();
  }

  @Override
  public String getErrorMsg() {
    return code.name();
  }

  @Override
  public String getAddInfo() {
    return getMessage();
  }
}
