/*
 * Stand-in for the pazpar2 metasearch server: http://localhost:9004/search.pz2?command=…&session=…
 * (init, settings, search, show, record, bytarget, termlist, stat, ping) and an SRU scan of the
 * stored terms at /sru/<name>?operation=scan&x-pScanClause=… (/sru alone scans every data file);
 * the clause is index=term (title="a", dc.title=a, ti=a) or PQF (@attr 1=4 a; 1=1003 author, 21
 * subject, 7 isbn, 31 date), term alone scans titles; maximumTerms (10) and responsePosition (1).
 *
 * Data: one file stubs/data/pazpar2/<name>.xml per target (database):
 *   <target name="Target name">
 *     <record><title>…</title><author>…</author><subject>…</subject><subject>…</subject>…
 *       <holdings><holding>…</holding></holdings>   (optional: the record's OPAC holdings)
 *     </record>…
 *   </target>
 * Every child of <record> but <holdings> is a metadata field (md-<element name>, repeatable);
 * <holdings> is copied as it stands into the OPAC record.
 *
 * Targets: a session searches the targets that have settings in it (target "*" sets defaults for
 * all), in the order they were first set; a session without target settings searches every data
 * file in name order (target id = file name). Target id to data: the last path segment of the
 * target's pz:url setting, else of the target id, names the file (pz:url localhost:9004/sru/lib1
 * and target id "lib1" both read lib1.xml); no such file makes the target fail (Client_Error, no
 * hits). The location name is the pz:name setting, else the file's name attribute. pz:maxrecs
 * (default 100) limits the records fetched; a target's hits count every match.
 *
 * Metadata: init may POST a service document; its <metadata name=… brief=yes merge=… termlist=yes/>
 * children replace the default ones below, and its <settings> apply to the session. Fields
 * declared with merge (other than "no") are merged onto the hit, "longest" keeping one value, the
 * others the distinct values; brief ones are shown by show (on hit and locations); record shows
 * all merged fields and all fields of each location; termlists count fields declared termlist.
 * Records with the same normalized title and author merge into one hit; its recid is
 * "title <title> author <author>" (normalized), the same in every session.
 *
 * Queries: words and field=value / field="value" terms (ti, au, su, isbn or any field name),
 * optionally joined by "and"; a term matches a case-insensitive substring of the normalized field
 * (a word: of any field). filter=pz:id=a|b searches only those targets. record&offset=N (or
 * checksum=C) answers that location's own record, as <opacRecord> with its holdings when
 * syntax=opac or the target's pz:requestsyntax is opac. Searches finish at once; a session idle longer
 * than the system property pazpar2.idle (seconds, default 1800) expires. Errors: HTTP 417 <error code= msg=>addinfo</error>; codes 1 no such session, 2 missing
 * parameter, 3 malformed parameter value (also unknown command), 4 record missing (also no OPAC
 * record).
 */
package com.evrovio.standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

public class Pazpar2Server {
  private static final File DIR = new File(StandIns.DATA, "pazpar2");
  private static final String DEFAULT_SERVICE = "<service>"
      + "<metadata name='title' brief='yes' merge='longest'/>"
      + "<metadata name='author' brief='yes' merge='longest' termlist='yes'/>"
      + "<metadata name='date' brief='yes' merge='unique'/>"
      + "<metadata name='isbn' brief='yes' merge='unique'/>"
      + "<metadata name='medium' brief='yes' merge='longest' termlist='yes'/>"
      + "<metadata name='subject' merge='unique' termlist='yes'/></service>";
  private static final String[] MESSAGES = {"", "Session does not exist or it has expired",
      "Missing parameter", "Malformed parameter value", "Record missing"};
  private static final Map<String, String> ALIASES = Map.of("ti", "title", "au", "author", "su", "subject");
  private static final Map<String, String> BIB1 = Map.of("4", "title", "1003", "author", "21", "subject", "7", "isbn", "31", "date");
  private static final Pattern TERM = Pattern.compile("(?:([\\w.:-]+)\\s*=\\s*)?(?:\"((?:\\\\.|[^\"\\\\])*)\"|(\\S+))");
  private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private static final AtomicInteger lastSession = new AtomicInteger();

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/search.pz2", Pazpar2Server::handle);
    server.createContext("/sru", Pazpar2Server::scan);
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread thread = new Thread(r, "pazpar2 stand-in");
      thread.setDaemon(true);
      return thread;
    }));
    server.start();
    return server;
  }

  private static class Pz2Error extends Exception {
    final int code;
    final String addinfo;

    Pz2Error(int code, String addinfo) {
      super(MESSAGES[code]);
      this.code = code;
      this.addinfo = addinfo;
    }
  }

  private static void handle(HttpExchange exchange) throws IOException {
    Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
    byte[] body = exchange.getRequestBody().readAllBytes();
    try {
      send(exchange, 200, command(params, body));
    } catch (Pz2Error e) {
      send(exchange, 417, "<error code=\"" + e.code + "\" msg=\"" + esc(e.getMessage()) + "\">" + esc(e.addinfo) + "</error>");
    }
  }

  private static String command(Map<String, String> p, byte[] body) throws Pz2Error {
    String command = need(p, "command");
    if (command.equals("init")) {
      Session session = new Session();
      Element service = parse(body.length > 0 ? body : DEFAULT_SERVICE.getBytes(StandardCharsets.UTF_8), "service");
      session.settings(service);
      for (Element meta : children(service, "metadata"))
        session.meta.put(meta.getAttribute("name"), meta);
      String id = String.valueOf(lastSession.incrementAndGet());
      sessions.put(id, session);
      return "<init><status>OK</status><session>" + id + "</session></init>";
    }
    String id = need(p, "session");
    long now = System.currentTimeMillis(), idle = Long.getLong("pazpar2.idle", 1800) * 1000;
    sessions.values().removeIf(s -> now - s.used >= idle);
    Session session = sessions.get(id);
    if (session == null)
      throw new Pz2Error(1, id);
    session.used = now;
    synchronized (session) {
      switch (command) {
        case "ping": return "<ping><status>OK</status></ping>";
        case "settings":
          if (body.length == 0)
            throw new Pz2Error(2, "settings");
          session.settings(parse(body, "settings"));
          return "<settings><status>OK</status></settings>";
        case "search":
          session.search(need(p, "query"), p.get("filter"));
          return "<search><status>OK</status></search>";
        case "show": return session.show(number(p.get("start"), "start", 0), number(p.get("num"), "num", 20), p.get("sort"));
        case "record": return session.record(p);
        case "bytarget": return session.bytarget();
        case "termlist": return session.termlist(p.get("name"), number(p.get("num"), "num", 15));
        case "stat": return session.stat();
        default: throw new Pz2Error(3, "command");
      }
    }
  }

  /** One record of a target's data file. */
  private static class Rec {
    final String target;
    final Map<String, List<String>> fields = new LinkedHashMap<>();
    Element holdings;

    Rec(String target, Element record) {
      this.target = target;
      for (Element field : children(record, null))
        if (field.getTagName().equals("holdings"))
          holdings = field;
        else
          fields.computeIfAbsent(field.getTagName(), k -> new ArrayList<>()).add(field.getTextContent().trim());
    }

    List<String> get(String name) {
      return fields.getOrDefault(name, List.of());
    }

    String first(String name) {
      return get(name).isEmpty() ? "" : get(name).get(0);
    }

    String key() {
      return "title " + norm(first("title")) + " author " + norm(first("author"));
    }

    String xml() {
      StringBuilder sb = new StringBuilder("<record>");
      fields.forEach((name, values) -> values.forEach(v -> sb.append(tag(name, v))));
      return sb.append("</record>").toString();
    }

    String checksum() {
      return Integer.toUnsignedString((target + xml()).hashCode());
    }

    boolean matches(List<String[]> terms) {
      for (String[] term : terms) {
        boolean found = false;
        for (Map.Entry<String, List<String>> field : fields.entrySet())
          if (term[0] == null || term[0].equals(field.getKey()))
            for (String value : field.getValue())
              found |= norm(value).contains(term[1]);
        if (!found)
          return false;
      }
      return true;
    }
  }

  private static class Target {
    final String id;
    String name;
    int hits;
    boolean failed;
    final List<Rec> recs = new ArrayList<>();

    Target(String id) {
      this.id = id;
    }
  }

  private static class Hit {
    final String recid;
    final List<Rec> locations = new ArrayList<>();

    Hit(String recid) {
      this.recid = recid;
    }
  }

  private static class Session {
    long used = System.currentTimeMillis();
    final Map<String, Map<String, String>> settings = new LinkedHashMap<>();
    final Map<String, Element> meta = new LinkedHashMap<>();
    List<Target> targets = List.of();
    List<Hit> hits = List.of();

    void settings(Element root) {
      NodeList sets = root.getElementsByTagName("set");
      for (int i = 0; i < sets.getLength(); i++) {
        Element set = (Element) sets.item(i);
        String target = set.getAttribute("target");
        if (target.isEmpty())
          target = ((Element) set.getParentNode()).getAttribute("target");
        settings.computeIfAbsent(target.isEmpty() ? "*" : target, k -> new LinkedHashMap<>())
            .put(set.getAttribute("name"), set.getAttribute("value"));
      }
    }

    String setting(String target, String name) {
      String value = settings.getOrDefault(target, Map.of()).get(name);
      return value != null ? value : settings.getOrDefault("*", Map.of()).get(name);
    }

    void search(String query, String filter) throws Pz2Error {
      List<String[]> terms = new ArrayList<>();
      Matcher m = TERM.matcher(query);
      while (m.find()) {
        String value = m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3);
        // Only "and" is dropped as an operator. Words such as "or" and "not", which pazpar2's CCL
        // queries treat as operators, become terms here, so the query a or b matches only records
        // that contain a, or and b.
        if (m.group(1) != null || !value.equalsIgnoreCase("and"))
          terms.add(new String[] {m.group(1) == null ? null : ALIASES.getOrDefault(m.group(1), m.group(1)), norm(value)});
      }
      if (terms.isEmpty())
        throw new Pz2Error(3, "query");
      Set<String> only = null;
      for (String part : filter == null ? new String[0] : filter.split(","))
        if (part.startsWith("pz:id="))
          only = new HashSet<>(Arrays.asList(part.substring(6).split("\\|")));
      List<String> ids = new ArrayList<>(settings.keySet());
      ids.remove("*");
      if (ids.isEmpty())
        for (String file : new TreeSet<>(Arrays.asList(DIR.list((dir, name) -> name.endsWith(".xml")))))
          ids.add(file.substring(0, file.length() - 4));
      targets = new ArrayList<>();
      Map<String, Hit> merged = new LinkedHashMap<>();
      for (String id : ids) {
        if (only != null && !only.contains(id))
          continue;
        Target target = new Target(id);
        targets.add(target);
        String url = setting(id, "pz:url");
        File file = new File(DIR, (url != null ? url : id).replaceAll(".*/", "") + ".xml");
        target.failed = !file.isFile();
        if (target.failed)
          continue;
        Element data = parse(file);
        target.name = setting(id, "pz:name") != null ? setting(id, "pz:name") : data.getAttribute("name");
        int maxrecs = number(setting(id, "pz:maxrecs"), "pz:maxrecs", 100);
        for (Element record : children(data, "record")) {
          Rec rec = new Rec(id, record);
          if (rec.matches(terms) && target.hits++ < maxrecs) {
            target.recs.add(rec);
            merged.computeIfAbsent(rec.key(), Hit::new).locations.add(rec);
          }
        }
      }
      hits = new ArrayList<>(merged.values());
    }

    String name(Rec rec) {
      return targets.stream().filter(t -> t.id.equals(rec.target)).findFirst().get().name;
    }

    /** The hit's merged fields, brief ones only or all. */
    String hitFields(Hit hit, boolean brief) {
      StringBuilder sb = new StringBuilder();
      for (Element decl : meta.values()) {
        String name = decl.getAttribute("name"), merge = decl.getAttribute("merge");
        if (merge.isEmpty() || merge.equals("no") || brief && !decl.getAttribute("brief").equals("yes"))
          continue;
        List<String> values = new ArrayList<>();
        for (Rec rec : hit.locations)
          for (String value : rec.get(name))
            if (!values.contains(value))
              values.add(value);
        if (merge.equals("longest") && !values.isEmpty())
          values = List.of(values.stream().max(Comparator.comparingInt(String::length)).get());
        values.forEach(v -> sb.append(md(name, v)));
      }
      return sb.toString();
    }

    String location(Rec rec, boolean brief) {
      StringBuilder sb = new StringBuilder("<location id=\"" + esc(rec.target) + "\" name=\"" + esc(name(rec))
          + "\" checksum=\"" + rec.checksum() + "\">");
      rec.fields.forEach((name, values) -> {
        if (!brief || meta.containsKey(name) && meta.get(name).getAttribute("brief").equals("yes"))
          values.forEach(v -> sb.append(md(name, v)));
      });
      return sb.append("</location>").toString();
    }

    String show(int start, int num, String sort) {
      List<Hit> list = new ArrayList<>(hits);
      // Without a sort parameter, or with a relevance sort, hits keep the order in which they were
      // merged: targets in search order, records in data-file order. Pazpar2 itself ranks hits by
      // relevance by default.
      if (sort != null && !sort.startsWith("relevance")) {
        String field = sort.split(":")[0];
        Comparator<Hit> order = Comparator.comparing(h -> norm(h.locations.get(0).first(field)));
        list.sort(sort.endsWith(":0") ? order.reversed() : order);
      }
      list = list.subList(Math.min(start, list.size()), Math.min(start + num, list.size()));
      // activeclients is always 0 here because search has finished before it returns, whereas
      // pazpar2 reports how many targets are still searching.
      StringBuilder sb = new StringBuilder("<show><status>OK</status><activeclients>0</activeclients><merged>" + hits.size()
          + "</merged><total>" + targets.stream().mapToInt(t -> t.hits).sum() + "</total><start>" + start + "</start><num>"
          + list.size() + "</num>");
      for (Hit hit : list) {
        sb.append("<hit>").append(hitFields(hit, true));
        hit.locations.forEach(rec -> sb.append(location(rec, true)));
        sb.append("<count>" + hit.locations.size() + "</count><recid>" + esc(hit.recid) + "</recid></hit>");
      }
      return sb.append("</show>").toString();
    }

    String record(Map<String, String> p) throws Pz2Error {
      String id = need(p, "id");
      Hit hit = hits.stream().filter(h -> h.recid.equals(id)).findFirst().orElseThrow(() -> new Pz2Error(4, id));
      String checksum = p.get("checksum");
      if (p.get("offset") == null && checksum == null) {
        StringBuilder sb = new StringBuilder("<record><recid>" + esc(id) + "</recid><activeclients>0</activeclients>");
        sb.append(hitFields(hit, false));
        hit.locations.forEach(rec -> sb.append(location(rec, false)));
        return sb.append("</record>").toString();
      }
      int offset = number(p.get("offset"), "offset", -1);
      Rec rec = hit.locations.stream().filter(r -> checksum != null ? r.checksum().equals(checksum) : hit.locations.indexOf(r) == offset)
          .findFirst().orElseThrow(() -> new Pz2Error(4, id + (checksum != null ? " checksum " + checksum : " offset " + offset)));
      String syntax = p.get("syntax") != null ? p.get("syntax") : setting(rec.target, "pz:requestsyntax");
      // With offset or checksum, the answer is rebuilt from the data file's child elements by
      // rec.xml(), not taken from a record in the target's own format as pazpar2 passes it on.
      if (!"opac".equalsIgnoreCase(syntax))
        return rec.xml();
      if (rec.holdings == null)
        throw new Pz2Error(4, "no OPAC record of " + rec.target + " for " + id);
      return "<opacRecord><bibliographicRecord>" + rec.xml() + "</bibliographicRecord>" + xml(rec.holdings) + "</opacRecord>";
    }

    String bytarget() {
      StringBuilder sb = new StringBuilder("<bytarget><status>OK</status>");
      // state is only ever Client_Idle or Client_Error, and diagnostic only 0 or 1, because no
      // target is ever still connecting or working here. Pazpar2 also reports working states such
      // as Client_Working.
      for (Target t : targets)
        sb.append("<target><id>" + esc(t.id) + "</id><name>" + esc(t.name == null ? t.id : t.name) + "</name><hits>" + t.hits
            + "</hits><diagnostic>" + (t.failed ? 1 : 0) + "</diagnostic><records>" + t.recs.size() + "</records><state>"
            + (t.failed ? "Client_Error" : "Client_Idle") + "</state></target>");
      return sb.append("</bytarget>").toString();
    }

    String termlist(String names, int num) {
      StringBuilder sb = new StringBuilder("<termlist><activeclients>0</activeclients>");
      List<String> lists = new ArrayList<>();
      if (names != null)
        lists.addAll(Arrays.asList(names.split(",")));
      else
        meta.forEach((name, decl) -> { if (decl.getAttribute("termlist").equals("yes")) lists.add(name); });
      for (String name : lists) {
        Map<String, Integer> counts = new HashMap<>();
        // A name that is not declared as a termlist field gives an empty list. This includes
        // xtargets, which pazpar2 answers with per-target hit counts.
        if (meta.containsKey(name) && meta.get(name).getAttribute("termlist").equals("yes"))
          for (Target t : targets)
            for (Rec rec : t.recs)
              rec.get(name).forEach(v -> counts.merge(v, 1, Integer::sum));
        sb.append("<list name=\"" + esc(name) + "\">");
        counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
            .limit(num).forEach(e -> sb.append("<term><name>" + esc(e.getKey()) + "</name><frequency>" + e.getValue() + "</frequency></term>"));
        sb.append("</list>");
      }
      return sb.append("</termlist>").toString();
    }

    String stat() {
      // Only hits, records and clients are reported. Pazpar2's stat also counts the clients in
      // each state, such as idle, working and failed.
      return "<stat><activeclients>0</activeclients><hits>" + targets.stream().mapToInt(t -> t.hits).sum() + "</hits><records>"
          + targets.stream().mapToInt(t -> t.recs.size()).sum() + "</records><clients>" + targets.size() + "</clients></stat>";
    }
  }

  /** SRU scan over the stored values of one field, alphabetically from the clause's value. */
  private static void scan(HttpExchange exchange) throws IOException {
    Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
    String name = exchange.getRequestURI().getPath().replaceAll("^/sru/*", "");
    File[] files = name.isEmpty() ? DIR.listFiles((dir, n) -> n.endsWith(".xml")) : new File[] {new File(DIR, name + ".xml")};
    if (name.contains("/") || !files[0].isFile()) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    StringBuilder sb = new StringBuilder("<scanResponse xmlns=\"http://www.loc.gov/zing/srw/\"><version>1.2</version>");
    String clause = p.get("x-pScanClause"), diagnostic = null;
    if (clause != null && clause.trim().startsWith("@attr")) { // PQF: @attr 1=<use attribute> term
      Matcher use = Pattern.compile("@attr\\s+1=(\\S+)").matcher(clause);
      clause = (use.find() ? BIB1.getOrDefault(use.group(1), use.group(1)) : "title") + "=" + clause.replaceAll("@attr\\s+\\S+\\s*", "");
    }
    Matcher m = Pattern.compile("\\s*(?:([\\w.-]+)\\s*(?:==|=|exact)\\s*)?\"?(.*?)\"?\\s*").matcher(clause == null ? "" : clause);
    int max = 0, position = 0;
    try {
      max = number(p.get("maximumTerms"), "maximumTerms", 10);
      position = number(p.get("responsePosition"), "responsePosition", 1);
    } catch (Pz2Error e) {
      diagnostic = "6</uri><details>" + e.addinfo;
    }
    if (!"scan".equals(p.get("operation")))
      diagnostic = "4</uri><details>" + esc(p.get("operation"));
    else if (clause == null || !m.matches())
      diagnostic = "7</uri><details>x-pScanClause";
    if (diagnostic != null) {
      sb.append("<diagnostics><diagnostic xmlns=\"http://www.loc.gov/zing/srw/diagnostic/\"><uri>info:srw/diagnostic/1/"
          + diagnostic + "</details></diagnostic></diagnostics>");
    } else {
      String field = m.group(1) == null ? "title" : m.group(1).replaceAll(".*\\.", "");
      field = ALIASES.getOrDefault(field, field);
      TreeMap<String, Integer> counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      for (File file : files)
        for (Element record : children(parse(file), "record"))
          for (String value : new Rec(name, record).get(field))
            counts.merge(value, 1, Integer::sum);
      List<Map.Entry<String, Integer>> terms = new ArrayList<>(counts.entrySet());
      long before = terms.stream().filter(e -> e.getKey().compareToIgnoreCase(m.group(2)) < 0).count();
      sb.append("<terms>");
      terms.stream().skip(Math.max(0, before - position + 1)).limit(Math.max(0, max)).forEach(e ->
          sb.append("<term><value>" + esc(e.getKey()) + "</value><numberOfRecords>" + e.getValue() + "</numberOfRecords></term>"));
      sb.append("</terms>");
    }
    send(exchange, 200, sb.append("</scanResponse>").toString());
  }

  private static String need(Map<String, String> p, String name) throws Pz2Error {
    String value = p.get(name);
    if (value == null)
      throw new Pz2Error(2, name);
    return value;
  }

  private static int number(String value, String name, int otherwise) throws Pz2Error {
    try {
      return value == null ? otherwise : Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      throw new Pz2Error(3, name);
    }
  }

  /** The request parameters; empty ones count as absent. */
  private static Map<String, String> params(String query) {
    Map<String, String> params = new HashMap<>();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      String[] kv = pair.split("=", 2);
      String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
      if (!value.isEmpty())
        params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), value);
    }
    return params;
  }

  private static Element parse(byte[] xml, String what) throws Pz2Error {
    try {
      return builder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    } catch (Exception e) {
      throw new Pz2Error(3, what + ": " + e.getMessage());
    }
  }

  private static Element parse(File file) {
    try {
      return builder().parse(file).getDocumentElement();
    } catch (Exception e) {
      throw new IllegalStateException("Bad data file " + file, e);
    }
  }

  private static DocumentBuilder builder() throws ParserConfigurationException {
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    builder.setErrorHandler(new DefaultHandler()); // throws on errors without printing them
    return builder;
  }

  /** The child elements with that name (any name when null). */
  private static List<Element> children(Element parent, String name) {
    List<Element> list = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && (name == null || n.getNodeName().replaceAll(".*:", "").equals(name)))
        list.add((Element) n);
    return list;
  }

  private static String xml(Node node) {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(node), new StreamResult(writer));
      return writer.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String md(String name, String value) {
    return tag("md-" + name, value);
  }

  private static String tag(String name, String value) {
    return "<" + name + ">" + esc(value) + "</" + name + ">";
  }

  private static String norm(String s) {
    return s.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
  }

  private static String esc(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static void send(HttpExchange exchange, int status, String xml) throws IOException {
    byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
