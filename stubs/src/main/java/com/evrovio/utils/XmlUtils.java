/* Stand-in for the outside utility library com.evrovio.utils: the XML helpers the plugins call, on the JDK's DOM, XPath and transformer. */
package com.evrovio.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {

  private static DocumentBuilder builder() {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }

  public static Document newDoc() {
    return builder().newDocument();
  }

  public static Document newDoc(String rootName) {
    Document doc = newDoc();
    doc.appendChild(doc.createElement(rootName));
    return doc;
  }

  public static Document parse(InputStream in) throws SAXException, IOException {
    return builder().parse(in);
  }

  public static Document parse(Reader in) throws SAXException, IOException {
    return builder().parse(new InputSource(in));
  }

  private static Transformer transformer() throws TransformerException {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    return transformer;
  }

  public static void serialize(Node node, Writer out) throws TransformerException {
    transformer().transform(new DOMSource(node), new StreamResult(out));
  }

  public static void serialize(Node node, OutputStream out) throws TransformerException {
    transformer().transform(new DOMSource(node), new StreamResult(out));
  }

  public static Element appendTextNode(Node parent, String name, String text) {
    Document doc = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
    Element element = doc.createElement(name);
    element.setTextContent(text);
    parent.appendChild(element);
    return element;
  }

  public static NodeList getNodeList(Object context, String xpath) throws XPathExpressionException {
    return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, context, XPathConstants.NODESET);
  }

  public static String escape(String text) {
    if (text == null)
      return null;
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        .replace("'", "&apos;");
  }
}
