package com.evrovio.serviceproxy.plugins.recordexports;

import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.plugins.utils.Pz2Record;

import java.util.List;

/**
 * How file export uses these flags: index formatters are skipped for single-file downloads and do
 * not count toward zipping. Only attachment formatters go into a zip. oneCombinedAttachment
 * selects format(List) over per-record format(Pz2Record). The file extension is appended directly
 * after "output" or "output-N", so it should include its leading dot, e.g. ".txt".
 */
public interface RecordFormatter {

	/**
	 * @param sourceRecord Record to convert
	 * @return Formatted record as string
	 * @throws StandardServiceException
	 */
	public String format(Pz2Record sourceRecord) throws StandardServiceException;
	
	
	/**
	 * @param sourceRecords Set of records to convert to one attachable item
	 * @return Formatted records as string
	 * @throws StandardServiceException
	 */
	public String format(List<Pz2Record> sourceRecords) throws StandardServiceException;

	/**
	 * @return A text to be added to the status/message element of the SR response message, explaining what this content is
	 */
	public abstract String getMessageText();
	
	/**
	 * @return The HTTP Content-type as used for Inline and Save As services
	 */
	public abstract String getContentType();
	
	/**
	 * @return A filename string typically ending with the file extension
	 */
	public abstract String getFileNamePart();
	
	/**
	 * @return The file extension
	 */
	public abstract String getFileExtension();
	
	/**
	 * @return The formatter name (text)
	 */
	public abstract String getFormatName();
	
	/**
	 * @return True if the format is inserted inline in the HTML (as opposed to being a link from the HTML)
	 */
	public abstract boolean isInline();
	
	/**
	 * @return True if the format is used as an Index Document operation.
	 */
	public abstract boolean isIndex();
	
	/**
	 * @return True if the format is used as a Save As service.
	 */
	public abstract boolean isAttachment();
	
	/**
	 * @return True if the format is used as a Save As service with records in one combined attachment.
	 */
	public abstract boolean oneCombinedAttachment();
	
	/**
	 * This method must be implemented for many record saving, as attachment(s) with many records
	 * can be in one file or in separate files.
	 * 
	 * @return True if the format is used as a Save As service with a separate attachment per record.
	 */
	public abstract boolean oneAttachmentPerRecord();

}
