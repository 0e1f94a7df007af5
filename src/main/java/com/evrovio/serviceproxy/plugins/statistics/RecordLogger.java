/*
 * Runnable that decides, after a delay, whether to log the statistics state of a viewed record.
 * The constructor captures the record id, its current state and the search number from
 * StatisticsPlugin. run reads the client's record time stamp, sleeps, then logs if the latest
 * record result has a different recid or if the record time stamp has not changed in the meantime;
 * otherwise it logs nothing.
 */
package com.evrovio.serviceproxy.plugins.statistics;

import com.evrovio.masterkey.pazpar2.client.Pazpar2Client;
import com.evrovio.serviceproxy.plugins.StatisticsPlugin;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class RecordLogger implements Runnable {

		String recid = "";
		String logStatement;
		StatisticsPlugin stats = null;
		int recordLoggingDelayMsecs = 10000;
		int searchNumber = 0;
		
		String state = "-";
		
		private static Logger logger = Logger.getLogger(RecordLogger.class);

		public RecordLogger (StatisticsPlugin stats, Document recordDoc, int delay) {

			
			this.recordLoggingDelayMsecs  = delay;
			// Takes the first recid element of the record document.
			this.recid = recordDoc.getDocumentElement()
								  .getElementsByTagName("recid")
								  .item(0)
								  .getTextContent();
			
			this.stats = stats;
			
			this.state = stats.currentState(recordDoc);
			
			this.searchNumber = stats.getSearchNumber();
		}
	    
		public void run() {
			doDelayedConditionalLog();
	    }
		
		public void doLog() {
			stats.log(this.state);

		}

		private void doDelayedConditionalLog() {
			
			Pazpar2Client client = stats.getPazpar2Client();
			// Read before the sleep so it can be compared with the value afterwards.
			long recordTimeStamp = client.getTimeStamp("record", searchNumber);
			try {
				// An interrupt only ends the wait early; the check still runs.
				Thread.sleep(recordLoggingDelayMsecs);
			} catch (InterruptedException e) {}
			
			Document latestRecorddoc = client.getResults("record");
			String latestRecId =  latestRecorddoc.getDocumentElement()
											     .getElementsByTagName("recid")
												 .item(0)
												 .getTextContent();
			
			
			// A different recid means another record has since been fetched, so this one is
			// logged.
			if (!this.recid.equals(latestRecId)) {  //Move to next record
				logger.debug("New record id detected. Will log previous record request.");
				doLog();
			} else if (recordTimeStamp- client.getTimeStamp("record", searchNumber) == 0) {
				logger.debug("Record time stamp unchanged after "+ recordLoggingDelayMsecs
							+ " secs [" + recordTimeStamp + "] [" 
							+ client.getTimeStamp("record", searchNumber) + "]. " 
							+ "Will log record.");
				doLog();
			} else {
				logger.debug("Not logging record yet.");
			}
		}

	}
