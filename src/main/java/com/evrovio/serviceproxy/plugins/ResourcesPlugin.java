/*
 * Runs as a link in a plugin chain: it reads the show response document and, once its
 * "activeclients" text is exactly "0", looks for a cover for each hit. For every hit the md-isbn
 * values are tried in order with one HEAD request each, and the first that is not answered with
 * 404 gives the URL stored in a new "coverimageurl" child. The response document is changed in
 * place, and chain.follow is called on every path that does not throw.
 */
package com.evrovio.serviceproxy.plugins;

import com.evrovio.serviceproxy.AbstractPlugin;
import com.evrovio.serviceproxy.ChainControl;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.ServiceResponse;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.ServiceException;
import com.evrovio.serviceproxy.exception.StandardServiceException;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Adds a "coverimageurl" element to each hit of a show response once the search has finished.
 * Covers are looked up by ISBN on Open Library covers (setting COVER_BASE_URL, by default
 * http://covers.openlibrary.org).
 */
public class ResourcesPlugin extends AbstractPlugin {

	private static Logger logger = Logger.getLogger("com.evrovio.serviceproxy.plugins.ResourcesPlugin");
	
	public ResourcesPlugin() {
		
	}
	
	@Override
	public void serve( ServiceRequest request, ServiceResponse response, ChainControl chain )
		throws ServiceException, IOException {
		
		Document doc = response.getResponseDocument();
		
		// Missing or non-zero "activeclients" leaves the document untouched, but the request still
		// goes on down the chain.
		NodeList asyncStatus = doc.getElementsByTagName("activeclients");
		if (asyncStatus == null || asyncStatus.getLength() == 0) {
			logger.warn("No 'activeclients' element found");
		}
		else {
			// Text such as " 0" with whitespace does not match and is treated as still searching.
			if ( asyncStatus.item(0).getTextContent().equals("0") ) {
				retrieveCoverPages(doc);
			}
			else {
				logger.debug("Waiting for search to complete");
			}
		}
		chain.follow(request, response);
	}

	private void retrieveCoverPages(Document doc) throws StandardServiceException {
		// Absolute path, so hits are found only under a root element named "show".
		NodeList hits = getNodeList(doc, "/show/hit");
		
		if ( hits != null ) {
			logger.debug("Got " + hits.getLength() + " items to look for cover page images for.");
			for (int i=0; i<hits.getLength(); i++) {
				String url = "";
				// Relative path evaluated from the hit: its direct md-isbn children.
				NodeList isbns = getNodeList(hits.item(i), "md-isbn");
				if ( isbns != null ) {
					logger.debug("Looking for front cover images for hit number " + i + ". Got " + isbns.getLength() + " ISBN number(s) to try out.");
					
					for (int j=0; j<isbns.getLength(); j++) {
						Node isbn = isbns.item(j);
						String isbnStr = isbn.getTextContent();
						// only the first word of the field is the ISBN itself; a blank field is skipped
						StringTokenizer words = new StringTokenizer(isbnStr, " ");
						if ( !words.hasMoreTokens() ) { continue; }
						isbnStr = words.nextToken();
						url = tryIsbn( isbnStr );
						// The first ISBN with a cover ends the loop, so later ISBNs of that hit
						// are not requested.
						if ( url.length() > 0 ) { break; }
					}		
				}
				else {
					logger.debug("No IBSN numbers found for hit number " + i);
				}
				
				// Hits where no ISBN produced a cover get no "coverimageurl" element at all.
				if ( url.length() > 0 ) {
					logger.debug("Inserted cover image url in hit number " + i);
					Element coverImageUrl = doc.createElement("coverimageurl");
					coverImageUrl.setTextContent(url);
					hits.item(i).appendChild(coverImageUrl);
				}
			}
		}
	}
	
	/**
	 * Creates a new XPath on each call and evaluates it against either a Document or a Node;
	 * compile or evaluation errors become PLUGIN_ERROR.
	 */
	public NodeList getNodeList( Object startingContext, String xPathString ) throws StandardServiceException {
		NodeList nodeList = null;
		XPathFactory factory = XPathFactory.newInstance();
	    XPath xPath = factory.newXPath();
	    
		try {
			XPathExpression expr = xPath.compile(xPathString);
			nodeList = (NodeList)expr.evaluate(startingContext, XPathConstants.NODESET);
		}
		catch (XPathExpressionException e) {
			logger.error("Could not compile or evaluate XPath expression [" + xPathString + "]: " + e.getMessage());
			throw new StandardServiceException("Could not compile or evaluate XPath expression [" + xPathString + "]: " + e.getMessage(), ErrorCode.PLUGIN_ERROR);
		}
    
		return nodeList;
	}
	
	// returns the cover image url for the ISBN, or an empty string if none exists
	private String tryIsbn( String isbn ) {
		String url = "";		
		// The base URL is read from the configuration on every lookup.
		String coverBaseUrl = getConfig().get("COVER_BASE_URL", "http://covers.openlibrary.org");
		HttpClient httpClient = new HttpClient();
	    // "default=false" asks the service for a 404 when it has no image, which the status check
	    // below relies on.
	    HeadMethod method = new HeadMethod( coverBaseUrl + "/b/isbn/" + isbn + "-S.jpg?default=false" );
	    try {
			httpClient.executeMethod(method);
			// Every status other than 404, including server errors, is taken as a found cover.
			if ( method.getStatusCode() == HttpStatus.SC_NOT_FOUND ) {
				logger.debug("No cover page found for " + isbn);
			}
			else {
				logger.debug("Found cover page image for " + isbn);
				// The returned URL leaves out the "default=false" query used for the check.
				url = coverBaseUrl + "/b/isbn/" + isbn + "-S.jpg";
			}		
		} catch (HttpException e) {
			// Network failures are printed and leave url empty, so the lookup moves on to the next
			// ISBN.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			method.releaseConnection();
		}		

		return url;
	}

}
