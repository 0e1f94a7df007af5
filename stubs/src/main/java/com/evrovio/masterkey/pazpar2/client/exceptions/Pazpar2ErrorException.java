/* Stand-in for the pazpar2 client library: an error that pazpar2 answered (<error code= msg=>addinfo</error>). */
package com.evrovio.masterkey.pazpar2.client.exceptions;

public class Pazpar2ErrorException extends Exception {
  private static final long serialVersionUID = 1L;
  private final int errorCode;
  private final String errorMsg;
  private final String addInfo;

  public Pazpar2ErrorException(int errorCode, String errorMsg, String addInfo) {
    super(errorMsg + (addInfo == null || addInfo.isEmpty() ? "" : ": " + addInfo));
    this.errorCode = errorCode;
    this.errorMsg = errorMsg;
    this.addInfo = addInfo;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorMsg() {
    return errorMsg;
  }

  public String getAddInfo() {
    return addInfo;
  }
}
