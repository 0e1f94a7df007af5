/*
 * Builds the objects that carry out one export from already-parsed parameters: a handler picked by
 * the requested action, and a list of record formatters picked by the requested outputs. The
 * handler receives the records and the response to write to; the formatter list is built on its
 * own, and a handler's setter or adder takes it.
 */
package com.evrovio.serviceproxy.plugins.recordexports;

import com.evrovio.masterkey.config.ModuleConfiguration;
import com.evrovio.serviceproxy.ServiceResponse;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.plugins.ExportRecordsPlugin;
import com.evrovio.serviceproxy.plugins.utils.Pz2Record;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ExportHandlerFactory {
	/**
	 * The logger for this plugin.
	 */
	private static Logger logger = Logger.getLogger(ExportRecordsPlugin.class);
 
	
	/**
	 * The action is compared exactly and case-sensitively. Only the get-file handler also receives
	 * the module configuration.
	 */
	public static ExportActionHandler getHandler(ExportParameters p, ModuleConfiguration pluginConfig, List<Pz2Record> records, ServiceResponse response) throws StandardServiceException
	{
		if (p.getAction().equals(ExportParameters.ACTION_SENDMAIL)) {
			return new SendMailHandler(p,records,response);
		}
		if (p.getAction().equals(ExportParameters.ACTION_GETFILE)) {
			return new GetFileHandler(p,pluginConfig,records,response);
		}
		// Any other action yields null, so callers must check the result before calling export().
		return null;
	}
	
	
	/**
	 * Formatters are added in a fixed order (RIS, MARC, system format, URL list), whatever order
	 * the request used. An output named twice still adds its formatter once, and no match gives an
	 * empty list.
	 */
	public static List<RecordFormatter> getFormatters(ExportParameters p) {
		List<RecordFormatter> formatters = new ArrayList<RecordFormatter>();
		
		// -- Add the formatters requested in the request
		if (contains(p.getOutputs(),ExportParameters.OUTPUT_RIS)) {
			logger.debug("Adding RIS formatter");
			formatters.add(new RisFormatter(p));
		}
		if (contains(p.getOutputs(),ExportParameters.OUTPUT_MARC)) {
			logger.debug("Adding MARC formatter");
			formatters.add(new MarcFormatter());
		}
		if (contains(p.getOutputs(),ExportParameters.OUTPUT_SP)) {
			logger.debug("Adding system format output");
			formatters.add(new SpFormatter());
		}
		
		if (contains(p.getOutputs(),ExportParameters.OUTPUT_URL)) {
			logger.debug("Adding URL list formatter");
			formatters.add(new UrlHtmlListFormatter(p));
		}
		
		return formatters;
	}

	private static boolean contains(String[] list, String value)
	{
		for (String str : list) {
			if (str.equals(value)) {
				return true;
			}
		}
		return false;
	}
}
