package com.evrovio.serviceproxy.plugins;

import com.evrovio.masterkey.pazpar2.client.Pazpar2Client;
import com.evrovio.serviceproxy.AbstractPlugin;
import com.evrovio.serviceproxy.ChainControl;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.ServiceResponse;
import com.evrovio.serviceproxy.exception.ServiceException;
import com.evrovio.serviceproxy.plugins.recordcache.CachedRecord;
import com.evrovio.serviceproxy.plugins.recordcache.RecordCacheDao;
import com.evrovio.serviceproxy.plugins.recordcache.RecordCachePlugin;
import com.evrovio.serviceproxy.plugins.recordexports.ExportActionHandler;
import com.evrovio.serviceproxy.plugins.recordexports.ExportHandlerFactory;
import com.evrovio.serviceproxy.plugins.recordexports.ExportParameters;
import com.evrovio.serviceproxy.plugins.utils.Pz2Record;
import com.evrovio.serviceproxy.unstable.pazpar2.client.Pazpar2ClientManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Exports records as a file download (action getfile) or by mail (action sendmail), in the formats
 * named by the output parameter(s). The records come from the source: the hit with the given id of
 * the latest show, the record last read (command=record), or the record basket (all of it, or the
 * record with the given id). See ExportParameters for the parameters and the configuration.
 */
public class ExportRecordsPlugin extends AbstractPlugin {

	private static Logger logger = Logger.getLogger(ExportRecordsPlugin.class);

	/**
	 * A source without records is reported as an ERROR status; nothing is exported then. The chain
	 * is followed afterwards.
	 */
	public void serve(ServiceRequest request, ServiceResponse response, ChainControl chain) throws ServiceException, IOException {
		ExportParameters p = new ExportParameters(request, getConfig());
		List<Pz2Record> records = new ArrayList<Pz2Record>();
		String error = collectRecords(request, p, records);
		if (error != null) {
			logger.error(error);
			setStatus(response.getResponseDocument(), p.getAction(), "ERROR", error);
		} else {
			ExportActionHandler handler = ExportHandlerFactory.getHandler(p, getConfig(), records, response);
			handler.setFormatters(ExportHandlerFactory.getFormatters(p));
			handler.export();
		}
		chain.follow(request, response);
	}

	/**
	 * Adds the records of the request's source to the list.
	 * @return null, or a message telling why the source has no records
	 */
	private String collectRecords(ServiceRequest request, ExportParameters p, List<Pz2Record> records) {
		if (p.getSource().equals(ExportParameters.SOURCE_BASKET)) {
			RecordCacheDao dao = (RecordCacheDao) request.getSession().getAttribute(RecordCacheDao.RECORD_CACHE_KEY);
			if (dao == null || dao.listBasket().isEmpty()) {
				return "The basket is empty";
			}
			if (p.getRecid() != null) {
				CachedRecord record = dao.read(p.getRecid(), RecordCacheDao.SECTION_BASKET);
				if (record == null) {
					return "Could not find record by the ID [" + p.getRecid() + "] in the basket";
				}
				records.add(record.getPz2Record());
			} else {
				for (CachedRecord record : dao.listBasket().values()) {
					records.add(record.getPz2Record());
				}
			}
			return null;
		}
		Pazpar2Client client = Pazpar2ClientManager.getCachedProxy(request.getSession(), request.getClientWindowId());
		if (p.getSource().equals(ExportParameters.SOURCE_SHOW)) {
			Document hit = client == null ? null : client.getHit(p.getRecid());
			if (hit == null) {
				return "Could not find record by the ID [" + p.getRecid() + "] on the search results";
			}
			records.add(new Pz2Record(hit));
		} else {
			Document record = client == null ? null : client.getResults("record");
			if (record == null) {
				return "Could not find a record on the HTTP session";
			}
			records.add(new Pz2Record(record));
		}
		return null;
	}

	/**
	 * Appends action, status and message to the root, as RecordCachePlugin does.
	 */
	public static void setStatus(Document responseDocument, String action, String status, String message) {
		RecordCachePlugin.setStatus(responseDocument, action, status, message);
	}
}
