/*
 * Builds per-target pazpar2 settings from an init document: every target element anywhere in it is
 * visited, and each setting nested in it is stored under the target's id through setSetting. The
 * first target without an id, or setting without a name, aborts the constructor with a
 * SettingsException whose message gives the zero-based position.
 */
package com.evrovio.serviceproxy.plugins.ag;

import com.evrovio.masterkey.pazpar2.client.Pazpar2Settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Target settings read from an init document: each <target id="..."> with its
 * <setting name="..." value="..."/> children, for example
 * <targets><target id="t1"><setting name="pz:name" value="Library One"/></target></targets>.
 */
public class AgPazpar2Settings extends Pazpar2Settings {

    public AgPazpar2Settings(AgPazpar2ClientConfiguration cfg, Document initDoc) throws SettingsException {
        NodeList targets = initDoc.getElementsByTagName("target");
        for (int i = 0; i < targets.getLength(); i++) {
            Element target = (Element)targets.item(i);
            String id = target.getAttribute("id");
            if (id.isEmpty()) throw new SettingsException("Attr 'id' cannot be empty at 'target/" + i + "'");
            NodeList setts = target.getElementsByTagName("setting");
            for (int j = 0; j < setts.getLength(); j++) {
                Element sett = (Element)setts.item(j);
                String name = sett.getAttribute("name");
                if (name.isEmpty()) throw new SettingsException("Attr 'name' cannot be empty at 'target[@id='" + id + "']/setting/" + j + "'");
                // A setting without a value attribute is stored as the empty string, which
                // getAttribute returns for an absent attribute.
                setSetting(id, name, sett.getAttribute("value"));
            }
        }
    }

    public static class SettingsException extends Exception
    {
        public SettingsException(String message)
        {
            super(message);
        }
    }
}
