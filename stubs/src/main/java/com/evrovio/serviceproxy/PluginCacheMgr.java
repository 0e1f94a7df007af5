/* Stand-in for the service proxy host: values that the plugins of a chain share, one store per HTTP session and client window. */
package com.evrovio.serviceproxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

public class PluginCacheMgr {

  @SuppressWarnings("unchecked")
  private static Map<String, Object> store(ServiceRequest request) {
    HttpSession session = request.getSession();
    String key = PluginCacheMgr.class.getName() + "." + request.getClientWindowId();
    synchronized (session) {
      Map<String, Object> store = (Map<String, Object>) session.getAttribute(key);
      if (store == null) {
        store = new ConcurrentHashMap<String, Object>();
        session.setAttribute(key, store);
      }
      return store;
    }
  }

  public static void push(String key, Object value, AbstractPlugin plugin, ServiceRequest request) {
    if (value == null)
      store(request).remove(key);
    else
      store(request).put(key, value);
  }

  public static Object pull(String key, AbstractPlugin plugin, ServiceRequest request) {
    return store(request).get(key);
  }
}
