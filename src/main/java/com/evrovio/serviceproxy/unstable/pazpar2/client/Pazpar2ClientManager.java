package com.evrovio.serviceproxy.unstable.pazpar2.client;

import com.evrovio.masterkey.pazpar2.client.Pazpar2Client;
import com.evrovio.serviceproxy.ServiceRequest;

import javax.servlet.http.HttpSession;

/**
 * Keeps the pazpar2 clients on the HTTP session, one per client window (the request's windowid,
 * "NONE" when absent), so that every plugin of a chain and every later request of that window use
 * the same pazpar2 session.
 */
public class Pazpar2ClientManager {
	private static final String CLIENT_KEY = "com.evrovio.pazpar2client.";

	/**
	 * Returns null when no client was saved for that window of the session.
	 */
	public static Pazpar2Client getCachedProxy(HttpSession session, String windowId) {
		return (Pazpar2Client) session.getAttribute(CLIENT_KEY + windowId);
	}

	/**
	 * Saves the client for the request's session and client window, replacing an earlier one.
	 */
	public static void saveProxy(Pazpar2Client client, ServiceRequest request) {
		request.getSession().setAttribute(CLIENT_KEY + request.getClientWindowId(), client);
	}
}
