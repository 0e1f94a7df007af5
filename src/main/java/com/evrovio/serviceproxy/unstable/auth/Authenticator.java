package com.evrovio.serviceproxy.unstable.auth;

import com.evrovio.masterkey.config.MissingMandatoryParameterException;
import com.evrovio.masterkey.config.ModuleConfiguration;
import com.evrovio.rest.client.ResourceConnectionException;
import com.evrovio.rest.client.ResourceConnector;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.torus.Record;
import com.evrovio.torus.Records;
import com.evrovio.torus.layer.IdentityTypeLayer;
import com.evrovio.utils.XmlUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/** 
 * This class contains the common functionality and interface of all the authentication methods.
 * It also manages to generate the common authentication responses used by extension services
 * that rely on remote authentication.
 *
 */
public abstract class Authenticator {
  protected String idTorusURI = "";
  protected String masterTorusURI = "";
  protected ServiceRequest request = null;
  protected String torusQuery = null;
  
  
  protected static Logger logger = Logger.getLogger("com.evrovio.serviceproxy.auth");
  
  /**
   * The session key under which the master identity is cached.
   */
  public static final String MASTER_IDENTITY = "com.evrovio.masterkey.MasterIdentity";
  
  /**
   * Constructor used by subclasses. Calls config reading utility method and sets the
   * request, which is used to get at the session.
   * @param cfg The configuration object.
   * @param request The request object.
   * @throws StandardServiceException 
   */
  public Authenticator(ModuleConfiguration cfg, ServiceRequest request) throws StandardServiceException {
    setTorusURIs(cfg);
    this.request = request;
  }

  /**
   * Performs the actual authentication.
   * @return true if successful.
   * @throws StandardServiceException 
   */
  public abstract boolean authenticate() throws StandardServiceException;
  
  /**
   * Returns the type of authentication being performed.
   * @return the type of authentication.
   */
  protected abstract AuthUtils.AuthType getAuthType();

  protected void setTorusQuery(String query) {
    this.torusQuery = query; 
  }
  public String getTorusQuery() {
    return this.torusQuery;
  }
  
  /**
   * Escapes backslashes and double quotes so a value can be placed inside a quoted query term.
   * @param value The raw value.
   * @return the escaped value, or null if the value is null.
   */
  protected static String escapeQueryTerm(String value) {
    if (value == null) {
      return null;
    }
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }
  
  /**
   * Reads the mandatory 'TORUS_URL' and the optional 'MASTER_TORUS_URL' from the config
   * or throws an error if the mandatory one is not provided.
   * @param config Configuration object.
   * @throws StandardServiceException In case of a missing parameter.
   */
  protected void setTorusURIs(ModuleConfiguration config) throws StandardServiceException {
    try {
      this.idTorusURI = config.getMandatory("TORUS_URL");
      this.masterTorusURI = config.get("MASTER_TORUS_URL", "");
    } catch (MissingMandatoryParameterException e) {
      throw new StandardServiceException(e.getMessage(),
        ErrorCode.CONFIGURATION_ERROR);
    }
    
  }
    
  /**
   * Queries the torus with the provided query (assumed to have been set through setTorusQuery
   * beforehand) and retrieves the torus Records or null if none are found.
   * @return the records found in the torus or null.
   * @throws StandardServiceException
   */
  protected Records getIdentityRecords() throws StandardServiceException {
    Records records = null;
    String url = null;
    try {
      url = this.idTorusURI + "?query=" + URLEncoder.encode(torusQuery, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new StandardServiceException("Unsupported Encoding",
        ErrorCode.INTERNAL_SERVICE_ERROR);
    }
    try {
      logger.log(Level.INFO, "Connecting to the identity torus at " + url);
      ResourceConnector<Records> torusConn =  new ResourceConnector<Records>(
        new URL(url), "com.evrovio.torus.layer:com.evrovio.torus");
      records = torusConn.get();
      logger.debug("Returned records: "
        + (records != null && records.getRecords() != null ? records
          .getRecords().size() : 0));
    } catch (ResourceConnectionException rce) {
      logger.error("Could not connect to the Torus for authentication");
      throw new StandardServiceException("Could not connect to the identity torus: " + rce.getMessage(),
        ErrorCode.AUTHENTICATION_BACKEND_ERROR);
    } catch (MalformedURLException mue) {
      try {
        new URL(idTorusURI);
      } catch (MalformedURLException mue2) { 
        throw new StandardServiceException("The configured address of the torus is not a valid URL " + 
          idTorusURI, ErrorCode.CONFIGURATION_ERROR);
      }
      throw new StandardServiceException("Invalid authentication URL " + url,
        ErrorCode.PLUGIN_ERROR);
    }
    return records;
  }
  
  /**
   * Convenience method that returns the first identity found for this request or null.
   * @return the first found identity
   * @throws StandardServiceException In case of error.
   */
  protected IdentityTypeLayer getFirstIdentity() throws StandardServiceException { 
    Records records = getIdentityRecords();
    if (records != null && records.getRecords() != null
        && !records.getRecords().isEmpty()) {
      Record record = records.getRecords().iterator().next();
      return (IdentityTypeLayer) record.getLayers().get(0);
    } else { 
      return null;
    }
  }

  /**
   * Generates a response containing the name, type of authentication and id of the user
   * as well as the extra attributes and the proxyUrl from the master account (if present).
   * @param response
   * @throws IOException
   * @throws StandardServiceException 
   */
  public void writeResponse(HttpServletResponse response) throws StandardServiceException, IOException {
    IdentityTypeLayer identity = null;
    try {
      identity = AuthUtils.getIdentity(request.getSession());
    } catch (AuthenticationException e) { 
      throw new StandardServiceException("System Error: Identity allegedly successfully retrieved but could not be found in the session.",
        ErrorCode.INTERNAL_SERVICE_ERROR);
    }
    
    
    response.getWriter().println("<response><status>OK</status>");
    response.getWriter().println("<displayName>" + XmlUtils.escape(identity.getDisplayName()) + "</displayName>");
    response.getWriter().println("<realm>" + XmlUtils.escape(identity.getIdentityId()) + "</realm>");

    if (masterTorusURI.length() > 0) {
      try {
        IdentityTypeLayer masterIdentity = retrieveMasterIdentity(masterTorusURI,
          identity.getIdentityId(), request.getSession());
        response.getWriter().println("<realmAttributes>"
          + retrieveMasterAttributes(masterIdentity) + "</realmAttributes>");
        response.getWriter().println("<proxyUrl>" + XmlUtils.escape(retrieveMasterProxy(masterIdentity)) + "</proxyUrl>");
      } catch (ResourceConnectionException rce) { 
        throw new StandardServiceException("Error retrieving master attributes for identity: "
          + rce.getMessage(), ErrorCode.AUTHENTICATION_BACKEND_ERROR);
      }
    }

    response.getWriter().println(
      "<type>"
        + XmlUtils.escape(AuthUtils.getAuthType(request.getSession()).name()
          .toLowerCase()) + "</type>");
    String iconUrl = identity.getIconUrl() != null ? XmlUtils.escape(identity.getIconUrl()) : "";
    response.getWriter().println("<iconUrl>" + iconUrl + "</iconUrl>");
    String proxyPattern = identity.getProxyPattern() != null ? XmlUtils.escape(identity.getProxyPattern()) : "";
    response.getWriter().println("<proxyPattern>" + proxyPattern + "</proxyPattern>");
    response.getWriter().println("</response>");
  }

  
  private String retrieveMasterProxy(IdentityTypeLayer itl) throws MalformedURLException, ResourceConnectionException, UnsupportedEncodingException {
    for (Object o : itl.getOtherElements()) {
      Element e = (Element) o;
      if ("proxyUrl".equals(e.getTagName())) { 
        return e.getTextContent();
      }
    }
    return "";
  }
  
  /**
   * Retrieves the master account associated with the provided realm, either from cache (session)
   * or the backend identity torus (and caches it for later use).
   * @param baseUrl The base URL of the torus service.
   * @param realm The realm we are authenticating for.
   * @param httpSession The user session.
   * @return The identity record.
   * @throws MalformedURLException 
   * @throws ResourceConnectionException 
   * @throws UnsupportedEncodingException 
   * @throws StandardServiceException 
   */
  protected IdentityTypeLayer retrieveMasterIdentity(String baseUrl, String realm,
    HttpSession httpSession)
    throws MalformedURLException, ResourceConnectionException,
    UnsupportedEncodingException, StandardServiceException {

    IdentityTypeLayer itl = null;
    if (httpSession.getAttribute(MASTER_IDENTITY) != null) {
      itl = (IdentityTypeLayer) httpSession.getAttribute(MASTER_IDENTITY);
    } else {
      String url = baseUrl + "?query=" + URLEncoder.encode("identityId=\"" + realm + "\"",
        "UTF-8");
      logger
        .log(Level.INFO, "Connecting to the master (admin) identity torus at "
          + url);
      ResourceConnector<Records> torusConn = new ResourceConnector<Records>(
        new URL(url), "com.evrovio.torus.layer:com.evrovio.torus");
      Records records = torusConn.get();
      if (records.getRecords() == null || records.getRecords().isEmpty()) {
        throw new StandardServiceException(
          "Request for master data results in an empty list.",
          ErrorCode.INTERNAL_SERVICE_ERROR);
      }
      itl = (IdentityTypeLayer) records.getRecords().iterator().next()
        .getLayers().get(0);
      httpSession.setAttribute(MASTER_IDENTITY, itl);
    }
    return itl;
  }
  
  /**
   * Dumps out all non-core attributes of the master identity as xml.
   * @param masterIdentity The master identity.
   * @return An xml string containing the contents of the master identity.
   * @throws MalformedURLException
   * @throws UnsupportedEncodingException
   */
  protected String retrieveMasterAttributes(IdentityTypeLayer masterIdentity)
    throws MalformedURLException, UnsupportedEncodingException {
    List<String> excludedAttributes = new ArrayList<String>();
    excludedAttributes.add("identityId");
    excludedAttributes.add("userName");
    excludedAttributes.add("password");
    excludedAttributes.add("displayName");
    excludedAttributes.add("id");
    excludedAttributes.add("identity");

    StringBuffer buf = new StringBuffer("");
    for (Object o : masterIdentity.getOtherElements()) {
      Element e = (Element) o;
      if (!excludedAttributes.contains(e.getTagName())) {
        buf.append("<" + e.getTagName() + ">" + XmlUtils.escape(e.getTextContent()) + "</"
          + e.getTagName() + ">" + System.getProperty("line.separator"));
      }
    }
    return buf.toString();
  }

  /**
   * Stores the identity on the session. To be run by authentication module upon successful
   * authentication.
   * @param identity
   */
  protected void setIdentityOnSession(IdentityTypeLayer identity) {
    AuthUtils.setIdentity(request.getSession(), identity, getAuthType());
    
  }  
 
}
