/*
 * Stand-in for the pazpar2 client library: the target settings of a pazpar2 session, per target id
 * and setting name, written as a pazpar2 settings document (<settings><set target= name= value=/>).
 */
package com.evrovio.masterkey.pazpar2.client;

import com.evrovio.utils.XmlUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Pazpar2Settings {
  private final Map<String, Map<String, Setting>> settings = new LinkedHashMap<String, Map<String, Setting>>();

  public static class Setting {
    private final String value;

    public Setting(String value) {
      this.value = value;
    }

    public String getString() {
      return value;
    }
  }

  public void setSetting(String target, String name, String value) {
    settings.computeIfAbsent(target, t -> new LinkedHashMap<String, Setting>()).put(name, new Setting(value));
  }

  /** The value of the target's setting, null when the target has none of that name. */
  public String getSetting(String target, String name) {
    Map<String, Setting> targetSettings = settings.get(target);
    Setting setting = targetSettings == null ? null : targetSettings.get(name);
    return setting == null ? null : setting.getString();
  }

  /** target id to (setting name to setting) */
  public Map<String, Map<String, Setting>> getSettings() {
    return settings;
  }

  /** Appends a set element per setting to parent, or to the root of a new settings document when parent is null. */
  public Document toXml(Element parent) {
    if (parent == null)
      parent = XmlUtils.newDoc("settings").getDocumentElement();
    for (Map.Entry<String, Map<String, Setting>> target : settings.entrySet())
      for (Map.Entry<String, Setting> setting : target.getValue().entrySet()) {
        Element set = parent.getOwnerDocument().createElement("set");
        set.setAttribute("target", target.getKey());
        set.setAttribute("name", setting.getKey());
        set.setAttribute("value", setting.getValue().getString());
        parent.appendChild(set);
      }
    return parent.getOwnerDocument();
  }
}
