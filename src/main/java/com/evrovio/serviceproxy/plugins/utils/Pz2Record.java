package com.evrovio.serviceproxy.plugins.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helper class. Represents a PazPar2 "show" record. 
 *
 */
public class Pz2Record extends DomElement {
	private Logger logger = Logger.getLogger(Pz2Record.class);
	
	public Pz2Record(Document record) {
		// Wraps the document's root element. Every path below is a child name relative to that
		// root.
		super(record.getDocumentElement());
	}
	
	public String getRecId() {
		return getTextContentOneNode(element, "recid" );
	}
	
	public String getTitle() {
		return getTextContentOneNode(element, "md-title");
	}
	
	public String getAuthor() {
		return getTextContentOneNode(element, "md-author");
	}
	
	public String getTitleRemainder() {
		return getTextContentOneNode(element, "md-title-remainder");
	}
	
	public String getTitleMedium() {
		return getTextContentOneNode(element, "md-title-medium");
	}

	/**
	 * Joins all md-medium values, while getMedium returns only the first one.
	 */
	public String getMedia() {
		return getTextContentMultipleNodes(element, "md-medium");
	}
	
	public String getMedium() {
		return getTextContentOneNode(element, "md-medium");
	}
	
	public String getIsbns() {
		return getTextContentMultipleNodes(element, "md-isbn");
	}
	
	public String getDate() {
		return getTextContentOneNode(element, "md-date");
	}
	
	public String getPhysicalFormat() {
		return getTextContentOneNode(element, "md-physical-format");
	}
	
	public String getPublicationDate() {
		return getTextContentOneNode(element, "md-publication-date");
	}
	
	public String getPublicationName() {
		return getTextContentOneNode(element, "md-publication-name");
	}
	
	public String getOclcNumbers() {
		return getTextContentMultipleNodes(element, "md-oclc-number");
	}

	/**
	 * Convenience function to extract the locations and return
	 * only those that have the given medium type (monograph,
	 * print, pda etc.)
	 * @return List of (top level) locations for this record.
	 */
	public List<Pz2RecordLocation> getLocationsByMedium(String medium) {
		// The medium is quoted so that quote characters in it cannot break the predicate.
		return getLocations("md-medium=" + xPathLiteral(medium));
	}

	/**
	 * Quotes a value as an XPath string literal, using concat() when it
	 * contains both quote characters.
	 */
	private static String xPathLiteral(String value) {
		// String.valueOf turns null into the text "null", so a null medium matches the literal
		// 'null'.
		String text = String.valueOf(value);
		if (!text.contains("'")) {
			return "'" + text + "'";
		}
		if (!text.contains("\"")) {
			return "\"" + text + "\"";
		}
		// Both quote kinds, e.g. a'b"c, give concat('a', "'", 'b"c').
		return "concat('" + text.replace("'", "', \"'\", '") + "')";
	}

	/**
	 * Convenience function to extract the locations.
	 * @return List of (top level) locations for this record.
	 */
	public List<Pz2RecordLocation> getLocations() {
		List<Pz2RecordLocation> locs = new ArrayList<Pz2RecordLocation>();
		try {
			NodeList locList = getNodeList(element, "location");
			for (int i=0; i<locList.getLength(); i++) {
				locs.add(new Pz2RecordLocation((Element) locList.item(i)));
			}
		} catch (Exception e) {
			logger.error("Error retrieving locations from record: " 
					+ e.getMessage()); 
		}
		return locs;
	}

	/**
	 * Returns the location with the given number, counting from 1.
	 * @return The location, or null if the record has no location with that number.
	 */
	public Pz2RecordLocation getLocation(int locationNo) {
		List<Pz2RecordLocation> locs = getLocations();
		if (locationNo < 1 || locationNo > locs.size()) {
			return null;
		}
		return locs.get(locationNo-1);
	}

	/**
	 * Convenience function to extract the locations and return
	 * only those that match the given XPath predicate.
	 * @return List of (top level) locations for this record.
	 */
	public List<Pz2RecordLocation> getLocations(String xPathCriterium) {
		List<Pz2RecordLocation> locs = new ArrayList<Pz2RecordLocation>();
		try {
			// The criterion is inserted unescaped and must already be a valid XPath predicate. If
			// it is not, the method logs and returns an empty list.
			NodeList locList = getNodeList(element, "location[" + xPathCriterium + "]");
			for (int i=0; i<locList.getLength(); i++) {
				locs.add(new Pz2RecordLocation((Element) locList.item(i)));
			}
		} catch (Exception e) {
			logger.error("Error retrieving locations from record: " 
					+ e.getMessage()); 
		}
		return locs;
	}
}
