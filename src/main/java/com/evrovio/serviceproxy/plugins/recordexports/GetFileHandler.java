package com.evrovio.serviceproxy.plugins.recordexports;

import com.evrovio.masterkey.config.ModuleConfiguration;
import com.evrovio.serviceproxy.ServiceResponse;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.plugins.ExportRecordsPlugin;
import com.evrovio.serviceproxy.plugins.utils.Pz2Record;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;

import org.apache.log4j.Logger;

/**
 * Sends the exported records as a download. It writes one plain file for one record with one
 * formatter, and a zip otherwise.
 */
public class GetFileHandler extends ExportActionHandler {

	private List<Pz2Record> records = null;
	
	private ServiceResponse response = null;
	
	
	/**
	 * The logger for this plugin.
	 */
	private static Logger logger = Logger.getLogger(ExportRecordsPlugin.class);
	
	/**
	 * Formatters are not passed here. Set them on the handler before export().
	 */
	public GetFileHandler(ExportParameters p, ModuleConfiguration pluginConfig, List<Pz2Record> records, ServiceResponse response) {
		this.records = records;		
		this.response = response;
	}
	
	
	@Override
	public void export() throws StandardServiceException {		
		// -- Force OM, the response body may not be XML.
		response.setDocumentMode(false);	
		
		logger.debug("Got "+records.size()+" records to export. ");
		
		try {
			// -- If the case, add to ZIP and download that. Then return
			if (doMultiple(records, formatters)) { 
				exportMultiple();
			} else { // -- Otherwise download the one file
				exportOne();
			}
						
		} catch (StandardServiceException sse) {			
			// -- Have not yet started writing response, explain in status.
			response.setDocumentMode(true);
			response.getResponse().setContentType("text/xml;charset=UTF-8");
			response.getResponse().setHeader("Content-disposition",null); // to NULL because we want to output text
			ExportRecordsPlugin.setStatus(response.getResponseDocument(), ExportParameters.ACTION_GETFILE, "ERROR", "Could not export files for SaveAs: "+sse.getMessage());
		}
		
	}

	/**
	 * One record with one formatter gives a single file, and more than one record always gives a
	 * zip. Otherwise (no records, or one record with several formatters) a zip is used only when
	 * more than one formatter is non-index. Example: one record with RIS plus an index formatter
	 * gives a single file.
	 */
	private boolean doMultiple(List<Pz2Record> records, List<RecordFormatter> formatters) {
		if (records.size() == 1 && formatters.size() == 1) {
			logger.debug("Just one record and one formatter - packing not needed.");
			return false;
		} else if (records.size() > 1) {
			logger.debug("More than one record for file export - packing needed.");
			return true;
		} else {
			// At most one record: pack only if there is more than one non-index formatter
			int nonIndexFormatters = 0;
			for (RecordFormatter formatter : formatters) {
				if (!formatter.isIndex()) {
					nonIndexFormatters++;
				}
			}
			if (nonIndexFormatters > 1) {
				return true;
			} else {
				return false;
			}
		}
	}

	private void exportOne() throws StandardServiceException {
		// The first non-index formatter is used. Index formatters are never written in the
		// single-file path.
		RecordFormatter formatter = getNonIndexFormatter();
		if (formatter == null)
			throw new StandardServiceException("No file format among the outputs", ErrorCode.BAD_REQUEST);
		if (records.isEmpty())
			throw new StandardServiceException("No record to export", ErrorCode.BAD_REQUEST);
		logger.debug("Setting content type to "+formatter.getContentType());

		response.getResponse().setContentType(formatter.getContentType());		
		// The file name is "output" plus the formatter's extension, e.g. "output.txt".
		response.getResponse().setHeader("Content-disposition","attachment;filename=output"+formatter.getFileExtension());
		
		try {
			PrintWriter out = response.getResponse().getWriter();
			out.print(formatter.format(records.get(0))); // Previous doMultiple check means just ONE record ...			
		} catch (IOException e) {
			throw new StandardServiceException("Failed to export record as file using format "+formatter.getFormatName(),ErrorCode.PLUGIN_ERROR);
		}
	}

	private RecordFormatter getNonIndexFormatter() {
		// -- Go through listed formatters. Return first non-index.
		for (RecordFormatter formatter : formatters) {
			if (!formatter.isIndex()) {
				return formatter;
			}
		}
		return null;
	}

	private void exportMultiple() throws StandardServiceException {		
		logger.debug("Creating zip file with "+records.size()+" attachments");		
		response.getResponse().setContentType("application/zip");
				
		response.getResponse().setHeader("Content-disposition", "attachment;filename=output.zip");

		// Container of files with (possibly) different formats
		Map<String,byte[]> files = new HashMap<String,byte[]>();
		
		// Only attachment formatters add files. If none qualify, the zip has no entries.
		for (RecordFormatter formatter: formatters) {
			// Numbering restarts at 1 for each formatter.
			int recordcnt = 0;
			// Only attachment formatters go into the zip
			if (!formatter.isAttachment()) {
				continue;
			}			
			
			if (formatter.oneCombinedAttachment()) {
				// MULTIPLE records in one attachment
				String formattedRecords = formatter.format(records);
				try {																																
					// A combined file is named "output-" plus the extension, e.g. "output-.txt".
					// Per-record files are "output-1.txt", "output-2.txt" and so on.
					String fileName = "output-"+formatter.getFileExtension();
					byte[] data = formattedRecords.getBytes("UTF-8");
					files.put(fileName, data);
				} catch (IOException ioe) {
					throw new StandardServiceException("Could not write response: "+ioe.getMessage(),ErrorCode.PLUGIN_ERROR);
				}
				
			} else { // oneAttachmentPerRecord
				// A separate attachment per record				
				for (Pz2Record rec : records) {
					recordcnt++;
					String formattedRecord = formatter.format(rec);
					try {																			
						
						String fileName = "output-"+recordcnt+formatter.getFileExtension();							
						byte[] data = formattedRecord.getBytes("UTF-8");
						files.put(fileName, data);
					} catch (IOException ioe) {						
						throw new StandardServiceException("Could not write response: "+ioe.getMessage(),ErrorCode.PLUGIN_ERROR);
					}
				}
				
			}
		}
		
		// -- Create and output the zip file
		try {
			// The whole zip is built in memory first, so a failure while building it happens
			// before any byte reaches the response.
			byte[] zipFile = createZip(files);
			ServletOutputStream out = response.getResponse().getOutputStream(); 	
			out.write(zipFile);
		} catch (IOException e) {
			throw new StandardServiceException("Could not create zip file or write to output: "+e.getMessage(),ErrorCode.PLUGIN_ERROR);
		}
	}

	/**
	 * Creates a zip file, returns this as a byte[]
	 * @param files Map
	 */
	private static byte[] createZip(Map<String, byte[]> files) throws IOException {
		   //Helpers
		   ByteArrayOutputStream bos = new ByteArrayOutputStream();
		   ZipOutputStream zipfile = new ZipOutputStream(bos);
		   // Entry order follows HashMap iteration, not record or formatter order.
		   Iterator<String> i = files.keySet().iterator();
		   String fileName = null;
		   ZipEntry zipentry = null;

		   //Zip contents
		   while (i.hasNext()) {
			  fileName = i.next();			 
			  zipentry = new ZipEntry(fileName);
			  zipfile.putNextEntry(zipentry);		  
			  zipfile.write(files.get(fileName));
		   }

		   //Close it up
		   zipfile.close();

		   // Read the bytes only after close(), which writes the archive's closing directory;
		   // without it the zip is incomplete.
		   return bos.toByteArray();
		}
}
