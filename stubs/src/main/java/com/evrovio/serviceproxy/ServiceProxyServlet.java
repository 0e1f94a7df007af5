/*
 * Stand-in for the service proxy host: reads the properties file named by the init-param "config"
 * ("chain.<command> = m1 m2 ...", "<module>.class = ...", "<module>.<KEY> = value"), creates each
 * plugin once, and runs the chain of the request's command.
 */
package com.evrovio.serviceproxy;

import com.evrovio.masterkey.config.ModuleConfiguration;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.ServiceException;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.unstable.pazpar2.client.Pazpar2ClientExceptionWrapper;
import com.evrovio.utils.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

public class ServiceProxyServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;
  private static final Logger logger = Logger.getLogger(ServiceProxyServlet.class);
  private final Map<String, List<AbstractPlugin>> chains = new HashMap<String, List<AbstractPlugin>>();

  @Override
  public void init() throws ServletException {
    String name = getInitParameter("config");
    String real = getServletContext().getRealPath(name);
    File file = new File(real != null ? real : name);
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      properties.load(in);
    } catch (IOException e) {
      throw new ServletException("Cannot read configuration " + file, e);
    }
    Map<String, AbstractPlugin> modules = new HashMap<String, AbstractPlugin>();
    for (String key : properties.stringPropertyNames()) {
      if (!key.startsWith("chain."))
        continue;
      List<AbstractPlugin> chain = new ArrayList<AbstractPlugin>();
      for (String module : properties.getProperty(key).trim().split("\\s+")) {
        AbstractPlugin plugin = modules.get(module);
        if (plugin == null) {
          try {
            plugin = (AbstractPlugin) Class.forName(properties.getProperty(module + ".class").trim())
                .getDeclaredConstructor().newInstance();
          } catch (Exception e) {
            throw new ServletException("Cannot create module " + module, e);
          }
          plugin.setConfig(new ModuleConfiguration(properties, module, file));
          modules.put(module, plugin);
        }
        chain.add(plugin);
      }
      chains.put(key.substring("chain.".length()), chain);
    }
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    ServiceRequest request = new ServiceRequest(req);
    ServiceResponse response = new ServiceResponse(resp);
    try {
      String command = req.getParameter("command");
      if (command == null || !chains.containsKey(command))
        throw new StandardServiceException("Missing or unknown command: " + command, ErrorCode.BAD_REQUEST);
      new ChainControl(chains.get(command)).follow(request, response);
      if (response.isDocumentMode()) {
        resp.setContentType("text/xml;charset=UTF-8");
        XmlUtils.serialize(response.getResponseDocument(), resp.getWriter());
      }
    } catch (ServiceException e) {
      logger.warn("Request failed: " + e.getErrorMsg() + " " + e.getAddInfo());
      if (resp.isCommitted())
        return;
      resp.reset();
      resp.setStatus(statusOf(e));
      resp.setContentType("text/xml;charset=UTF-8");
      resp.getWriter().print("<error code=\"" + e.getErrorCode() + "\" msg=\"" + XmlUtils.escape(String.valueOf(e.getErrorMsg()))
          + "\">" + XmlUtils.escape(e.getAddInfo() == null ? "" : e.getAddInfo()) + "</error>");
    } catch (TransformerException e) {
      throw new ServletException(e);
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    doGet(req, resp);
  }

  private static int statusOf(ServiceException e) {
    if (e instanceof StandardServiceException) {
      ErrorCode code = ((StandardServiceException) e).getCode();
      if (code == ErrorCode.BAD_REQUEST)
        return HttpServletResponse.SC_BAD_REQUEST;
      if (code == ErrorCode.NOT_AUTHENTICATED)
        return HttpServletResponse.SC_UNAUTHORIZED;
      return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }
    if (e instanceof Pazpar2ClientExceptionWrapper)
      return HttpServletResponse.SC_EXPECTATION_FAILED;
    return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
  }
}
