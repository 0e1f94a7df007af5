/*
 * Serves record-store requests as one plugin in a service-proxy chain, choosing one of five
 * actions from the action parameter. Each action reads request parameters or the body and works on
 * ClusterRecord rows through a fresh entity manager that it closes itself. It then writes its
 * result as child elements of the shared response document's root. Create and delete wrap their
 * change in a transaction and roll it back on any failure, while email sends a stored record as an
 * XML attachment over SMTP. Failures surface as StandardServiceException with an error code, and
 * the chain is followed only after the chosen action returns normally.
 */
package com.evrovio.masterkey.store;

import com.evrovio.masterkey.config.MissingMandatoryParameterException;
import com.evrovio.serviceproxy.AbstractPlugin;
import com.evrovio.serviceproxy.ChainControl;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.ServiceResponse;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.ServiceException;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.utils.XmlUtils;
import com.evrovio.utils.persistence.EntityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class RecordStorePlugin extends AbstractPlugin {
	
	private static final Logger logger = Logger.getLogger("com.evrovio.serviceproxy.plugins");   

	/**
	 * Holds no per-request state; each read through it opens and closes its own entity manager, so
	 * one instance can serve all requests.
	 */
	private final RecordStoreDAO dao = new RecordStoreDAO();
	
	@Override
	public void serve(ServiceRequest request, ServiceResponse response,
			ChainControl chain) throws ServiceException, IOException {
		HttpServletRequest req = request.getRequest();
		if ( req.getParameter("action") == null || req.getParameter("action").isEmpty() )
			throw new StandardServiceException("Missing required parameter 'action'", ErrorCode.BAD_REQUEST);
		String action = req.getParameter("action");
		// Matching ignores case, so READ and read choose the same action; a missing, empty or
		// unknown action throws before chain.follow is reached.
		if ( action.equalsIgnoreCase("create") )
			doCreate(req, response);
		else if ( action.equalsIgnoreCase("read") ) 
			doRead(req, response);
		else if ( action.equalsIgnoreCase("delete") ) 
			doDelete(req, response);
		else if ( action.equalsIgnoreCase("list") )
			doList(req, response);
		else if ( action.equalsIgnoreCase("email") )
			doEmail(req, response);
		else 	
			throw new StandardServiceException("Unknown parameter 'action' -- " + action, ErrorCode.BAD_REQUEST);
		// continue processing the request
		chain.follow(request, response);
	}


	/**
	 * Answers with id, mergekey and a deep copy of the stored root element. importNode is needed
	 * because the stored node belongs to another document and cannot be appended to the response
	 * directly.
	 */
	protected void doRead(HttpServletRequest req, ServiceResponse response) throws DOMException, IOException, StandardServiceException {
		long id = parseId(req);
		ClusterRecord cr = dao.read(id);
		if (cr == null) 
			throw new StandardServiceException("Record with a given 'id' not found", ErrorCode.PLUGIN_ERROR);
		Document respDoc = response.getResponseDocument();
		XmlUtils.appendTextNode(respDoc.getDocumentElement(), "id", Long.toString(id));
		XmlUtils.appendTextNode(respDoc.getDocumentElement(), "mergekey", cr.getMergeKey());	
		Node imported = respDoc.importNode(cr.getMergeData().getDocumentElement(), true);
		respDoc.getDocumentElement().appendChild(imported);
	}

	/**
	 * Requires a decimal id parameter. For example, id=12 gives 12, while id=abc or a value beyond
	 * the long range fails parseLong and becomes BAD_REQUEST.
	 */
	protected long parseId(HttpServletRequest req)
			throws StandardServiceException {
		if ( req.getParameter("id") == null || req.getParameter("id").isEmpty() )
			throw new StandardServiceException("Missing required parameter 'id'", ErrorCode.BAD_REQUEST);
		long id;
		try {
			id = Long.parseLong(req.getParameter("id"));
		} catch (NumberFormatException nfe) {
			throw new StandardServiceException("Malformed parameter 'id'", ErrorCode.BAD_REQUEST);
		}
		return id;
	}


	protected void doCreate(HttpServletRequest req, ServiceResponse response)
			throws DOMException, StandardServiceException {
		ServletInputStream inputStream;
		try {
			inputStream = req.getInputStream();
		} catch (IOException ioe) {
			throw new StandardServiceException("Cannot read record, input stream is unavailable", ErrorCode.BAD_REQUEST);
		}
		if (inputStream == null) 
			throw new StandardServiceException("Cannot read record, input stream is null", ErrorCode.BAD_REQUEST);
		Document record = null;
		try {
			record = XmlUtils.parse(inputStream);
		} catch (SAXException ex) {
			logger.error("Error parsing record body (" + ex.getMessage() + ")");
			throw new StandardServiceException("Error parsing record body (" + ex.getMessage() + ")", ErrorCode.BAD_REQUEST);
		} catch (IOException ioe) {
			throw new StandardServiceException("Cannot read record, input stream is unavailable", ErrorCode.BAD_REQUEST);
		}
		Document respDoc = response.getResponseDocument();
		Element respRoot = respDoc.getDocumentElement();
		XmlUtils.appendTextNode(respRoot, "status", "ok");
		// Only the word yes, in any case, echoes the record; the copy is added before the recid
		// check and before the record is saved.
		if ( "yes".equalsIgnoreCase(req.getParameter("echo")) )  {
			logger.info("Echoing the record as part of response");
			Node recClone = respDoc.importNode(record.getDocumentElement(), true);
			respRoot.appendChild(recClone);
		}
		// Guards ClusterRecord.parse, which reads the first recid element and cannot cope with a
		// record that has none.
		if (record.getDocumentElement().getElementsByTagName("recid").getLength() == 0)
			throw new StandardServiceException("The record has no 'recid'", ErrorCode.BAD_REQUEST);
		ClusterRecord cr = ClusterRecord.parse(record.getDocumentElement());
		EntityManager em = EntityUtil.getManager();
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			em.persist(cr);
			// flush forces the insert so the generated id is assigned, and refresh reloads the row
			// before commit; the id is read at the end, after the manager is closed.
			em.flush();
			em.refresh(cr);
			tx.commit();
		} catch (Exception ex) {
			logger.error("Persisting record failed, rolling back...");
			try {
				tx.rollback();
			} catch (Exception e) {
				logger.error("Rolling back record transaction failed,");
			}
			throw new StandardServiceException("Creating record failed", ErrorCode.PLUGIN_ERROR);
		} finally {
			em.close();
		}
		XmlUtils.appendTextNode(respDoc.getDocumentElement(), "id", cr.getId().toString());
	}
	
	protected void doDelete(HttpServletRequest req, ServiceResponse response)
			throws StandardServiceException {					
		long id = parseId(req);
		ClusterRecord cr = new ClusterRecord();
		cr.setId(id);
		EntityManager em = EntityUtil.getManager();
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			// When no row has this id, find returns null and remove throws, so the request ends as
			// Removing record failed after the rollback.
			cr = em.find(ClusterRecord.class, cr.getId());
			em.remove(cr);
			tx.commit();
		} catch (Exception ex) {
			logger.error("Removing record with id " + id + " failed (" + ex.getMessage() + ")");
			try {
				tx.rollback();
			} catch (Exception e) {
				logger.error("Rolling back delete transaction failed (" + e.getMessage() + ")");
			}
			throw new StandardServiceException("Removing record failed", ErrorCode.PLUGIN_ERROR);
		} finally {
			em.close();
		}
		Document respDoc = response.getResponseDocument();
		// Written only after the commit has succeeded.
		XmlUtils.appendTextNode(respDoc.getDocumentElement(), "status", "OK");
	}

    private int pipeStream(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[4096];
		int total = 0;
		int len = -1;
		while( (len = is.read(buf)) != -1 )  {
			total = total + len;
			os.write(buf, 0, len);
		}
		return total;
	}

	/**
	 * Returns one page of records. start defaults to 0 and max to 20, and each can be overridden
	 * by an optional integer parameter.
	 */
	protected void doList(HttpServletRequest req, ServiceResponse response)
			throws StandardServiceException {
		int start = 0;
		if ( req.getParameter("start") != null && ! req.getParameter("start").isEmpty() ) {
			try {
				start = Integer.parseInt(req.getParameter("start"));
			} catch (NumberFormatException nfe) {
				throw new StandardServiceException("Malformed parameter 'start'", nfe, ErrorCode.BAD_REQUEST);
			}
		}
		int max = 20;
		if ( req.getParameter("max") != null && ! req.getParameter("max").isEmpty() ) {
			try {
				max = Integer.parseInt(req.getParameter("max"));
			} catch (NumberFormatException nfe) {
				throw new StandardServiceException("Malformed parameter 'max'", nfe, ErrorCode.BAD_REQUEST);
			}
		}
		// A zero or negative page size is refused before any query runs.
		if ( max <= 0) 
		    throw new StandardServiceException("Parameter 'max' must be positive ", ErrorCode.BAD_REQUEST);

		EntityManager em = EntityUtil.getManager();
		EntityTransaction tx = em.getTransaction();
		List<ClusterRecord> recs = null;
		int count = 0;
		try {
			Query countQuery = em.createQuery("select count(o) from ClusterRecord as o");
			count = ((Long)countQuery.getSingleResult()).intValue();
			// The total is counted first so start can be bounds-checked. With 5 rows, start=5 is
			// refused while start=4 returns one record. start=0 always passes, so an empty table
			// gives count 0 and no records. The finally block closes the manager even when this
			// throws.
			if (start > 0 && start >= count) 
				throw new StandardServiceException("Paremeter 'start' out of bounds", ErrorCode.BAD_REQUEST);
			// The query has no order by clause, so which rows land on a page is left to the
			// database.
			Query q = em.createQuery("select object(o) from ClusterRecord as o");
			q.setMaxResults(max);
			q.setFirstResult(start);
			recs = q.getResultList();
		} finally {
			em.close();
		}
		Document respDoc = response.getResponseDocument();
		Element respRoot = respDoc.getDocumentElement();
		// Echoes the paging values and the total, so a client can ask for the next page with start
		// plus max.
		XmlUtils.appendTextNode(respRoot, "start", Integer.toString(start));
		XmlUtils.appendTextNode(respRoot, "max", Integer.toString(max));
		XmlUtils.appendTextNode(respRoot, "count", Integer.toString(count));

		Element recsEl = respDoc.createElement("records");
		respRoot.appendChild(recsEl);
		for ( ClusterRecord rec: recs ) {
			Element recEl = respDoc.createElement("record");
			recsEl.appendChild(recEl);
			XmlUtils.appendTextNode(recEl, "id", Long.toString(rec.getId().longValue()));
			XmlUtils.appendTextNode(recEl, "mergekey", rec.getMergeKey());
			// Rows with a null document are listed with only id and mergekey.
			if ( rec.getMergeData() != null ) {
				Node imported = respDoc.importNode(rec.getMergeData().getDocumentElement(), true);
				recEl.appendChild(imported);
			}
		}
	}
	
	/**
	 * Mails one stored record to every value of the repeated to parameter. The configured text is
	 * the body and the record's serialized XML is attached.
	 */
	private void doEmail(HttpServletRequest req, ServiceResponse response) 
		throws StandardServiceException {
		String host, user, pass, from, subject, text;
		try {
			// All six settings are read before any request parameter is checked, so a missing
			// setting reports CONFIGURATION_ERROR even when the request itself is also bad.
			host = getConfig().getMandatory("mail.smtp.host");
			user = getConfig().getMandatory("mail.smtp.user");
			pass = getConfig().getMandatory("mail.smtp.password");
			from = getConfig().getMandatory("mail.from");
			subject = getConfig().getMandatory("mail.subject");
			text = getConfig().getMandatory("mail.body");
		} catch (MissingMandatoryParameterException mmpe) {
			logger.error("Missing parameters required to send emails, updating SP config: " + mmpe.getMessage());
			throw new StandardServiceException("Missing e-mail client configuration, contact admin", mmpe, ErrorCode.CONFIGURATION_ERROR);
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.user", user);
		props.put("mail.smtp.password", pass);
		props.put("mail.smtp.auth", "true");
		// Uses SMTP on port 587 with STARTTLS and authentication; the same host and credentials
		// are passed to connect below.
		props.put("mail.smtp.port", "587");
		props.put("mail.smtp.starttls.enable", "true");
		
		String[] to = req.getParameterValues("to");
		if (to == null || to.length < 1 )
			throw new StandardServiceException("Missing required parameter 'to'", ErrorCode.BAD_REQUEST);
		long id = parseId(req);
		ClusterRecord cr = dao.read(id);
		// Unlike doRead, a missing record here is reported as BAD_REQUEST.
		if (cr == null)
			throw new StandardServiceException("Record with given 'id' not found", ErrorCode.BAD_REQUEST);
		Session session = Session.getInstance(props, null);
		MimeMessage message = new MimeMessage(session);
		try {
			message.setFrom(new InternetAddress(from));
			for( int i=0; i<to.length; i++) {
				// Each to value must parse as an address; a malformed one raises AddressException,
				// a MessagingException, which ends the request with PLUGIN_ERROR.
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(to[i]));
			}
			message.setSubject(subject);

			MimeBodyPart body = new MimeBodyPart();
			body.setText(text);

			MimeBodyPart attachment = new MimeBodyPart();
			StringWriter sw = new StringWriter();
			XmlUtils.serialize(cr.getMergeData(), sw);
			attachment.setContent(sw.toString(), "application/xml");
			// For example, id 42 gives the file name record_42.xml.
			attachment.setFileName("record_" + Long.toString(id) + ".xml");
			attachment.setDisposition(attachment.ATTACHMENT);

			Multipart mp = new MimeMultipart();
			mp.addBodyPart(body);
			mp.addBodyPart(attachment);
			message.setContent(mp);

			Transport transport = session.getTransport("smtp"); 
			try {
				transport.connect(host, user, pass); 
				transport.sendMessage(message, message.getAllRecipients());
			} finally {
				// The transport is closed even when sending fails, and the status elements are
				// added only after the send returns.
				transport.close();
			}
			Document respDoc = response.getResponseDocument();
			XmlUtils.appendTextNode(respDoc.getDocumentElement(), "status", "ok");
			XmlUtils.appendTextNode(respDoc.getDocumentElement(), "message", "Email sent to " + Arrays.toString(to));
		} catch (TransformerException ex) {
			logger.error("Error sending message:" + ex.getMessage());
			throw new StandardServiceException("Error sending email", ex,	ErrorCode.PLUGIN_ERROR);
		} catch (MessagingException me) {
			logger.error("Error sending message:" + me.getMessage());
			throw new StandardServiceException("Error sending email", me,	ErrorCode.PLUGIN_ERROR);
		}
	}	
	
}
