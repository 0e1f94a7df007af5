package com.evrovio.serviceproxy.plugins.utils;

import org.w3c.dom.Element;

/**
 * Helper class. Represents a PazPar2 location
 *
 */
public class Pz2RecordLocation extends DomElement {

	public Pz2RecordLocation(Element element) {
		super(element);
	}
	
	public String getName() {
		// Reads the name attribute of the location element, not a child element.
		return getTextContentOneNode(element, "@name");
	}
	
	public String getTitle() {
		return getTextContentOneNode(element, "md-title");
	}
	
	public String getMedium() {
		return getTextContentOneNode(element, "md-medium");
	}
	
	public String getIsbn() {
		// Returns all md-isbn values joined with ", ", not a single ISBN.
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
}
