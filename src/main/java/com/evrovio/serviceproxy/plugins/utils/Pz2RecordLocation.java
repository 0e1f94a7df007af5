/*
 * Wraps one location element of a PazPar2 record and reads its fields through the inherited
 * DomElement lookups, with every path relative to that element. Single-value getters return the
 * first match's text, or null when nothing matches or the lookup fails; the two list getters
 * collect every direct child of one name in document order.
 */
package com.evrovio.serviceproxy.plugins.utils;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Helper class. Represents a PazPar2 location
 *
 */
public class Pz2RecordLocation extends DomElement {

	/**
	 * Pz2Record creates one of these for each location node its XPath query returns.
	 */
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
	
	/**
	 * Scans direct element children by name instead of using XPath, so it never returns null; a
	 * location without authors gives an empty list.
	 */
	public List<String> getAuthorArray() {
		return getMultipleTagsTextContent("md-author");
	}
	
	public List<String> getSubjectArray() {
		return getMultipleTagsTextContent("md-subject");
	}
	
	/**
	 * Page numbers come back as text, unparsed.
	 */
	public String getStartPage() {
		return getTextContentOneNode(element, "md-start-page");
	}
	
	public String getEndPage() {
		return getTextContentOneNode(element, "md-end-page");
	}
	
	public String getJournalTitle() {
		return getTextContentOneNode(element, "md-journal-title");
	}
	
	public String getVolumeNumber() {
		return getTextContentOneNode(element, "md-volume-number");
	}
	
	public String getIssueNumber() {
		return getTextContentOneNode(element, "md-issue-number");
	}
	
	public String getElectronicUrl() {
		return getTextContentOneNode(element, "md-electronic-url");
	}
	
	public String getUrl() {
		return getTextContentOneNode(element, "md-url");
	}
}
