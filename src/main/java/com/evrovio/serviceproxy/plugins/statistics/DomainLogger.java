package com.evrovio.serviceproxy.plugins.statistics;

import com.evrovio.masterkey.pazpar2.client.Pazpar2Settings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The target attributes that a domain's (realm's) statistics log with each target: the targets are
 * those of the search session's settings.
 */
public class DomainLogger {

    private final Pazpar2Settings settings;

    public DomainLogger(Pazpar2Settings settings) {
        this.settings = settings;
    }

    /**
     * Target id to its attributes: "pz:zurl" (the target's pz:url setting, else its id) and
     * "pz:xslt" (its pz:xslt setting, empty when it has none). The defaults ("*") are no target.
     */
    public Map<String,Map<String,String>> getAdditionalTargetAttributesMap(String realm) {
        Map<String,Map<String,String>> targets = new LinkedHashMap<String,Map<String,String>>();
        for (String id : settings.getSettings().keySet()) {
            if ("*".equals(id)) continue;
            String zurl = settings.getSetting(id, "pz:url");
            String xslt = settings.getSetting(id, "pz:xslt");
            Map<String,String> attributes = new LinkedHashMap<String,String>();
            attributes.put("pz:zurl", zurl == null ? id : zurl);
            attributes.put("pz:xslt", xslt == null ? "" : xslt);
            targets.put(id, attributes);
        }
        return targets;
    }
}
