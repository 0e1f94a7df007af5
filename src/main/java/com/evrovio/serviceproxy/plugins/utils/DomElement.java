package com.evrovio.serviceproxy.plugins.utils;

import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.utils.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper class. Represents a generic DOM Element to which XPath queries can be
 * applied. Extend this class for more specific XML element
 * classes.
 * 
 */
public class DomElement {
	/**
	 * Each subclass declares its own logger, so errors are logged under the concrete class name.
	 */
	private Logger logger = Logger.getLogger(DomElement.class);
	
	protected Element element;
	
	public DomElement(Element element) {
		this.element = element;
	}
	
	/**
	 * Returns node list for the given XPath expression relative to
	 * the given starting point element.
	 * @param startingPoint Starting point element ("context") to apply XPath to
	 * @param xPathString XPath string
	 * @return Matching nodes
	 * @throws StandardServiceException if the XPath expression cannot be evaluated
	 * 
	 */
	public NodeList getNodeList(Object startingPoint, String xPathString) throws StandardServiceException {
		NodeList list = null;
		try {
			// Only an invalid expression is turned into StandardServiceException, with the
			// expression quoted in the message. Any other exception propagates unchanged.
			list = XmlUtils.getNodeList(startingPoint, xPathString);
		} catch (XPathExpressionException e) {
			throw new StandardServiceException("Error: getNodeList failed for" 
					+ " XPath expression [" + xPathString + "]",
					ErrorCode.PLUGIN_ERROR);
		}
		return list;
	}
	
	/**
	 * Given a starting point object and an XPath expression, returns a single node 
	 * and returns its text content. If more than one node matches, the first one is
	 * taken. Convenience function.
	 * @param startingPoint Starting point element
	 * @param xPathString XPath string to apply
	 * @return Text content of the first matched node, or null if
	 * no node matches or the lookup fails.
	 */
	public String getTextContentOneNode(Object startingPoint, String xPathString) {
		String content;
		try {
			NodeList nodeList = getNodeList(startingPoint, xPathString);
			// No match gives null, the same result as a failed lookup, so callers cannot tell the
			// two apart.
			if (nodeList.getLength() == 0) {
				content = null;
			} else {
				content = nodeList.item(0).getTextContent();
			}
		} catch (Exception e) {
			logger.error("Error getting text content for XPath " + xPathString 
				+ ": " + e.getMessage());
			content = null;
		}
		return content;
	}
	
	/**
	 * Given a starting point element and an XPath expression, returns all nodes 
	 * and returns their text content joined with ", ". 
	 * @param startingPoint Starting point element
	 * @param xPathString XPath string to apply
	 * @return Joined text content, or null if the lookup fails.
	 */
	public String getTextContentMultipleNodes(Object startingPoint, String xPathString) {
		String content;
		try {
			// The separator goes only between items: nodes "a", "b", "c" give "a, b, c". No match
			// gives "", not null.
			StringBuffer sb = new StringBuffer("");
			NodeList nodeList = getNodeList(startingPoint, xPathString);
			int nodeListSize = nodeList.getLength();
			for (int i=0; i<nodeListSize; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				Node node = nodeList.item(i);
				sb.append(node.getTextContent());
			}
			content = sb.toString();
		} catch (Exception e) {
			logger.error("Error getting text content list for XPath " + xPathString 
				+ ": " + e.getMessage());
			content = null;
		}
		return content;
	}
	
	/**
	 * Returns the text content of the child elements with the given names,
	 * name by name in the given order, and in document order for each name.
	 * @param tagNames Names of the child elements
	 * @return Text contents, empty if no child element has one of the names
	 */
	public List<String> getMultipleTagsTextContent(List<String> tagNames) {
		List<String> contents = new ArrayList<String>();
		NodeList children = element.getChildNodes();
		for (String tagName : tagNames) {
			for (int i=0; i<children.getLength(); i++) {
				Node child = children.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(tagName)) {
					contents.add(child.getTextContent());
				}
			}
		}
		return contents;
	}
	
	public List<String> getMultipleTagsTextContent(String... tagNames) {
		return getMultipleTagsTextContent(Arrays.asList(tagNames));
	}
	
	/**
	 * Returns the number of elements that match the given XPath
	 * relative to the given starting point element.
	 * 
	 * @param startingPoint Starting point element ("context") to apply XPath to
	 * @param xPathString XPath string
	 * @return Number of elements
	 */
	public int elementCount(Object startingPoint, String xPathString) {
		int count = 0;
		NodeList list = null;
		try {
			// Calls XmlUtils directly, so an invalid expression counts as 0 instead of throwing.
			// Other exceptions are not caught here.
			list = XmlUtils.getNodeList(startingPoint, xPathString);
			count = list.getLength();
		} catch (XPathExpressionException e) {
			count = 0;
		}
		return count;
	}
	
	/**
	 * Returns the document associated with this DOM element.
	 */
	public Document getDocument() {
		return element.getOwnerDocument();
	}
}
