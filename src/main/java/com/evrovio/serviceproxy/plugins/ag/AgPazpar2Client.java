package com.evrovio.serviceproxy.plugins.ag;

import com.evrovio.masterkey.pazpar2.client.Pazpar2Client;
import com.evrovio.masterkey.pazpar2.client.exceptions.Pazpar2ErrorException;
import com.evrovio.masterkey.pazpar2.client.exceptions.Pazpar2IOException;

import org.w3c.dom.Document;

/**
 * Pazpar2 client of an ag session. Its pazpar2 service (metadata and stylesheets) is generated
 * once from the service description by AgServiceDocument.toPazpar2, and init sends it to pazpar2
 * together with the target settings of the init document.
 */
public class AgPazpar2Client extends Pazpar2Client {
    private final AgServiceDocument service;
    private final Document pazpar2Service;
    private Document initDoc;

    public AgPazpar2Client(AgPazpar2ClientConfiguration cfg, AgServiceDocument service) throws AgServiceDocument.ParsingException {
        super(cfg, service.getTargetSettings());
        this.service = service;
        this.pazpar2Service = service.toPazpar2(service.getServiceDefaults());
    }

    /**
     * A client on the same service, settings and init document. The service is not generated
     * again, since toPazpar2 moves the roots of supplied default stylesheets.
     */
    private AgPazpar2Client(AgPazpar2Client original) {
        super(original.cfg, original.getSettings());
        this.service = original.service;
        this.pazpar2Service = original.pazpar2Service;
        this.initDoc = original.initDoc;
    }

    @Override
    public void init() throws Pazpar2ErrorException, Pazpar2IOException {
        init(pazpar2Service);
    }

    @Override
    public Pazpar2Client cloneMe() throws Pazpar2ErrorException, Pazpar2IOException {
        AgPazpar2Client clone = new AgPazpar2Client(this);
        clone.init();
        return clone;
    }

    public Document getPazpar2Service() {
        return pazpar2Service;
    }

    public AgServiceDocument getService() {
        return service;
    }

    public Document getInitDoc() {
        return initDoc;
    }

    public void setInitDoc(Document initDoc) {
        this.initDoc = initDoc;
    }
}
