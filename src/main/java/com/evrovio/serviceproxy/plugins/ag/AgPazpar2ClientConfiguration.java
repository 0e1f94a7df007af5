package com.evrovio.serviceproxy.plugins.ag;

import com.evrovio.masterkey.config.ModuleConfiguration;
import com.evrovio.masterkey.pazpar2.client.Pazpar2ClientConfiguration;

/**
 * Client configuration of the ag relay: the pazpar2 client settings (PAZPAR2_URL) of the relay
 * module.
 */
public class AgPazpar2ClientConfiguration extends Pazpar2ClientConfiguration {

    public AgPazpar2ClientConfiguration(ModuleConfiguration config) {
        super(config);
    }
}
