/*
 * Builds an XML list of the target categories visible to the caller's realm and puts it on the
 * response, then continues the chain. On each request serve reloads the plugin configuration and,
 * when session caching is on, returns a document already stored on the HTTP session. Otherwise a
 * CatsDocCreator built from the session's identity and optional master identity makes a root
 * "categories" element with a realm attribute and a settings block, then adds one entry per Torus
 * category record. When empty categories are excluded, only categories named by some target are
 * kept; the targets are read from a Pazpar2 client cached for the window, or from Torus searchable
 * records when no such client exists.
 */
package com.evrovio.serviceproxy.plugins;

import com.evrovio.masterkey.config.MissingMandatoryParameterException;
import com.evrovio.masterkey.pazpar2.client.Pazpar2Client;
import com.evrovio.masterkey.pazpar2.client.Pazpar2Settings;
import com.evrovio.rest.client.ResourceConnectionException;
import com.evrovio.rest.client.ResourceConnector;
import com.evrovio.rest.client.TorusConnectorFactory;
import com.evrovio.serviceproxy.AbstractPlugin;
import com.evrovio.serviceproxy.ChainControl;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.ServiceResponse;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.ServiceException;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.unstable.auth.AuthUtils;
import com.evrovio.serviceproxy.unstable.auth.AuthenticationException;
import com.evrovio.serviceproxy.unstable.pazpar2.client.Pazpar2ClientManager;
import com.evrovio.torus.Record;
import com.evrovio.torus.Records;
import com.evrovio.torus.layer.CategoryTypeLayer;
import com.evrovio.torus.layer.IdentityTypeLayer;
import com.evrovio.torus.layer.KeyValue;
import com.evrovio.torus.layer.SearchableTypeLayer;
import com.evrovio.utils.XmlUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TargetCategoriesPlugin extends AbstractPlugin {
	private static Logger logger = Logger.getLogger(TargetCategoriesPlugin.class);
	private static String TORUS_BASEURL_PARAM = "TORUS_BASEURL";
	private static String TORUS_BASEURL_SEARCHABLE_PARAM =  "TORUS_BASEURL_SEARCHABLE";
	private static String EXCLUDE_EMPTY_CATEGORIES_PARAM = "EXCLUDE_EMPTY_CATEGORIES";
	private static String CACHE_CATEGORIES_ON_SESSION = "CACHE_CATEGORIES_ON_SESSION";
	/**
	 * Session attribute name under which serve stores a finished document and getCachedCategories
	 * looks it up.
	 */
	private static String CATEGORIES_CACHE_KEY = "com.evrovio.serviceproxy.plugins.TargetCategoriesPlugin.cachedCategories";

	/**
	 * These four fields are overwritten by setConfigVariables at the start of every serve call and
	 * read by CatsDocCreator through the outer instance.
	 */
	private String torusBaseURL;
	private boolean excludeEmptyCategories;
	private boolean cacheCategoriesOnSession;
	private String torusBaseUrlSearchable = null;
	
	@Override
	public void serve(ServiceRequest request, ServiceResponse response, ChainControl chain) throws ServiceException, IOException {
		Document categoriesDoc = null;
		try {
			// A missing TORUS_BASEURL surfaces as a CONFIGURATION_ERROR before any session or
			// backend access.
			setConfigVariables();
		} catch (MissingMandatoryParameterException e) {
			throw new StandardServiceException("Error serving request: " + e.getMessage(), ErrorCode.CONFIGURATION_ERROR);
		}
		try {
			// A cache miss returns null, which falls through to building a fresh document.
			if (cacheCategoriesOnSession) {
				categoriesDoc = getCachedCategories(request);
			}
			if (categoriesDoc == null) {
				// The constructor resolves the session identity, so an unauthenticated session
				// fails here and is reported as NOT_AUTHENTICATED.
				CatsDocCreator docCreator = new CatsDocCreator(request.getSession(), request.getClientWindowId());
				docCreator.setExcludeEmptyCategories(excludeEmptyCategories);
				// Backend failures come back as a StandardServiceException with
				// SEARCH_BACKEND_IO_ERROR, which serve does not catch.
				categoriesDoc = docCreator.createCategoriesDocument();
				if (cacheCategoriesOnSession) {					
					if (categoriesDoc != null) {
						// Only a fetch that succeeded returns a document, which persists for the
						// session.
						request.getSession().setAttribute(CATEGORIES_CACHE_KEY, categoriesDoc);
					}
				}
			}
		} catch (AuthenticationException e) {
			logger.error("Authentication exception, could not retrieve categories: " + e.getMessage());			
			throw new StandardServiceException(e.getMessage(),ErrorCode.NOT_AUTHENTICATED);
		} 
		response.setResponseDocument(categoriesDoc);
		chain.follow(request, response);
	}
	
	private void setConfigVariables() throws MissingMandatoryParameterException {
		torusBaseURL = getConfig().getMandatory(TORUS_BASEURL_PARAM);
		// Defaults to true; only a case-insensitive "true" enables it, so "TRUE" turns it on and
		// "yes" turns it off.
		excludeEmptyCategories = getConfig().get(EXCLUDE_EMPTY_CATEGORIES_PARAM, "true").equalsIgnoreCase("true");
		// Has no default here and serves only as the base URL for the searchable-target query.
		torusBaseUrlSearchable = getConfig().get(TORUS_BASEURL_SEARCHABLE_PARAM);
		// Same parsing as above: caching stays on unless the value is something other than "true".
		cacheCategoriesOnSession = getConfig().get(CACHE_CATEGORIES_ON_SESSION,"true").equalsIgnoreCase("true");
	}
	
	private Document getCachedCategories(ServiceRequest request) {
		// Returns null when nothing has been cached yet in this session.
		Document catsDoc = (Document) request.getSession().getAttribute(CATEGORIES_CACHE_KEY);
		if (catsDoc != null) logger.debug("Retrieved cached target categories");
		return catsDoc;
	}
	
	/**
	 * One instance is built per uncached request; setExcludeEmptyCategories must be called before
	 * createCategoriesDocument, which then drives the whole fetch-and-fill sequence.
	 */
	class CatsDocCreator {
			HttpSession lSession = null;
			String lWindowid = null;
			IdentityTypeLayer lItl = null;
			IdentityTypeLayer lMasterItl = null;
			boolean excludeEmpty = false; 
			Document catsDoc = null;
			/**
			 * Stays null unless exclusion is on; isReferenced is only reached in that case, after
			 * getReferencedCategoryLabels has filled it.
			 */
			Set<String> referencedCategories = null;
			Collection<Record> torusCategoryRecords = null;
			
			CatsDocCreator(HttpSession session, String windowid) throws AuthenticationException {
				lSession = session;
				lWindowid = windowid;
				setIdentity(AuthUtils.getIdentity(session));
				// The master identity may be absent from the session, which leaves the
				// allowAllCategories element empty.
				setMasterIdentity((IdentityTypeLayer) lSession.getAttribute("com.evrovio.masterkey.MasterIdentity"));
			}

			void setIdentity(IdentityTypeLayer itl) {
				lItl = itl;
			}
			
			void setMasterIdentity(IdentityTypeLayer itl) {
				lMasterItl = itl;
			}
			void setReferencedCategories(Set<String> categoriesList) {
				referencedCategories = categoriesList;
			}

			void setExcludeEmptyCategories(boolean doExclude) {
				excludeEmpty = doExclude;
			}
			
			/**
			 * Requires referencedCategories to be set; matching is by exact string.
			 */
			boolean isReferenced(String category) {
				return referencedCategories.contains(category);
			}

			String getRealm() {
				return lItl.getIdentityId();
			}
			
			String getCategoriesRealm() {
				return lItl.getCategoriesRealm();
			}
			
			/**
			 * Returns the value of the first dynamic element named allowAllCategories, or null
			 * when there is no master identity or no such element.
			 */
			String getAllowAllCategories() {
				if (lMasterItl != null) {
					for (KeyValue keyval : lMasterItl.getDynamicElements()) {
						if (keyval.getName().equals("allowAllCategories")) {
							return keyval.getValue();
						}
					}
				}
				return null;
			}
			
			private void fetchTorusCategories() throws ResourceConnectionException, MalformedURLException {
				// Asks for every category sorted by displayName, with only the final layers.
				String params = "?query=%22%22+sortby+displayName&layers=final";
				String url = TorusConnectorFactory.getTorusURL(torusBaseURL, "cat", getRealm(), params);
				logger.info("Retrieving target categories at " + url);
				ResourceConnector<Records> torusConn = new ResourceConnector<Records>(
					new URL(url), "com.evrovio.torus.layer:com.evrovio.torus");
				Records records = torusConn.get();
				// A null result leaves torusCategoryRecords null, and populateCategories then adds
				// no category elements.
				if (records != null) torusCategoryRecords = records.getRecords();
			}
			
			private Records fetchTorusTargets() throws MalformedURLException, UnsupportedEncodingException {
				Records records = null;
				String params = "?layers=final";
				// Uses the separate searchable base URL, not torusBaseURL.
				String url = TorusConnectorFactory.getTorusURL(torusBaseUrlSearchable, "searchable", getRealm(), params);
				logger.debug("Retrieving all targets: " + url);
				ResourceConnector<Records> torusConn = new ResourceConnector<Records>(
					new URL(url), "com.evrovio.torus.layer:com.evrovio.torus");
				try {
					records = torusConn.get();
				} catch (ResourceConnectionException e) {
					logger.error("Torus Resource Connection Error: Thus no targets found using category: " + url);
				}
				return records;
			}
			
			void getReferencedCategoryLabels() throws MalformedURLException, UnsupportedEncodingException {
				// The cached client is looked up by both session and client window id.
				Pazpar2Client pz2client = Pazpar2ClientManager.getCachedProxy(lSession, lWindowid);
				if (pz2client !=  null) {
					getReferencedCategoryLabelsFromSettings(pz2client);
				} else {
					getReferencedCategoryLabelsFromTorus();
				}
			}
		
			void getReferencedCategoryLabelsFromSettings(Pazpar2Client pz2client) {
				logger.info("Retrieving targets from cached pz2 client");
				// A TreeSet removes duplicates when several targets share a category.
				referencedCategories = new TreeSet<String>();
				Pazpar2Settings pz2settings = pz2client.getSettings();
				Map<String,Map<String,Pazpar2Settings.Setting>> settingsMap = pz2settings.getSettings();
				Collection<Map<String,Pazpar2Settings.Setting>> settingsRows = settingsMap.values();
				for (Map<String,Pazpar2Settings.Setting> targetSettings : settingsRows) {
					Pazpar2Settings.Setting categorySetting = targetSettings.get("category");
					if (categorySetting != null
						&& categorySetting.getString() != null
						&& categorySetting.getString().length() > 0) {
							// A value such as "news,science" adds "news" and "science"; the parts
							// are not trimmed, so "news, science" would add " science" with its
							// leading space.
							referencedCategories.addAll(Arrays.asList(categorySetting.getString().split(",")));
					}
				}
			}
		
			void getReferencedCategoryLabelsFromTorus() throws MalformedURLException, UnsupportedEncodingException {
				referencedCategories = new TreeSet<String>();
				logger.info("Retrieving targets from Torus");
				Records targetRecords = fetchTorusTargets();
				if (targetRecords == null || targetRecords.getRecords() == null) {
					return;
				}
				for (Record targetRecord : targetRecords.getRecords()) {
					// Only the first layer of each record is read, and it is cast to
					// SearchableTypeLayer.
					SearchableTypeLayer target = (SearchableTypeLayer) targetRecord.getLayers().get(0);
					if (target.getCategories() != null && target.getCategories().length() > 0) {
						referencedCategories.addAll(Arrays.asList(target.getCategories().split(",")));
					}
				}
			}
					
			Document createCategoriesDocument() throws StandardServiceException {
				initializeDoc();
				// A failure is logged and answered as an error, so no partial document is
				// returned or cached.
				try {
					fetchTorusCategories();
					// Categories are fetched first; referenced labels are gathered only when
					// filtering is needed.
					if (excludeEmpty) getReferencedCategoryLabels();
					populateCategories();
				} catch (Exception e) {
					logger.error("Error retrieving target categories : " + e.getMessage());
					throw new StandardServiceException("Error retrieving target categories: " + e.getMessage(), ErrorCode.SEARCH_BACKEND_IO_ERROR);
				}
				return catsDoc;
			}

			void initializeDoc() {
				catsDoc = XmlUtils.newDoc("categories");
				Element root = catsDoc.getDocumentElement();
				root.setAttribute("realm", getRealm());
				Element elSettings = catsDoc.createElement("settings");
				Element elAllowAllCategories = catsDoc.createElement("allowAllCategories");
				// The element is always added and is left empty when no value is found.
				if (getAllowAllCategories() != null) elAllowAllCategories.setTextContent(getAllowAllCategories());
				elSettings.appendChild(elAllowAllCategories);
				root.appendChild(elSettings);
			}

			private void populateCategories() throws MalformedURLException, UnsupportedEncodingException, ParserConfigurationException {
				if (torusCategoryRecords != null) {
					Element root = catsDoc.getDocumentElement();
					for (Record rec : torusCategoryRecords) {
						CategoryTypeLayer cat = (CategoryTypeLayer) rec.getLayers().get(0);
						// For example, with exclusion on and referenced set {"news"}, a category
						// "news" is written and "art" is skipped; with exclusion off, both are
						// written.
						if (!excludeEmpty || isReferenced(cat.getCategoryId())) {
							Element catElem = catsDoc.createElement("category");
							XmlUtils.appendTextNode(catElem, "categoryName", cat.getDisplayName());
							XmlUtils.appendTextNode(catElem, "categoryId", cat.getCategoryId());
							root.appendChild(catElem);
						}
					}
				}
			}
		}
}
