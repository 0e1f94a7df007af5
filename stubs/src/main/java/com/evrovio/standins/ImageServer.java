/*
 * Stand-in for the image servers: answers GET /<path> with the file stubs/data/images/<path> and
 * its content type, 404 for an unknown one (HEAD: the same status without a body); /redirect/<path>
 * redirects (302) to /<path>. As the cover service it answers the look-ups /b/isbn/<isbn>-S.jpg
 * (query ignored) from the cover files stubs/data/images/b/isbn/<isbn>-S.jpg.
 */
package com.evrovio.standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ImageServer {

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", ImageServer::handle);
    server.start();
    return server;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.startsWith("/redirect/")) {
      exchange.getResponseHeaders().set("Location", "http://localhost:" + exchange.getLocalAddress().getPort()
          + path.substring("/redirect".length()));
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
      return;
    }
    File file = new File(new File(StandIns.DATA, "images"), path);
    if (path.contains("..") || !file.isFile()) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    byte[] body = Files.readAllBytes(file.toPath());
    String type = Files.probeContentType(file.toPath());
    exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
    if (exchange.getRequestMethod().equals("HEAD")) {
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
      return;
    }
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
