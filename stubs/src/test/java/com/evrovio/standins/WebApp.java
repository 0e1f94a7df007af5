package com.evrovio.standins;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the example webapp (stubs/src/main/webapp, its web.xml starting the stand-ins) in an
 * embedded Jetty, started once per test JVM; a WebApp instance is one browser with its own cookies.
 */
public class WebApp {
  private static String base;
  private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
      .followRedirects(HttpClient.Redirect.NEVER).build();

  public static synchronized String base() throws Exception {
    if (base == null) {
      Server server = new Server(0);
      WebAppContext context = new WebAppContext("stubs/src/main/webapp", "/");
      context.setParentLoaderPriority(true);
      server.setHandler(context);
      server.start();
      base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
    return base;
  }

  public HttpResponse<String> get(String pathAndQuery, String... headers) throws Exception {
    return send(HttpRequest.newBuilder(URI.create(base() + pathAndQuery)).GET(), headers);
  }

  public HttpResponse<String> post(String pathAndQuery, String body, String... headers) throws Exception {
    return send(HttpRequest.newBuilder(URI.create(base() + pathAndQuery))
        .POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "text/xml"), headers);
  }

  private HttpResponse<String> send(HttpRequest.Builder builder, String... headers) throws IOException, InterruptedException {
    for (int i = 0; i + 1 < headers.length; i += 2)
      builder.header(headers[i], headers[i + 1]);
    return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
  }

  public HttpResponse<byte[]> getBytes(String pathAndQuery) throws Exception {
    return client.send(HttpRequest.newBuilder(URI.create(base() + pathAndQuery)).build(), HttpResponse.BodyHandlers.ofByteArray());
  }
}
