/* Stand-in for the REST client library: GETs an XML resource and reads it with JAXB (the given context path). */
package com.evrovio.rest.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class ResourceConnector<T> {
  private final URL url;
  private final String contextPath;

  public ResourceConnector(URL url, String contextPath) {
    this.url = url;
    this.contextPath = contextPath;
  }

  @SuppressWarnings("unchecked")
  public T get() throws ResourceConnectionException {
    try {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
      try (InputStream in = connection.getInputStream()) {
        return (T) JAXBContext.newInstance(contextPath).createUnmarshaller().unmarshal(in);
      }
    } catch (IOException | JAXBException e) {
      throw new ResourceConnectionException("Cannot get " + url + ": " + e.getMessage(), e);
    }
  }
}
