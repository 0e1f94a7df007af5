/*
 * Holds one record as a JPA entity in table record, made of a generated id, a merge key and the
 * record's XML as a DOM document. The id mapping sits on a getter, so the provider reads and
 * writes through getters. For that reason the DOM getter is transient and the XML is stored as
 * text through getXmlFile and setXmlFile instead. The static parse methods build unsaved
 * instances, copying each hit element into its own new document.
 */
package com.evrovio.masterkey.store;

import com.evrovio.utils.XmlUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Entity
@Table(name = "record")
public class ClusterRecord implements Serializable {


	private static final long serialVersionUID = -861588362851242527L;
	
	private Long id;
	private String mergeKey;
	private Document mergeData;
	
	@Lob
	protected String getXmlFile() throws TransformerException {
		StringWriter writer = new StringWriter();
		if (mergeData == null) return null;
		XmlUtils.serialize(mergeData, writer);
		return writer.toString();
	}
	    
	/**
	 * Runs when a row is loaded: it parses the column text into a new document, or clears the
	 * document for a null column.
	 */
	protected void setXmlFile(String xmlFile) throws SAXException, IOException {
		if (xmlFile == null) {
			this.mergeData = null;
			return;
		}
		StringReader reader = new StringReader(xmlFile);
		this.mergeData = XmlUtils.parse(reader);
	}
	
    /**
     * Takes every hit descendant at any depth, in document order; Arrays.asList gives a fixed-size
     * list backed by the array, so add and remove throw.
     */
    public static List<ClusterRecord>parseList(Element recList) {
	NodeList recs = recList.getElementsByTagName("hit");
	ClusterRecord[] list = new ClusterRecord[recs.getLength()];
	for (int i = 0; i < recs.getLength(); i++) {
		Element rec = (Element) recs.item(i);
		list[i] = parse(rec);
	}
	return Arrays.asList(list);
    }
    
    public static ClusterRecord parse(Element rec) {
    	ClusterRecord cr = new ClusterRecord();
    	// Reads the first recid descendant; without one, item(0) returns null and this line throws
    	// NullPointerException, which doCreate avoids by checking first.
    	cr.mergeKey = rec.getElementsByTagName("recid").item(0).getTextContent();
    	cr.mergeData = XmlUtils.newDoc();
    	Node imported = cr.mergeData.importNode(rec, true);
    	cr.mergeData.appendChild(imported);
    	return cr;
    }


	@Id
    @GeneratedValue(strategy = GenerationType.AUTO)
	public Long getId() {
		return id;
	}


	public void setId(Long id) {
		this.id = id;
	}

	public String getMergeKey() {
		return mergeKey;
	}

	public void setMergeKey(String mergeKey) {
		this.mergeKey = mergeKey;
	}

	@Transient
	public Document getMergeData() {
		return mergeData;
	}

	public void setMergeData(Document mergeData) {
		this.mergeData = mergeData;
	}

}
