/*
 * Runnable that logs a Pazpar2 bytarget snapshot for a search at most once, after a delay. The
 * constructor records the search number and the current bytarget time stamp, and run compares them
 * with the client's values after sleeping. doLog uses a "log-targets" time stamp on the client as
 * a once-per-search marker, then serializes the document onto one line, adds uri and xslt elements
 * for known targets, URL-encodes it and wraps it as a "TARGETS ... HTTP/1.1" statement.
 * getBytarget runs the bytarget command itself and parses the reply.
 */
package com.evrovio.serviceproxy.plugins.statistics;

import com.evrovio.masterkey.pazpar2.client.ClientCommand;
import com.evrovio.masterkey.pazpar2.client.Pazpar2Client;
import com.evrovio.masterkey.pazpar2.client.exceptions.Pazpar2ErrorException;
import com.evrovio.serviceproxy.plugins.StatisticsPlugin;
import com.evrovio.utils.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class TargetLogger implements Runnable {
		Document bytargetDoc;
		StatisticsPlugin stats = null;
		int targetLoggingDelayMsecs = 10000;
		int searchNumber = 0;
		long timeStamp = 0;
		long searchTimeStamp = 0;
		String realm = "";

		private static Logger logger = Logger.getLogger(TargetLogger.class);

		public TargetLogger (StatisticsPlugin stats, Document bytargetDoc, String realm, int delay) {
			this.bytargetDoc = bytargetDoc;
			this.targetLoggingDelayMsecs  = delay;
			this.stats = stats;
			this.searchNumber = stats.getSearchNumber();
			this.timeStamp = stats.getPazpar2Client().getTimeStamp("bytarget", searchNumber);
			this.searchTimeStamp = stats.getPazpar2Client().getTimeStamp("search", searchNumber);
			this.realm = realm;
		}

		public void run() {
			doDelayedConditionalLog();
	    }

		public void doLog() {
			String targetStatement="";
			// A zero "log-targets" time stamp means this search has not been logged yet.
			if (stats.getPazpar2Client().getTimeStamp("log-targets", searchNumber) == 0) {
				try {
					targetStatement = stats.getXmlString(bytargetDoc);
					// Removing line separators keeps the whole statement on one line.
					targetStatement = targetStatement.replace(System.getProperty("line.separator"), "");

					targetStatement = insertAdditionalAttributes(targetStatement);

					// If encoding fails, the statement keeps whatever value it had reached.
					targetStatement = URLEncoder.encode(targetStatement, "UTF-8");
					targetStatement = "TARGETS " + targetStatement + " HTTP/1.1";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Marking the search before logging makes any later runs for the same search take
				// the skip branch.
				stats.getPazpar2Client().setTimeStamp("log-targets", searchNumber);
				stats.log(targetStatement, stats.currentState(bytargetDoc));
			} else  {
				logger.debug("Bytarget for search number " + this.searchNumber + " already logged at "
							 + stats.getPazpar2Client().getTimeStamp("log-targets", searchNumber) + ". Skipping.");
			}
		}

		public String insertAdditionalAttributes(String targetXml) {

			// Maps each target id in the realm to its settings, from which pz:zurl and pz:xslt are
			// read.
			Map<String,Map<String,String>> targetadditionalattributes = stats.getDomainLogger().getAdditionalTargetAttributesMap(this.realm);
			for (String id: targetadditionalattributes.keySet()) {
				StringBuilder idfield = new StringBuilder("<id>" +id +"</id>");
				// Ampersands are escaped because the URL is spliced into XML text.
				String zurl = targetadditionalattributes.get(id).get("pz:zurl").replace("&", "&amp;");
				String xslt = targetadditionalattributes.get(id).get("pz:xslt");
				if (targetXml.contains(idfield.toString())) {
					// For example, "<id>t1</id>" becomes
					// "<id>t1</id><uri>h?a=1&amp;b=2</uri><xslt>x</xslt>".
					targetXml = targetXml.replace(idfield.toString(), idfield.append("<uri>")
						.append(zurl).append("</uri>").append("<xslt>")
						.append(xslt).append("</xslt>").toString());
				}
			}
			return targetXml;
		}

		private void doDelayedConditionalLog() {
			Pazpar2Client client = stats.getPazpar2Client();
			try {
				Thread.sleep(targetLoggingDelayMsecs);
			} catch (InterruptedException e) {}
			// For example, with searchNumber 3, a search count of 4 and a bytarget time stamp no
			// later than the one captured, the last results of search 3 are logged.
			if (client.getSearchCount() > searchNumber && client.getTimeStamp("bytarget", searchNumber) <= timeStamp) {
				logger.debug("New search initiated  [#" + client.getSearchCount() + "] "
							+ " and no later bytarget results before the new search. Will log targets.");
				doLog();
			} else if (timeStamp - client.getTimeStamp("bytarget", searchNumber) == 0) {
				logger.debug("Bytarget time stamp unchanged after "+ targetLoggingDelayMsecs + " msecs [" + timeStamp + "] [" 
							+ client.getTimeStamp("bytarget", searchNumber) + "]. " + "Will log targets.");
				doLog();
			} else {
				logger.debug("Newer bytarget result observed on the same search. Not logging this one.");
			}
		}


		/**
		 * Returns null if the command, the UTF-8 decoding or the XML parsing fails.
		 */
		public static Document getBytarget(Pazpar2Client client) {
			Document result = null;
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				client.executeCommand(new ClientCommand("bytarget", "command=bytarget"), os);
				result = XmlUtils.parse(new StringReader(os.toString("UTF-8")));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Pazpar2ErrorException e) {
				e.printStackTrace();
			} catch (SAXException se) {
				se.printStackTrace();
			}
			return result;
		}
	}
