/*
 * Reads one export request together with the plugin configuration and keeps the outcome as typed
 * fields that the handlers and formatters read through getters. The constructor checks request
 * parameters first and fails with a bad-request error. It then loads configuration in a fixed
 * sequence: RIS field overrides, RIS type overrides, SMTP settings, permalink settings and
 * branding. Missing or unusable configuration surfaces as a configuration error, so a constructed
 * instance has every mandatory value filled.
 */
package com.evrovio.serviceproxy.plugins.recordexports;

import com.evrovio.masterkey.config.MissingMandatoryParameterException;
import com.evrovio.masterkey.config.ModuleConfiguration;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.plugins.ExportRecordsPlugin;
import com.evrovio.serviceproxy.plugins.utils.AES;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Parse, check and interpret the parameters for the ExportRecords plugin.
 * Store as typed/recognized properties. 
 * Also provide convenience methods.
 *
 */
public class ExportParameters {
	
	
	public static final String PARAM_ACTION = "action";
	public static final String PARAM_SOURCE = "source";
	public static final String PARAM_OUTPUT = "output";
	public static final String PARAM_LOCATION_NO = "locationno";
	public static final String PARAM_RECID = "id";
	public static final String PARAM_EMAILFROM = "emailfrom";
	public static final String PARAM_EMAILTO = "emailto";
	
	public static final String ACTION_SENDMAIL = "sendmail";
	public static final String ACTION_GETFILE = "getfile";
	
	public static final String SOURCE_SHOW = "show";
	public static final String SOURCE_RECORD = "record";
	public static final String SOURCE_BASKET = "basket";
	
	public static final String OUTPUT_URL = "url";
	public static final String OUTPUT_RIS = "ris";
	public static final String OUTPUT_SP = "sp";
	public static final String OUTPUT_MARC = "marc";
	
	/**
	 * Allowed values passed to the request's mandatory-parameter lookups for action, source and
	 * output.
	 */
	private static final List<String> validActions = Arrays.asList(ACTION_SENDMAIL,ACTION_GETFILE);
	private static final List<String> validSources = Arrays.asList(SOURCE_SHOW,SOURCE_RECORD,SOURCE_BASKET);
	private static final List<String> validOutputs = Arrays.asList(OUTPUT_URL,OUTPUT_RIS,OUTPUT_SP,OUTPUT_MARC);
	
	// -- Config parameter names
	public static final String CFG_SMTP_HOST_NAME = "SMTP_HOST_NAME";
	public static final String CFG_SMTP_SSL = "SMTP_SSL";
	public static final String CFG_SMTP_PORT = "SMTP_PORT";
	// -- Optional, config values does not have to be given unless SMTP server needs authentication
	public static final String CFG_SMTP_AUTH = "SMTP_AUTH";
	public static final String CFG_SMTP_AUTH_AES = "SMTP_AUTH_AES";
	public static final String CFG_SMTP_AUTH_USER = "SMTP_AUTH_USER";
	public static final String CFG_SMTP_AUTH_PWD = "SMTP_AUTH_PWD";
	// -- Optional, email from can also be provided in request
	public static final String CFG_EMAIL_FROM = "EMAIL_FROM";
	
	// -- Optional or at least not used in all cases
	public static final String CFG_PERMALINK_PROTOCOL = "PERMALINK_PROTOCOL";
	public static final String CFG_PERMALINK_DOMAIN = "PERMALINK_DOMAIN";
	public static final String CFG_PERMALINK_PATH = "PERMALINK_PATH";
	public static final String CFG_PERMALINK_REC_ID = "PERMALINK_REC_ID";
	public static final String CFG_PERMALINK_REC_QRY = "PERMALINK_REC_QRY";
	
	public static final String CFG_BRANDING = "BRANDING";	
	
	private String action = null;
	private String source = null;
	private String[] outputs = null;
	private String recid = null;
	/**
	 * Stays 1 when the request omits locationno or sends it empty.
	 */
	private int locationno = 1;
	private String emailfrom = null;
	private String emailto = null;
	private String clientWindowId = null;
	
	
	private String smtpHostName = null;
	private String smtpPort = null;
	/**
	 * Set only when the configured value is exactly the lowercase text "true"; anything else,
	 * including "TRUE", leaves it false.
	 */
	private boolean smtpAuth;
	private boolean smtpSsl;
	private String smtpAuthUser = null;
	private String smtpAuthPwd = null;	
	private String aesKey = null;

	private String branding = null;
	
	private String recUrlProtocol = null;
	private String recUrlDomain = null;
	private String recUrlPath = null;
	private String recUrlRecid = null;
	private String recUrlRecQry = null;
	
	public static final String RIS_FIELD_MAP_PARAM = "RIS_FIELD_MAP";
	public static final String IGNORE_FLAG = "#ignore#";
	/**
	 * Maps a RIS field name to the record field names that replace it. A list containing
	 * IGNORE_FLAG marks the RIS field for omission.
	 */
	private Map<String,List<String>> risFieldMappings = new HashMap<String,List<String>>(); 
	
	public static final String RIS_MEDIUM_TY_MAP_PARAM = "RIS_MEDIUM_TY_MAP";
	/**
	 * Maps a medium value to the RIS TY code to emit for it.
	 */
	private Map<String,String> risMediumTYMappings = new HashMap<String,String>();  
	
	/**
	 * The logger for this plugin.
	 */
	private static Logger logger = Logger.getLogger(ExportRecordsPlugin.class);
 	
	public ExportParameters(ServiceRequest req, ModuleConfiguration pluginConfig) throws StandardServiceException {		
		action = req.getMandatoryParameter(PARAM_ACTION, validActions);

		source = req.getMandatoryParameter(PARAM_SOURCE, validSources);

		outputs = req.getMandatoryParameterValues(PARAM_OUTPUT, validOutputs);			
		
		// -- If this part of the request, it must be numeric - and int
		if (req.getParameter(PARAM_LOCATION_NO) != null && req.getParameter(PARAM_LOCATION_NO).length() > 0) {
			// A non-numeric value such as "2a" raises NumberFormatException, which is rethrown as
			// a bad request. Negative numbers and zero pass unchecked.
			try {
				locationno = Integer.parseInt(req.getParameter(PARAM_LOCATION_NO));
			} catch (NumberFormatException e) {
				throw new StandardServiceException("The value of parameter locationno must be numeric.",ErrorCode.BAD_REQUEST);
			}
		} else {
			locationno = 1;
		}
		
		// The show source requires a record id and the basket source takes it when present. For
		// the record source, recid stays null.
		if (source.equals(SOURCE_SHOW)) {
			// -- We can require a record id the from/show scenario.
			recid = req.getMandatoryParameter(PARAM_RECID);
		} else if (source.equals(SOURCE_BASKET)) {			
			// -- In the basket scenario, use the records in the basket
			recid = req.getParameter(PARAM_RECID);
		}
		
		// The sender address comes from the request when it is non-blank; otherwise it comes from
		// configuration. If both are blank or absent, construction fails.
		if (action.equals(ACTION_SENDMAIL)) {
			// Can use from request or from config, check and fail with a nice explanation on no from
			if (req.getParameter(PARAM_EMAILFROM) != null && !req.getParameter(PARAM_EMAILFROM).trim().equals("")) {
				emailfrom = req.getParameter(PARAM_EMAILFROM);
			} else {
				logger.debug("emailfrom not provided with request, looking in config.");
				emailfrom = pluginConfig.get(ExportParameters.CFG_EMAIL_FROM);
				if (emailfrom == null || emailfrom.trim().equals("")) {
					throw new StandardServiceException("Email from address not found in configuration, nor in the request.",ErrorCode.BAD_REQUEST);
				}
			}
			
			// -- Otherwise if ActionMail we need an emailto. Again check and fail on no emailto
			try {
				// Any failure of the mandatory lookup is replaced by one recipient-specific
				// message, so the original cause is dropped.
				emailto = req.getMandatoryParameter(PARAM_EMAILTO);			
			} catch (StandardServiceException sse) {
				throw new StandardServiceException("Please provide email address of the recipient.",ErrorCode.BAD_REQUEST);
			}

		}
		
		// Optional; null when the request has no windowid.
		clientWindowId = req.getParameter("windowid");
		
		// -- Get these also for now
		setRisFieldMapConfig(pluginConfig); // Get reformatter instructions
		// Must run before the formatters read the type map; both override maps are filled here and
		// nowhere else during construction.
		setRisTYMapConfig(pluginConfig); // Get RIS TY mapping
		
		
		// -- And the ones needed depending on mail parameters:
		setEmailConfig(pluginConfig);
		
		// -- And these we may not need (permalink)
		setPermaLinkConfig(pluginConfig);
		
		// -- Set the optional ones we got also
		setOtherConfig(pluginConfig);
	}
	
	/**
	 * Runs for every action, so SMTP host and port are mandatory even for a file download.
	 * Catching Exception wraps any failure into a configuration error, including one from
	 * decryption.
	 */
	private void setEmailConfig(ModuleConfiguration config) throws StandardServiceException {
		// -- Get the config for email
		try {
			smtpHostName = config.getMandatory(CFG_SMTP_HOST_NAME);
			smtpPort = config.getMandatory(CFG_SMTP_PORT);			
	
			smtpAuth = config.get(CFG_SMTP_AUTH,"false").equals("true") ? true : false;
			smtpSsl = config.get(CFG_SMTP_SSL, "false").equals("true") ? true : false;
			
			if(smtpAuth){		
				// "no key" is the default and means the user and password are read as plain
				// configuration values. Any other value names a key file resolved against the
				// configuration directory.
				aesKey = config.get(CFG_SMTP_AUTH_AES, "no key");
				String aesfile = config.getConfigFilePath() + "/" + aesKey;
				
				if (aesKey.equalsIgnoreCase("no key")){
					smtpAuthUser = config.getMandatory(CFG_SMTP_AUTH_USER);
					smtpAuthPwd = config.getMandatory(CFG_SMTP_AUTH_PWD);		
				} else {
					smtpAuthUser = AES.decrypt(config.getMandatory(CFG_SMTP_AUTH_USER), aesfile);
					smtpAuthPwd = AES.decrypt(config.getMandatory(CFG_SMTP_AUTH_PWD), aesfile);
				}	
			}
		} catch (Exception e) {
			throw new StandardServiceException("Missing mandatory configuration parameter "+e.getMessage(), ErrorCode.CONFIGURATION_ERROR);
		}
	}	

	
	/**
	 * Runs for every request, so the permalink path and record-id settings are mandatory even when
	 * no URL output is asked for.
	 */
	private void setPermaLinkConfig(ModuleConfiguration config) throws StandardServiceException {		
		// -- Protocol must default if missing.
		recUrlProtocol = config.get(CFG_PERMALINK_PROTOCOL,"http");		
		// -- Resolve ${thisHost} to actual host name
		recUrlDomain = config.get(CFG_PERMALINK_DOMAIN,config.getHostName()).replace("${thisHost}",config.getHostName());
		
		// Example: a domain configured as "${thisHost}:8080" on host "srv" becomes "srv:8080". A
		// missing domain falls back to the host name itself.
		try {
			recUrlPath = config.getMandatory(CFG_PERMALINK_PATH);
			recUrlRecid = config.getMandatory(CFG_PERMALINK_REC_ID);
		} catch (MissingMandatoryParameterException e) {
			throw new StandardServiceException("Missing mandatory configuration parameter "+e.getMessage(), ErrorCode.CONFIGURATION_ERROR);
		}
		// -- Not used in every scenario, no need to fail if missing
		recUrlRecQry = config.get(CFG_PERMALINK_REC_QRY);
	}
	
	private void setRisFieldMapConfig(ModuleConfiguration config) {
		// Entries are split on runs of commas and spaces. Example: "TI=title, AU=author AU=alt"
		// gives TI→[title] and AU→[author, alt].
		List<String> risFields = config.get(RIS_FIELD_MAP_PARAM) == null ? null : Arrays.asList(config.get(RIS_FIELD_MAP_PARAM).split("[, ]+"));		
		if (risFields != null && risFields.size() > 0) {
			for (String field : risFields) {
				// An entry like "N1=" splits into one part, so N1 is stored with only the ignore
				// flag. A later mapping for N1 is appended to that list, and the field stays
				// ignored.
				if (field.split("=").length == 2) {
					String risField = field.split("=")[0];
					String pz2Field = field.split("=")[1];
					
					if (risFieldMappings.containsKey(risField)) {
						risFieldMappings.get(risField).add(pz2Field);
					} else {
						// New field to override; growable so further mappings can be added
						risFieldMappings.put(risField,new ArrayList<String>(Arrays.asList(pz2Field)));
					}
								
				} else {
					// Unparsable entry, or no override => ignore this in this record
					risFieldMappings.put(field.replace("=","").trim(),new ArrayList<String>(Arrays.asList(IGNORE_FLAG)));
				}
			}
			
		} else {
			logger.debug("No RIS to Pz2 field map overrides found. Using defaults.");
		}		
	}
	
	public void setRisTYMapConfig(ModuleConfiguration config){
		// Entries are split on a comma with at most one space on each side, and the parts are not
		// trimmed further. Example: "book=BOOK, journal=JOUR" gives book→BOOK and journal→JOUR. A
		// repeated medium keeps the last value.
		List<String> mappings = config.get(RIS_MEDIUM_TY_MAP_PARAM) == null ? null : Arrays.asList(config.get(RIS_MEDIUM_TY_MAP_PARAM).split("[ ]?,[ ]?"));		
		
		if (mappings != null && mappings.size() > 0) {
			for (String mapping : mappings) {
				// Entries without exactly one "=" are logged and skipped, unlike the field map,
				// which turns them into ignore entries.
				if (mapping.split("=").length == 2) {
					String medium = mapping.split("=")[0];
					String TY = mapping.split("=")[1];					
					risMediumTYMappings.put(medium,TY);									
				} else {
					logger.warn("Did not recognize ["+mapping+"] as a RIS TY map. Ignoring."); 					
				}
			}
			
		} else {
			logger.debug("No medium to TY map overrides found. Using defaults.");
		}	
		
		
		
	}

	/**
	 * Falls back to a fixed default name when BRANDING is not configured.
	 */
	private void setOtherConfig(ModuleConfiguration config) throws StandardServiceException {
		// The name the application uses to identify itself. Used in logs and exports.
		branding = config.get(CFG_BRANDING,"MasterKey");
	}
	
	// -- GETTERS from here on
	
	public String getAction() {
		return action;
	}

	public String getSource() {
		return source;
	}

	/**
	 * Returns the stored array itself, so changes made by a caller affect this instance.
	 */
	public String[] getOutputs() {
		return outputs;
	}

	public String getRecid() {
		return recid;
	}

	public int getLocationNo() {
		return locationno;
	}

	public String getEmailFrom() {
		return emailfrom;
	}

	public String getEmailTo() {
		return emailto;
	}
	
	public String getClientWindowId() {
		return clientWindowId;
	}

	public String getSmtpHostName() {
		return smtpHostName;
	}

	public String getSmtpPort() {
		return smtpPort;
	}

	public boolean isSmtpAuth() {
		return smtpAuth;
	}
	
	public boolean isSmtpSsl() {
		return smtpSsl;
	}

	public String getSmtpAuthUser() {
		return smtpAuthUser;
	}

	public String getSmtpAuthPwd() {
		return smtpAuthPwd;
	}
	
	public String getAesKey(){
		return aesKey;
	}

	public String getRecUrlProtocol() {
		return recUrlProtocol;
	}

	public String getRecUrlDomain() {
		return recUrlDomain;
	}

	public String getRecUrlPath() {
		return recUrlPath;
	}

	public String getRecUrlRecid() {
		return recUrlRecid;
	}

	public String getRecUrlRecQry() {
		return recUrlRecQry;
	}	
	
	public String getBranding() {
		return branding;
	}
	
	/**
	 * Returns the live map; callers can change the mappings used by later lookups.
	 */
	public Map<String,List<String>> getRisFieldMappings() {
		return risFieldMappings;
	}

	/**
	 * True only for fields whose override list contains the ignore flag. Unmapped fields give
	 * false.
	 */
	public boolean ignoreThisRisField(String risfield) {
		return (risFieldMappings.containsKey(risfield) && risFieldMappings.get(risfield).contains(IGNORE_FLAG)); 
	}
	
	/**
	 * Also true for ignored fields, so a caller that wants to skip them must check
	 * ignoreThisRisField first.
	 */
	public boolean overrideThisRisField(String risfield) {
		return (risFieldMappings.containsKey(risfield)); 
	}
	
	public Map<String,String> getRisMediumTYMappings() {
		return risMediumTYMappings;
	}

}
