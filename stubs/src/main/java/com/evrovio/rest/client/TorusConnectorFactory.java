/* Stand-in for the REST client library: the URL of a realm's Torus of one type ("cat", "searchable"). */
package com.evrovio.rest.client;

public class TorusConnectorFactory {

  /** baseUrl (ending in "/") + type + "/" + realm + "/records/" + params. */
  public static String getTorusURL(String baseUrl, String type, String realm, String params) {
    return baseUrl + type + "/" + realm + "/records/" + params;
  }
}
