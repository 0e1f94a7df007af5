/*
 * Declares the MARC output as a formatter whose two format methods both return null. Its flags
 * mark it as inline, neither an index nor an attachment. Because it is not an attachment, the zip
 * export skips it.
 */
package com.evrovio.serviceproxy.plugins.recordexports;

import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.plugins.utils.Pz2Record;

import java.util.List;

/**
 * Placeholder for a possible MARC formatter.
 *
 */
public class MarcFormatter implements RecordFormatter {

	@Override
	public String format(Pz2Record sourceRecord) {
		return null;
	}

	@Override
	public String format(List<Pz2Record> sourceRecords) throws StandardServiceException {
		return null;
	}

	@Override
	public String getMessageText() {
		return "MARC formatted records";
	}

	@Override
	public String getContentType() {
		return "text/plain";
	}

	@Override
	public String getFileNamePart() {
		return "marc";
	}

	@Override
	public String getFileExtension() {
		return ".txt";
	}

	@Override
	public String getFormatName() {
		return "MARC";
	}

	@Override
	public boolean isInline() {
		return true;
	}

	@Override
	public boolean isIndex() {
		return false;
	}

	@Override
	public boolean isAttachment() {
		return false;
	}

	@Override
	public boolean oneCombinedAttachment() {
		return false;
	}

	@Override
	public boolean oneAttachmentPerRecord() {
		// Always true here, because oneCombinedAttachment is fixed to false.
		return !oneCombinedAttachment();
	}

	@Override
	public String toString() {
		return getFormatName();
	}

}
