package com.evrovio.serviceproxy.web.extras;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * The image proxy servlet retrieves the image from the provided "imageuri" query param
 * and returns the image, or the default <code>noimage.gif</code> if no image was found.
 * Hosts on this machine or a private network are not asked, except the host:port pairs of the
 * init-param INTERNAL_HOSTS; only image content types (not SVG) are passed on.
 * 
 */
public class ImageProxyServlet extends HttpServlet
{
	private static final long serialVersionUID = 8142840187962020646L;
	private static Logger logger = Logger.getLogger(ImageProxyServlet.class);
	
	/**
	 * Responds to a <code>GET</code> request.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{	
		String imageURI = request.getParameter("imageuri");
		String newLocation = "(none)";
		HttpClient httpClient = new HttpClient();
		GetMethod method = new GetMethod();
		
		boolean imageFound = false;
		try {
			if (imageURI != null) {
			
				// Normalize to an absolute http: URI
				if (imageURI.startsWith("http://")) method.setURI(new URI(imageURI, true));
				else if (imageURI.startsWith("//")) method.setURI(new URI("http:" + imageURI, true));
				else if (imageURI.startsWith("/")) method.setURI(new URI("http:/" /* sic */ + imageURI, true));
				else method.setURI(new URI("http://" + imageURI, true));

				// On a redirect, follow the "Location:" header once to get the actual page
				int returnCode = isAllowed(method.getURI()) ? httpClient.executeMethod(method) : HttpServletResponse.SC_FORBIDDEN;
				if (returnCode == HttpServletResponse.SC_MOVED_PERMANENTLY ||
					returnCode == HttpServletResponse.SC_MOVED_TEMPORARILY) {
					newLocation = method.getResponseHeader("Location").getValue();
					logger.debug("Location: " + newLocation);
					method.setURI(new URI(newLocation, true));
					returnCode = isAllowed(method.getURI()) ? httpClient.executeMethod(method) : HttpServletResponse.SC_FORBIDDEN;
				}

				if (returnCode == HttpServletResponse.SC_OK) {
					if (method.getResponseHeader("Content-Type") != null
							&& method.getResponseHeader("Content-Type").getValue().toLowerCase().matches("image/(?!svg).*")) {
						imageFound = true;
						String mimeType = method.getResponseHeader("Content-Type").getValue();
						response.setContentType(mimeType);
						byte[] imageData = method.getResponseBody();
						response.setContentLength(imageData.length);
						OutputStream out = response.getOutputStream();
						out.write(imageData);
						out.close();
					} else {
						logger.debug("Could not get an image MIME type of " + imageURI);
					}
				} else {
					logger.warn("Could not find image at " + imageURI + " or " + newLocation);
				}
			} else {
				logger.error("No URL provided to look for image at.");
			}

			if (!imageFound) {
				logger.warn("No image found, returning noimage.gif");
				InputStream inputStream = getClass().getResourceAsStream("/noimage.gif");
				if (inputStream == null) {
					logger.error("Could not stream noimage.gif");
				} else {
					response.setContentType("image/gif");
					OutputStream out = response.getOutputStream();
					int b;
					int count = 0;
					while ((b = inputStream.read()) != -1)
					{
						out.write(b);
						count++;
					}
					response.setContentLength(count);
					out.close();
					inputStream.close();
				}
			}
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * False for a host that resolves to an address of this machine or of a private network, unless
	 * its host:port is one of INTERNAL_HOSTS.
	 */
	private boolean isAllowed(URI uri) throws IOException {
		String hostAndPort = uri.getHost() + ":" + (uri.getPort() < 0 ? 80 : uri.getPort());
		if (Arrays.asList(String.valueOf(getInitParameter("INTERNAL_HOSTS")).split("[,\\s]+")).contains(hostAndPort)) {
			return true;
		}
		for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
			if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
					|| address.isAnyLocalAddress() || address.isMulticastAddress()
					|| (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc)) {
				logger.warn("Not fetching from the internal address " + address + " of " + hostAndPort);
				return false;
			}
		}
		return true;
	}
}
