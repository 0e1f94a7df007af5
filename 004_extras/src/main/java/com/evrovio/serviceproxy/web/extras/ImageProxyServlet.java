package com.evrovio.serviceproxy.web.extras;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
		if (imageURI != null) {
			
			// Normalize to an absolute http: URI
			if (imageURI.startsWith("http://")) method.setURI(new URI(imageURI, true));
			else if (imageURI.startsWith("//")) method.setURI(new URI("http:" + imageURI, true));
			else if (imageURI.startsWith("/")) method.setURI(new URI("http:/" /* sic */ + imageURI, true));
			else method.setURI(new URI("http://" + imageURI, true));

			// On a redirect, follow the "Location:" header once to get the actual page
			int returnCode = httpClient.executeMethod(method);
			if (returnCode == HttpServletResponse.SC_MOVED_PERMANENTLY ||
				returnCode == HttpServletResponse.SC_MOVED_TEMPORARILY) {
				newLocation = method.getResponseHeader("Location").getValue();
				logger.debug("Location: " + newLocation);
				method.setURI(new URI(newLocation, true));
				returnCode = httpClient.executeMethod(method);
			}

			if (returnCode == HttpServletResponse.SC_OK) {
				if (method.getResponseHeader("Content-Type") != null) {
					imageFound = true;
					String mimeType = method.getResponseHeader("Content-Type").getValue();
					response.setContentType(mimeType);
					byte[] imageData = method.getResponseBody();
					response.setContentLength(imageData.length);
					OutputStream out = response.getOutputStream();
					out.write(imageData);
					out.close();
				} else {
					logger.debug("Could not get MIME type of " + imageURI);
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
		method.releaseConnection();
	}
}
