/*
 * Serves ILS patron actions through a CFWS gateway over HTTP. serve maps the 'action' parameter to
 * an ActionHandler and runs it through withInit. withInit takes the CFWSSession stored in the HTTP
 * session under CFWS_SESSION, or builds one with doInit and stores it. doInit fetches the
 * connector XML named in the user's identity profile, posts it to CFWS to get a session id, then
 * runs the 'init' task with the user's credentials. Handlers post JSON to task URLs under that id
 * and write results into the response XML; a CFWS 400 surfaces as NotInitialized, which makes
 * withInit rebuild the session and retry once.
 */
package com.evrovio.serviceproxy.plugins;

import com.evrovio.masterkey.config.MissingMandatoryParameterException;
import com.evrovio.serviceproxy.AbstractPlugin;
import com.evrovio.serviceproxy.ChainControl;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.ServiceResponse;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.ServiceException;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.unstable.auth.AuthUtils;
import com.evrovio.serviceproxy.unstable.auth.AuthenticationException;
import com.evrovio.utils.TextUtils;
import com.evrovio.utils.XmlUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import javax.servlet.http.HttpSession;
import javax.xml.transform.TransformerException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Service Proxy plugin to handle place-hold, cancel-hold, list-holds,
 * list-loans, list-fines, list-blocks and renew-loan for an
 * ILS via the CFWS interface
 * <p>
 * The plugin requires user authentication which is done by
 * specifying authentication data in the request with a
 * 'creds' query parameter.
 * A successful initialization stores the CFWS session in the
 * HTTP session.
 * <p>
 * Subsequent calls made from the same session will then not require
 * separate authentication.
 * <p>
 * If no initialization has been done and no 'creds' parameter is given,
 * a NOT_AUTHENTICATED error is raised.
 * <p>
 * Required parameters:
 * <ul>
 * <li> action=[placehold|cancelhold|listholds|listloans|listfines|
 *              listblocks|listall|renewloan]
 *   </ul>
 * <p>
 * Optional parameters:
 * <ul>
 *   <li> creds=[username]/[password]
 *   <li> url=[ILS base URL]
 *   </ul>
 * <pre>
 * action specific parameters:
 *   action=placehold
 *     parameters:
 *       id=[bibliographic Record ID]
 *       ploc=[pickup location] (optional)
 *   action=cancelhold
 *     parameters
 *       holdid=[hold ID]
 *   action=renewloan
 *     parameters
 *       loanid=[loan ID]
 *   action=listholds, listloans, listfines, listblocks
 *     no parameters
 *   action=listall
 *     no parameters (returns the result from listholds, listloans, listfines and listblocks in one XML doc)
 *   command=auth with any action other than 'logout' or 'check'
 *     initializes the ILS session and passes the request on down the chain
 * </pre>
 */
public class ILSPlugin extends AbstractPlugin {

	/**
	 * Debug output includes CFWS session ids and full CFWS task responses.
	 */
	private final static Logger logger = Logger.getLogger(
			"com.evrovio.serviceproxy.plugins");
	
	/**
	 * Key of the HttpSession attribute holding the CFWSSession; it is shared by every request of
	 * one HTTP session and replaced whenever a request brings creds.
	 */
	private final static String CFWS_SESSION = "com.evrovio.ils.session";
		
	/**
	 * One action against an established CFWS session; throwing NotInitialized tells withInit that
	 * CFWS rejected the session, so it is rebuilt and the call repeated once.
	 */
	private interface ActionHandler {
		 void invoke(ServiceRequest req, ServiceResponse res, CFWSSession sess)
				 throws StandardServiceException, NotInitialized;
	}
	
	
	/**
	 * Names match the 'action' parameter after upper-casing, e.g. 'listAll' becomes LISTALL; any
	 * other value makes Action.valueOf throw.
	 */
	private enum Action {
		PLACEHOLD,
		CANCELHOLD,
		LISTHOLDS,
		LISTFINES,
		LISTLOANS,
		LISTBLOCKS,
		LISTALL, 
		RENEWLOAN
	};
	
	/**
	 * Holds the CFWS base URL and session id that every task URL is built from: base, id,
	 * "run_task", task name, and the creds it was initialized with, for re-initialization.
	 */
	private class CFWSSession {
		
		private String cfwsUrl;
		private String cfwsSessId;
		/**
		 * Not set by the constructor; withInit assigns it after doInit returns and reads it back
		 * when a stored session must be rebuilt without new creds.
		 */
		private String creds;
						
		public CFWSSession(String cfwsUrl, String connUrl, String cfwsSessId) {
			this.cfwsUrl = cfwsUrl;
			this.cfwsSessId = cfwsSessId;
		}
		
	}
	
	/**
	 * Internal signal rather than a caller-facing error: raised when no session is stored or CFWS
	 * answers 400, and caught only in withInit.
	 */
	private class NotInitialized extends Exception {
		private static final long serialVersionUID = -3564672312545980758L;
	}

	@Override
	public void serve(ServiceRequest req, ServiceResponse res, ChainControl chain)
		throws ServiceException, IOException {
		String command = req.getParameter("command");
		String action = req.getParameter("action");
		// Checked before the auth shortcut, so even command=auth requests must name an action.
		if ( action == null ||  action.isEmpty() ) {
			throw new StandardServiceException(
				"Missing required parameter 'action'", 
				ErrorCode.BAD_REQUEST);
		}

		String creds = req.getParameter("creds");
		// Special case, this is for user authentication only
		// Just pass through. 
		if ( "auth".equals(command) && ! (action.equals("logout") || 
                                        action.equals("check") )) {			
			// NoOpHandler makes withInit only establish or reuse the CFWS session; if one is
			// already stored and no creds are given, nothing is sent to CFWS before the request
			// continues down the chain.
			this.withInit(creds, req, res, new NoOpHandler());
			chain.follow(req, res);
			return;
		}


		try {
			// toUpperCase maps e.g. 'renewloan' to RENEWLOAN; an unknown name, including 'logout'
			// or 'check' with or without command=auth, raises IllegalArgumentException, caught
			// below as BAD_REQUEST.
			Action a = Action.valueOf(req.getParameter("action").toUpperCase());
		    switch (a) {
		    case PLACEHOLD: this.withInit(creds, req, res, new PlaceHoldHandler());
		     			    break;
		    case CANCELHOLD: this.withInit(creds, req, res, new CancelHoldHandler());
		    	             break;
			case LISTHOLDS: this.withInit(creds, req, res, new ListHoldsHandler());
				 		    break;
			case LISTLOANS: this.withInit(creds, req, res, new ListLoansHandler());
			                break;
			case RENEWLOAN: this.withInit(creds, req, res, new RenewLoanHandler());
			                break;
			case LISTFINES: this.withInit(creds, req, res, new ListFinesHandler());
				 			break;
			case LISTBLOCKS: this.withInit(creds, req, res, new ListBlocksHandler());
	                         break;
			case LISTALL: this.withInit(creds, req, res, new ListAllHandler());
			              break;
			default: throw new StandardServiceException(
					                   "Unknown parameter 'action'", 
					                   ErrorCode.BAD_REQUEST);
		    }
		} catch ( IllegalArgumentException iae ) {
			// This catch spans the whole switch, so an IllegalArgumentException thrown inside a
			// handler is also reported as an unknown action.
			throw new StandardServiceException(
					"Unknown action: " + req.getParameter("action"), 
					ErrorCode.BAD_REQUEST);
		}
	}
	
	
	/**
	 * Builds a new CFWS session in three HTTP steps and returns it without storing it; withInit
	 * does the storing. Checked failures become StandardServiceException: missing creds or an
	 * identity error as NOT_AUTHENTICATED, missing CFWS_URL or connector as CONFIGURATION_ERROR,
	 * and I/O, JSON and XML errors as SEARCH_BACKEND_IO_ERROR.
	 */
	private CFWSSession doInit(String connAuth, ServiceRequest req) 
			throws StandardServiceException {
		try {
			HttpSession sess = req.getSession();
			JSONObject initParams = new JSONObject();
					
			if ( connAuth == null || connAuth.isEmpty() ) {
				throw new StandardServiceException("ILS credentials required",
											ErrorCode.NOT_AUTHENTICATED);
			}
			
			// Only a value with exactly one slash yields credentials: 'jdoe/secret' gives two
			// parts, while 'a/b/c' gives three and 'jdoe/' gives one because split drops trailing
			// empties. In those cases init is sent without username and password.
			String[] uAndP = connAuth.split("/");
			if ( uAndP.length == 2 ) {
				initParams.put("username", uAndP[0]);
				initParams.put("password", uAndP[1]);
			}

			// The optional 'url' request parameter is passed through unchanged to the CFWS init
			// task.
			String url = req.getParameter("url");
			if ( url != null && ! url.isEmpty() ) {
				initParams.put("url", url);
			}
			

			String cfwsUrl   = getConfig().getMandatory("CFWS_URL");
			// getIdentity may throw AuthenticationException, which the outer catch maps to
			// NOT_AUTHENTICATED.
			String connUrl   = AuthUtils.getIdentity(sess).getIlsConnector();
			if ( connUrl == null || connUrl.isEmpty() ) {
				throw new StandardServiceException(
						"No 'ilsConnector' specified in the identity profile",
						ErrorCode.CONFIGURATION_ERROR);
			}
			
								
			HttpClient hc = new HttpClient();
			try {
				// Credentials for fetching the connector come from the user-info part of the ILS
				// connector URL in the identity profile, not from 'creds'; without one, none are sent.
				URI connUri = new URI(connUrl); 
				if ( connUri.getUserInfo() != null ) {
					hc.getState().setCredentials(
							AuthScope.ANY, 
						    new UsernamePasswordCredentials(connUri.getUserInfo())
						    );
				}
			} catch ( URISyntaxException ue ) {
				throw new StandardServiceException(ue,ErrorCode.CONFIGURATION_ERROR);
			}
			
			// Step one: fetch the connector document; a non-200 status aborts before CFWS is
			// contacted.
			HttpMethod hm = new GetMethod(connUrl);
			int res = hc.executeMethod(hm);
			if ( res != HttpStatus.SC_OK ) {
				hm.releaseConnection();
				throw new StandardServiceException(
						"Error (" + res + ") when retrieving the ILS connector",
						ErrorCode.SEARCH_BACKEND_IO_ERROR);
			}

			// Step two: the connector XML is parsed, re-serialized and posted to the CFWS base
			// URL. The reply is JSON whose 'id' names the new CFWS session. A fresh HttpClient is
			// used, so the connector credentials set above are not sent to CFWS.
			Document conn = XmlUtils.parse( hm.getResponseBodyAsStream() );
			hc = new HttpClient();
			PostMethod pm = new PostMethod(cfwsUrl); 
			StringWriter writer = new StringWriter();
			XmlUtils.serialize(conn, writer);

			pm.setRequestEntity(
				new StringRequestEntity(
					writer.toString(), 
					"application/xml", "UTF-8"
				)
			);

			res = hc.executeMethod(pm);
			if ( res != HttpStatus.SC_OK ) {
				String msg = pm.getResponseBodyAsString();
				throw new StandardServiceException(
						"Error (" + res + ") when bootstraping ILS session (POST connector): " + msg, 
						ErrorCode.SEARCH_BACKEND_IO_ERROR);
			}
			// A reply that is not JSON or lacks 'id' raises JSONException, reported as
			// SEARCH_BACKEND_IO_ERROR.
			JSONObject ok = new JSONObject( pm.getResponseBodyAsString() );
			String id = ok.getString("id");
			if ( logger.isDebugEnabled() ) {
				logger.debug("Bootstrapped CFWS session with id " + id );
			}
			
			// Step three: run the task at CFWS_URL/id/run_task/init with the username, password
			// and url gathered above.
			pm = new PostMethod(
					TextUtils.joinPath(
						new String[] { cfwsUrl, id, "run_task", "init"} 
					)
				);
			
			pm.setRequestEntity(
				new StringRequestEntity(
						initParams.toString(),
						"application/json",
						"UTF-8"
				)				
			);
			pm.setRequestHeader("Content-Type", "application/json");
			res = hc.executeMethod(pm);
			if ( res != HttpStatus.SC_OK ) {
				String content = pm.getResponseBodyAsString();
				String msg = "Error (" + res + ") when initializing ILS session ('init' invocation): " + content;
				// CFWS marks rejected login data with ERROR_AUTHENTICATION in the body; only that
				// case becomes NOT_AUTHENTICATED, and other failures are backend I/O errors.
				if ( content.contains("ERROR_AUTHENTICATION") ) {
					throw new StandardServiceException(
							msg, ErrorCode.NOT_AUTHENTICATED);
				} else {
					throw new StandardServiceException(msg, ErrorCode.SEARCH_BACKEND_IO_ERROR);
				}
			}

			return new CFWSSession(
				cfwsUrl, 
				connUrl,
				id
			);
		} catch ( AuthenticationException ae ) { 
			throw new StandardServiceException(ae, ErrorCode.NOT_AUTHENTICATED);
		} catch ( MissingMandatoryParameterException mmpe ) {
			throw new StandardServiceException(mmpe, ErrorCode.CONFIGURATION_ERROR);
		} catch ( IOException ioe ) {
			throw new StandardServiceException(ioe, ErrorCode.SEARCH_BACKEND_IO_ERROR);
		} catch ( JSONException je ) {
			throw new StandardServiceException(je, ErrorCode.SEARCH_BACKEND_IO_ERROR);
		} catch ( SAXException se ) {
			throw new StandardServiceException(se, ErrorCode.SEARCH_BACKEND_IO_ERROR);
		} catch ( TransformerException te ) {
			throw new StandardServiceException(te, ErrorCode.SEARCH_BACKEND_IO_ERROR);
		}
	}

	
	/**
	 * Only reads the stored session; a missing one is signalled as NotInitialized so withInit
	 * falls through to doInit.
	 */
	private CFWSSession getSession(HttpSession sess) throws NotInitialized {
		CFWSSession cSess = (CFWSSession) sess.getAttribute(CFWS_SESSION); 
		if ( cSess == null ) {
			throw new NotInitialized();
		}
		return cSess;
	}
	
	/**
	 * Runs handler against the stored session, creating one first if needed, and retries exactly
	 * once with a rebuilt session if the handler throws NotInitialized. Example: no creds and a
	 * stored session that expired on CFWS. The first invoke gets 400, the catch reuses old.creds,
	 * doInit builds a new id, that session replaces the stored one and invoke runs again.
	 */
	private void withInit(String creds, ServiceRequest req, ServiceResponse res, 
			ActionHandler handler)
	throws StandardServiceException {
		try {
			if ( creds != null && ! creds.isEmpty() ) {
				// If we get new credentials we discard any session
				// we just might have
				req.getSession().removeAttribute(CFWS_SESSION);
			}
			
			// When creds were given, the removal above makes this throw, so new creds always lead
			// to a fresh doInit.
			CFWSSession sess = this.getSession(req.getSession());
			handler.invoke(req, res, sess);
		} catch ( NotInitialized ni ) {
			// Without creds, a rejected stored session is re-initialized with the creds it was made
			// with. With neither, doInit throws NOT_AUTHENTICATED, which is how a call without a
			// stored session and without creds is refused.
			CFWSSession old = (CFWSSession) req.getSession().getAttribute(CFWS_SESSION);
			if ( (creds == null || creds.isEmpty()) && old != null ) {
				creds = old.creds;
			}
			// If doInit throws, the setAttribute below is skipped and the stored attribute stays
			// as it was.
			CFWSSession sess = this.doInit(creds, req);
			sess.creds = creds;
			// Stored before the retry, so later requests in this HTTP session reuse the new id
			// even if the retried call fails with another error.
			req.getSession().setAttribute(CFWS_SESSION, sess);
			try {
	            handler.invoke(req, res, sess);
            } catch (NotInitialized ni2) {
            	// A freshly built session rejected again is dropped, so a following request
            	// without creds finds no stored creds and doInit refuses it as NOT_AUTHENTICATED.
            	req.getSession().removeAttribute(CFWS_SESSION);
            	throw new StandardServiceException(
            			ni2, ErrorCode.SEARCH_BACKEND_IO_ERROR);
            }
		}
	}

	/**
	 * Places a hold by posting {"id": id, "ploc": ploc} straight to the place-hold task, with no
	 * go-to-patron-page step. On 200 it appends a status element with text OK to the response
	 * root.
	 */
	private class PlaceHoldHandler implements ActionHandler {

		@Override
		public void invoke(ServiceRequest req, ServiceResponse res, CFWSSession sess)
		    throws StandardServiceException, NotInitialized {
			String bibId = req.getParameter("id");
		    if ( bibId == null || bibId.isEmpty() ) {
		    	throw new StandardServiceException(
		    			"Missing or empty required paramter 'id'",
		    			ErrorCode.BAD_REQUEST);
		    }
		   
		    try {
		    	JSONObject hold = new JSONObject();
		    	hold.put("id", bibId);
		    	String ploc = req.getParameter("ploc");
		    	if ( ploc != null && ! ploc.isEmpty() ) {
		    		hold.put("ploc", ploc);
		    	}
		    	HttpClient hc = new HttpClient();
		    	PostMethod hm = new PostMethod(
		    				TextUtils.joinPath(
		    					new String[] {
		    					    sess.cfwsUrl,
		    					    sess.cfwsSessId,
		    					    "run_task", 
		    					    "place-hold"
		    					}
		    				)
		    			);
        
		    	hm.setRequestEntity(
				    	new StringRequestEntity(
								hold.toString(), "application/json", "UTF-8"
				    	)
			    	);
		    	
		    	hm.setRequestHeader("Content-Type", "application/json");
		    	int resp = hc.executeMethod(hm);
		    	String content = hm.getResponseBodyAsString();
		    	// Every 400 leads to NotInitialized; a 'no such session' body only adds a debug
		    	// log line.
		    	if ( resp == HttpStatus.SC_BAD_REQUEST ) {
		    		if ( content.equals("no such session") ) {
		    			logger.debug("Caught 'no such session' for ID " + sess.cfwsSessId);
	    			}
		    		throw new NotInitialized();
		    	} else if ( resp != HttpStatus.SC_OK ) {
		    		throw new StandardServiceException(
		    				"Bad response from the ILS gateway - (" + resp + "): " + content,
		    				ErrorCode.SEARCH_BACKEND_IO_ERROR);
		    	}
		    	Document response = res.getResponseDocument();
		    	XmlUtils.appendTextNode(response.getDocumentElement(), "status", "OK");
		    
		    } catch ( JSONException je ) {
		    	throw new StandardServiceException("Malformed 'id'", ErrorCode.BAD_REQUEST);
		    } catch ( UnsupportedEncodingException uee ) {
		    	throw new StandardServiceException("Error encoding ILS request", ErrorCode.PLUGIN_ERROR);
		    } catch ( IOException io ) {
		    	throw new StandardServiceException("Error exectuning ILS request", ErrorCode.PLUGIN_ERROR);
		    }
		}
	}

	
	/**
	 * Same request and status handling as placing a hold, posting {"id": loanid} to renew-loan; it
	 * also skips go-to-patron-page.
	 */
	private class RenewLoanHandler implements ActionHandler {

		@Override
		public void invoke(ServiceRequest req, ServiceResponse res, CFWSSession sess)
		    throws StandardServiceException, NotInitialized {
			String loanId = req.getParameter("loanid");
		    if ( loanId == null || loanId.isEmpty() ) {
		    	throw new StandardServiceException(
		    			"Missing or empty required paramter 'loanid'",
		    			ErrorCode.BAD_REQUEST);
		    }
		   
	    	HttpClient hc = new HttpClient();
	    	PostMethod hm = new PostMethod(
	    				TextUtils.joinPath(
	    					new String[] {
	    					    sess.cfwsUrl,
	    					    sess.cfwsSessId,
	    					    "run_task", 
	    					    "renew-loan"
	    					}
	    				)
	    			);
		    
		    try {
		    	JSONObject loan = new JSONObject();
		    	loan.put("id", loanId);
        
		    	hm.setRequestEntity(
				    	new StringRequestEntity(
								loan.toString(), "application/json", "UTF-8"
				    	)
			    	);
		    	
		    	hm.setRequestHeader("Content-Type", "application/json");
		    	int resp = hc.executeMethod(hm);
		    	String content = hm.getResponseBodyAsString();
		    	if ( resp == HttpStatus.SC_BAD_REQUEST ) {
		    		if ( content.equals("no such session") ) {
		    			logger.debug("Caught 'no such session' for ID " + sess.cfwsSessId);
	    			}
		    		throw new NotInitialized();
		    	} else if ( resp != HttpStatus.SC_OK ) {
		    		throw new StandardServiceException(
		    				"Bad response from the ILS gateway - (" + resp + "): " + content,
		    				ErrorCode.SEARCH_BACKEND_IO_ERROR);
		    	}
		    	Document response = res.getResponseDocument();
		    	XmlUtils.appendTextNode(response.getDocumentElement(), "status", "OK");
		    
		    } catch ( JSONException je ) {
		    	throw new StandardServiceException("Malformed 'loanid'", ErrorCode.BAD_REQUEST);
		    } catch ( UnsupportedEncodingException uee ) {
		    	throw new StandardServiceException("Error encoding ILS request", ErrorCode.PLUGIN_ERROR);
		    } catch ( IOException io ) {
		    	throw new StandardServiceException("Error exectuning ILS request", ErrorCode.PLUGIN_ERROR);
		    }
		}
	}

	
	
	/**
	 * Template for actions that need the patron page: the final invoke posts an empty JSON object
	 * to go-to-patron-page and calls postPatronInvoke only after a 200. Subclasses therefore
	 * cannot skip or reorder that step.
	 */
	private abstract class PostPatronHandler implements ActionHandler {

		@Override
		public final void invoke(ServiceRequest req, ServiceResponse res, CFWSSession sess)
		    throws StandardServiceException, NotInitialized {
			
			HttpClient hc;
			PostMethod pm;
			try {
				hc = new HttpClient();
				pm = new PostMethod(
						TextUtils.joinPath(
							new String[] {
							    sess.cfwsUrl,
							    sess.cfwsSessId,
							    "run_task", 
							    "go-to-patron-page"
							}
						)
					);
				pm.setRequestEntity(
					new StringRequestEntity("{}", "application/json", "UTF-8")
				);
				
				pm.setRequestHeader("Content-Type", "application/json");
				
				int resCode = hc.executeMethod(pm);
				String content = pm.getResponseBodyAsString();
				// A 400 here aborts before postPatronInvoke, letting withInit rebuild the session
				// and rerun the whole sequence.
				if ( resCode == HttpStatus.SC_BAD_REQUEST ) {
					if ( content.equals("no such session") ) {
	        			logger.debug("Caught 'no such session' for ID " + sess.cfwsSessId);						
					}
					throw new NotInitialized();
				} else if ( resCode != HttpStatus.SC_OK ) {
					throw new StandardServiceException(
							"Error (" + resCode + ") when initializing ILS session ('go-to-patron-page' invocation): " + content,
							ErrorCode.SEARCH_BACKEND_IO_ERROR);
				}
		    } catch ( IOException ioe ) {
		    	throw new StandardServiceException(ioe, ErrorCode.SEARCH_BACKEND_IO_ERROR);
		    }		
			postPatronInvoke(req, res, sess);
		}
		
		abstract void postPatronInvoke(ServiceRequest req, ServiceResponse res, 
				CFWSSession sess )
			throws StandardServiceException, NotInitialized;
		
		/**
		 * Posts '{}' to the named task and turns its JSON reply into XML appended to the response
		 * root. The reply is read as {"hits":[n], "results":[{key:[value,...]},...]}, and only the
		 * first value of each key is kept. Example: hits [1] and results
		 * [{"title":["A"],"due":["B"]}] with names 'loans' and 'loan' give a loans element with
		 * count="1" holding one loan element with children title A and due B.
		 */
		public void callParsingTask(
				ServiceRequest req, ServiceResponse res, CFWSSession sess,
				String taskName, String containerName, String itemName )
						throws StandardServiceException, NotInitialized {
			HttpClient hc = new HttpClient();
	    	PostMethod hm = new PostMethod(
	    				TextUtils.joinPath(
	    					new String[] {
	    					    sess.cfwsUrl,
	    					    sess.cfwsSessId,
	    					    "run_task", 
	    					     taskName
	    					}
	    				)
	    			);
		    
		    try {
				hm.setRequestEntity(
					new StringRequestEntity("{}", "application/json", "UTF-8")
				);
				hm.setRequestHeader("Content-Type", "application/json");
		    	int resp = hc.executeMethod(hm);
		    	String content = hm.getResponseBodyAsString();
		    	if ( resp == HttpStatus.SC_BAD_REQUEST ) {
		    		if ( content.equals("no such session") ) {
		    			logger.debug("Caught 'no such session' for ID " + sess.cfwsSessId);
	    			}
		    		throw new NotInitialized();
		    	} else if ( resp != HttpStatus.SC_OK ) {
		    		throw new StandardServiceException(
		    				"Bad response from the ILS gateway - (" + resp + "): " + content,
		    				ErrorCode.SEARCH_BACKEND_IO_ERROR);	    	
		    	}
	
		    	logger.debug("CFWS response for POST " + hm.getPath());
		    	logger.debug(content);
		    	JSONObject out = new JSONObject(content);
		    	
		    	// count comes from hits[0], not from the length of results; when it is 0 the
		    	// container is appended empty and 'results' is never read.
		    	int hits = out.getJSONArray("hits").getInt(0);
		    	Document response = res.getResponseDocument();
		    	Element container = response.createElement(containerName);
		    	container.setAttribute("count", Integer.toString(hits));
		    	response.getDocumentElement().appendChild(container);
		    	if ( hits > 0 ) {
			    	JSONArray results = out.getJSONArray("results");
			    	for ( int i = 0; i < results.length(); i++ ) {
			    		JSONObject item = results.getJSONObject(i);
			    		Element elem = response.createElement(itemName);

			    		// Child elements are appended in the order item.keys() yields them.
			    		Iterator it = item.keys();
			    		while ( it.hasNext() ) {
			    			String key = (String) it.next();
			    			// A key whose value is not a non-empty array raises JSONException,
			    			// reported as malformed CFWS output.
			    			String value = item.getJSONArray(key).getString(0);
			    			XmlUtils.appendTextNode(elem, key, value);
			    		} 
			    		container.appendChild(elem);
			    	}
		    	}
	
		    } catch ( UnsupportedEncodingException uee ) {
		    	throw new StandardServiceException("Error encoding ILS request", ErrorCode.PLUGIN_ERROR);
		    } catch ( IOException io ) {
		    	throw new StandardServiceException("Error executing ILS request", ErrorCode.PLUGIN_ERROR);
		    } catch ( JSONException je ) {
		    	throw new StandardServiceException(
		    			"Malformed output from CFWS",
		    			je, ErrorCode.PLUGIN_ERROR);
		    }
		}
	}

	/**
	 * Cancels a hold after the patron-page step by posting {"id": holdid} to cancel-hold, with
	 * status handling as for placing a hold. The holdid check runs only after go-to-patron-page
	 * has already been posted.
	 */
	private class CancelHoldHandler extends PostPatronHandler {
        @Override
        public void postPatronInvoke(ServiceRequest req, ServiceResponse res, CFWSSession sess )
		    throws StandardServiceException, NotInitialized {
			String holdId = req.getParameter("holdid");
		    if ( holdId == null || holdId.isEmpty() ) {
		    	throw new StandardServiceException(
		    			"Missing or empty required paramter 'holdid'",
		    			ErrorCode.BAD_REQUEST);
		    }
		   
	    	HttpClient hc = new HttpClient();
	    	PostMethod hm = new PostMethod(
	    				TextUtils.joinPath(
	    					new String[] {
	    					    sess.cfwsUrl,
	    					    sess.cfwsSessId,
	    					    "run_task", 
	    					    "cancel-hold"
	    					}
	    				)
	    			);
		    
		    try {
		    	JSONObject hold = new JSONObject();
		    	hold.put("id", holdId);
        
		    	hm.setRequestEntity(
				    	new StringRequestEntity(
								hold.toString(), "application/json", "UTF-8"
				    	)
			    	);
		    	
		    	hm.setRequestHeader("Content-Type", "application/json");
		    	int resp = hc.executeMethod(hm);
		    	String content = hm.getResponseBodyAsString();
		    	if ( resp == HttpStatus.SC_BAD_REQUEST ) {
		    		if ( content.equals("no such session") ) {
		    			logger.debug("Caught 'no such session' for ID " + sess.cfwsSessId);
	    			}
		    		throw new NotInitialized();
		    	} else if ( resp != HttpStatus.SC_OK ) {
		    		throw new StandardServiceException(
		    				"Bad response from the ILS gateway - (" + resp + "): " + content,
		    				ErrorCode.SEARCH_BACKEND_IO_ERROR);
		    	}
		    	Document response = res.getResponseDocument();
		    	XmlUtils.appendTextNode(response.getDocumentElement(), "status", "OK");
		    
		    } catch ( JSONException je ) {
		    	throw new StandardServiceException("Malformed 'holdid'", ErrorCode.BAD_REQUEST);
		    } catch ( UnsupportedEncodingException uee ) {
		    	throw new StandardServiceException("Error encoding ILS request", ErrorCode.PLUGIN_ERROR);
		    } catch ( IOException io ) {
		    	throw new StandardServiceException("Error exectuning ILS request", ErrorCode.PLUGIN_ERROR);
		    }

		}
	}

	/**
	 * Appends a holds container with one hold element per result of the get-holds task.
	 */
	private class ListHoldsHandler extends PostPatronHandler {		
		@Override
		public void postPatronInvoke(ServiceRequest req,
				                     ServiceResponse res, CFWSSession sess )
			throws StandardServiceException, NotInitialized {
			// We know there is a post go-to-patron page prior to this post
			super.callParsingTask(req, res, sess, "get-holds", "holds", "hold");
		}
	}

	/**
	 * Appends a loans container with one loan element per result of get-loans.
	 */
	private class ListLoansHandler extends PostPatronHandler {
		@Override
		public void postPatronInvoke(ServiceRequest req,
				                     ServiceResponse res, CFWSSession sess )
			throws StandardServiceException, NotInitialized {
			// We know there is a post go-to-patron page prior to this post
			super.callParsingTask(req, res,	sess,
				                  "get-loans", 
				                  "loans", 
				                  "loan");
		}
	}
	
	/**
	 * Appends a fines container with one fine element per result of get-fines.
	 */
	private class ListFinesHandler extends PostPatronHandler {
		@Override
		public void postPatronInvoke(ServiceRequest req,
				                     ServiceResponse res, CFWSSession sess )
			throws StandardServiceException, NotInitialized {
			// We operate on the assumption that there is a post go-to-patron page prior to this post
			super.callParsingTask(req, res,	sess, "get-fines", "fines", "fine");
		}
	}

	/**
	 * Appends a blocks container with one block element per result of get-blocks.
	 */
	private class ListBlocksHandler extends PostPatronHandler {
		@Override
		public void postPatronInvoke(ServiceRequest req,
				                     ServiceResponse res, CFWSSession sess )
			throws StandardServiceException, NotInitialized {
			// We operate on the assumption that there is a post go-to-patron page prior to this post
			super.callParsingTask(req, res,	sess, "get-blocks", "blocks", "block");
		}
	}

	/**
	 * Calls postPatronInvoke on the four list handlers rather than invoke, so go-to-patron-page is
	 * posted once. The holds, loans, fines and blocks containers are then appended to the same
	 * root in that order. An exception in any step stops the remaining ones.
	 */
	private class ListAllHandler extends PostPatronHandler {
		@Override
		public void postPatronInvoke(ServiceRequest req,
				                     ServiceResponse res, CFWSSession sess )
			throws StandardServiceException, NotInitialized {
			
			// We operate on the assumption that there is a post go-to-patron page prior to this post
			PostPatronHandler h = new ListHoldsHandler();
			h.postPatronInvoke(req, res, sess);
			h = new ListLoansHandler();
			h.postPatronInvoke(req, res, sess);
			h = new ListFinesHandler();
			h.postPatronInvoke(req, res, sess); 
			h = new ListBlocksHandler();
			h.postPatronInvoke(req, res, sess);
		}
	}

	/**
	 * Performs no CFWS task, so withInit only makes sure a session exists; it never throws
	 * NotInitialized, so no retry happens.
	 */
	private class NoOpHandler implements ActionHandler {
		@Override
		public void invoke(ServiceRequest req, ServiceResponse res, CFWSSession sess) 
			throws StandardServiceException, NotInitialized {
		}
	}
}
