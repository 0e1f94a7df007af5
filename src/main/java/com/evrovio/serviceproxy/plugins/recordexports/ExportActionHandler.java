package com.evrovio.serviceproxy.plugins.recordexports;

import com.evrovio.serviceproxy.exception.StandardServiceException;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses read the formatters list inside export(), so set or add formatters before calling it.
 */
public abstract class ExportActionHandler {

	/**
	 * List of formatters to use during the export.
	 *
	 */
	protected List<RecordFormatter> formatters = new ArrayList<RecordFormatter>();
		
	public void setFormatters(List<RecordFormatter> formatters) {
		// Replaces the list, so a later addFormatter adds to the list passed in here.
		this.formatters = formatters;
	}
	
	/**
	 * Add a formatter to use during the export.
	 * @param formatter
	 */
	public void addFormatter(RecordFormatter formatter) {
		this.formatters.add(formatter);
	}

	/**
	 * Do export.
	 * @throws StandardServiceException
	 */
	public abstract void export() throws StandardServiceException;

}
