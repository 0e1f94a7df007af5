/* Stand-in for the service proxy host: the servlet request with the parameter checks the plugins use. */
package com.evrovio.serviceproxy;

import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.StandardServiceException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ServiceRequest {
  private final HttpServletRequest request;

  public ServiceRequest(HttpServletRequest request) {
    this.request = request;
  }

  public HttpServletRequest getRequest() {
    return request;
  }

  public HttpSession getSession() {
    return request.getSession();
  }

  public String getParameter(String name) {
    return request.getParameter(name);
  }

  public String getParameter(String name, List<String> valid) throws StandardServiceException {
    String value = request.getParameter(name);
    if (value != null)
      checkValid(name, value, valid);
    return value;
  }

  public String getMandatoryParameter(String name) throws StandardServiceException {
    String value = request.getParameter(name);
    if (value == null || value.isEmpty())
      throw new StandardServiceException("Missing mandatory parameter '" + name + "'", ErrorCode.BAD_REQUEST);
    return value;
  }

  public String getMandatoryParameter(String name, List<String> valid) throws StandardServiceException {
    String value = getMandatoryParameter(name);
    checkValid(name, value, valid);
    return value;
  }

  public String[] getMandatoryParameterValues(String name, List<String> valid) throws StandardServiceException {
    String[] values = request.getParameterValues(name);
    if (values == null || values.length == 0)
      throw new StandardServiceException("Missing mandatory parameter '" + name + "'", ErrorCode.BAD_REQUEST);
    for (String value : values)
      checkValid(name, value, valid);
    return values;
  }

  private static void checkValid(String name, String value, List<String> valid) throws StandardServiceException {
    if (!valid.contains(value))
      throw new StandardServiceException("Invalid value '" + value + "' for parameter '" + name + "', valid: "
          + valid, ErrorCode.BAD_REQUEST);
  }

  public String getClientWindowId() {
    String windowId = request.getParameter("windowid");
    return windowId == null || windowId.isEmpty() ? "NONE" : windowId;
  }

  public StringBuffer getRequestURL() {
    return request.getRequestURL();
  }

  public String getQueryString() {
    return request.getQueryString();
  }
}
