/*
 * Sends parameterised requests to the proxy URL taken from the incoming servlet request, after
 * first logging in on this same client with the username and the "password" element of the
 * identity stored in the session. sendRequestForXml builds a GET, or a form POST when the full URL
 * would be 2048 characters or longer, and turns timeouts, I/O failures and non-200 statuses into
 * StandardServiceException; sendRequestForDocument parses that text into a DOM. The constructor
 * and every request reset the timestamp that getAge reads. A per-client document cache and the
 * new-client, ACE-done and search-ready flags keep caller progress between calls.
 */
package com.evrovio.serviceproxy.plugins;

import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.torus.layer.IdentityTypeLayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Pz2ProxyClient extends HttpClient {

	private static Logger logger = Logger.getLogger("com.evrovio.serviceproxy.plugins");
	/**
	 * URLs at or above this length go out as POST; e.g. a 40-character proxy URL plus "?" plus
	 * 2007 characters of parameters gives exactly 2048, so it is posted.
	 */
	private static int MAX_URL_LENGTH = 2048;
	private static final String AUTHENTICATED_IDENTITY = "com.evrovio.masterkey.authenticatedIdentity";

	/**
	 * getRequestURL excludes the query string, so this is the bare endpoint that parameters are
	 * appended to.
	 */
	private String pz2ProxyURL = "";
	/**
	 * Milliseconds at construction or at the start of the latest sendRequestForXml.
	 */
	private long time = 0L;
	private ConcurrentHashMap<String, Document> documentCache;
	private boolean isNewClient;
	private boolean isAceSearchReady;
	private boolean isAceDone;
	
	public Pz2ProxyClient(HttpServletRequest request) throws StandardServiceException {
		documentCache = new ConcurrentHashMap<String, Document>();
		isNewClient = true;
		isAceSearchReady = false;
		isAceDone = false;
		// A session without this attribute leaves itl null, and authenticate then fails with a
		// NullPointerException.
		IdentityTypeLayer itl = (IdentityTypeLayer)request.getSession().getAttribute(AUTHENTICATED_IDENTITY);
		pz2ProxyURL = request.getRequestURL().toString();
		try {
			// Set before login, so getAge counts from the start of authentication.
			time = System.currentTimeMillis();
			authenticate(itl);
		}
		catch (HttpException e) {
			throw new StandardServiceException("HTTP error when attempting to authenticate user for embedded client" + e.getMessage(), ErrorCode.PLUGIN_ERROR);			
		}
		catch (IOException e) {
			throw new StandardServiceException("IO error when attempting to authenticate user for embedded client" + e.getMessage(), ErrorCode.PLUGIN_ERROR);			
		}
	}
	
	/**
	 * Only the request is sent; neither the status nor the body is checked, so a rejected login
	 * does not throw here.
	 */
	private void authenticate(IdentityTypeLayer itl) throws HttpException, IOException {
		String userName = itl.getUserName();
		// Empty string when the identity has no "password" element.
		String password = getLayerElement(itl, "password");
		// A null username is sent as an empty value.
		String authUrl = pz2ProxyURL + "?command=auth&action=login&username=" + URLEncoder.encode(userName == null ? "" : userName, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8");
		HttpMethod authMethod = new GetMethod( authUrl );
		// the password is left out of the log
		logger.debug("Authenticating using " + pz2ProxyURL + "?command=auth&action=login&username=" + userName);
		try {
			executeMethod( authMethod );
		} finally {
			// Runs in finally so the connection is returned even when the call throws.
			authMethod.releaseConnection();
		}
	}

	/**
	 * Scans every entry, so when several elements share the name the last one wins; any entry that
	 * is not a DOM Element makes the cast throw.
	 */
	private String getLayerElement(IdentityTypeLayer itl, String elementName) {
		String layerElement = "";
		List<Object> itlElements = itl.getOtherElements(); 
		Iterator<Object> itlIter = itlElements.iterator();
		
		while ( itlIter.hasNext() ) {
			Element elem = (Element)itlIter.next();
			if ( elem.getNodeName().equals(elementName) ) {
				layerElement = elem.getTextContent();
			}
		}
		
		return layerElement;
	}

	/**
	 * encodedParams must already be URL-encoded, since it is appended to the URL or used as the
	 * form body unchanged.
	 */
	public String sendRequestForXml(String encodedParams, int timeOutMsecs) throws StandardServiceException {
		time = System.currentTimeMillis();
		String requestUrl = pz2ProxyURL + "?" + encodedParams;
		String response = "";
		int statusCode = 0;
		HttpMethod hm = null;
		
		// long parameter lists are sent as a form POST instead of a GET
		if (requestUrl.length() < MAX_URL_LENGTH) {
			hm = new GetMethod( requestUrl );
		}
		else {
			hm = new PostMethod( pz2ProxyURL );
			RequestEntity re;
			try {
				// The POST body carries the same encoded parameters that would have followed "?"
				// in a GET.
				re = new StringRequestEntity(encodedParams, "application/x-www-form-urlencoded", "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				throw new StandardServiceException("Cannot encode parameters for the POST request", ErrorCode.PLUGIN_ERROR);
			}
			((EntityEnclosingMethod) hm).setRequestEntity(re);
		}
		
		try {
			logger.debug("Time out set to " + timeOutMsecs);
			// The timeout applies per socket read, not to the whole exchange; 0 means no timeout.
			hm.getParams().setSoTimeout( timeOutMsecs );
			statusCode = executeMethod( hm );
			// The body is read here, before the finally block releases the connection.
			response = hm.getResponseBodyAsString();
		}
		catch ( SocketTimeoutException ste ) {
			throw new StandardServiceException("Error: Time out (" 
					+ hm.getParams().getSoTimeout() 
					+ ") when contacting service proxy with " 
					+ encodedParams, ErrorCode.TIME_OUT);
		}
		catch (IOException e) {
			throw new StandardServiceException("HTTP I/O error when contacting service proxy: " + e.getMessage(), ErrorCode.PLUGIN_ERROR);
		}
		finally {
			hm.releaseConnection();
		}

		// A 417 gets its own message; any other non-200 status falls through to the generic check
		// below.
		if (statusCode == HttpStatus.SC_EXPECTATION_FAILED) {
			throw new StandardServiceException("Pz2Proxy client error: SC_EXPECTATION_FAILED on " + requestUrl, ErrorCode.PLUGIN_ERROR);
		}
		
		if (statusCode != HttpStatus.SC_OK) {
			throw new StandardServiceException("Unexpected HTTP response code (" + statusCode + ") returned for " + hm.getName() + " " + pz2ProxyURL + "?" + hm.getQueryString(), ErrorCode.PLUGIN_ERROR);
		}

		return response;
	}
	
	public Document sendRequestForDocument(String encodedParams, int timeOutMsecs) throws StandardServiceException {
		String xmlString = sendRequestForXml(encodedParams, timeOutMsecs);
		return getDocumentFromString(xmlString);
	}
	
	/**
	 * Parses with external general and parameter entities, external DTD loading and entity
	 * expansion switched off.
	 */
	protected Document getDocumentFromString(String xmlString) throws StandardServiceException {
		Document domDoc = null;
        try {
        	byte[] byteArray = xmlString.getBytes("UTF-8");
        	InputStream is = new ByteArrayInputStream(byteArray);
        	
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            domDoc = db.parse(is);
           
            return domDoc;
        }
        catch (Exception e) {
        	logger.debug("Error transforming XML String to a Document: " + e.getMessage());
            throw new StandardServiceException("Error transforming XML String to a Document: " + e.getMessage(), ErrorCode.PLUGIN_ERROR);
        } 
	}
	
	/**
	 * E.g. a request started at 1000 ms and a call here at 4500 ms gives 3500.
	 */
	public long getAge() {
		return System.currentTimeMillis() - time;
	}

	public boolean isNewClient() {
		return isNewClient;
	}

	public void setNewClient(boolean isNewClient) {
		this.isNewClient = isNewClient;
	}

	public boolean isAceDone() {
		return isAceDone;
	}

	public void setAceDone(boolean isAceDone) {
		this.isAceDone = isAceDone;
	}

	public void cacheDocument(String key, Document doc) {
		// A repeated key replaces the earlier document.
		documentCache.put(key, doc);
	}
	
	public Document getCachedDocument(String key) {
		// Returns null when nothing was cached under the key.
		return documentCache.get(key);
	}
	
	// ready once there are hits or no clients are still searching; stays ready afterwards
	public boolean aceReadyForRecordRequest() throws StandardServiceException {
		if ( !isAceSearchReady ) {
			// A show taking over one second throws with TIME_OUT instead of returning false.
			Document showDoc = this.sendRequestForDocument("command=show", 1000);
			// Both "activeclients" and "total" must be present and numeric, or this throws; e.g. 3
			// active with 0 total stays not ready, while 3 active with 12 total becomes ready.
			int activeAceClients = Integer.parseInt(showDoc.getElementsByTagName("activeclients").item(0).getTextContent());
			int totalHitsFound = Integer.parseInt(showDoc.getElementsByTagName("total").item(0).getTextContent());
			logger.debug("Show: activeAceClients: " + activeAceClients + " totalHitsFound: " + totalHitsFound);
			if ( totalHitsFound > 0 || activeAceClients == 0 ) {
				isAceSearchReady = true;
			}
		}
		
		return isAceSearchReady;
	}
}
