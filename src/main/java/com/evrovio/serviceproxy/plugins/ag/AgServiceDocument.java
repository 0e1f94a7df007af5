/*
 * Reads an aggregation configuration from a DOM document and turns it into a Pazpar2 service
 * definition. parse must run first: it fills the record maps (per map type, per view, per medium),
 * the cluster, match-key, facet, sort and rank field lists, the shared media set and an optional
 * browse target. toPazpar2 then writes one metadata element per distinct field name and embeds a
 * MARC, an XML and a CF stylesheet built by getStylesheet. Each stylesheet maps record tags to
 * pz:metadata, either for all records or per medium inside an xsl:choose. The optional defaults
 * documents and target settings are set through setters before toPazpar2 is called.
 */
package com.evrovio.serviceproxy.plugins.ag;

import com.evrovio.utils.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AgServiceDocument 
{
    private static Logger logger = Logger.getLogger("com.evrovio.serviceproxy.plugins");
    /**
     * When true, a repeated recordType for the same medium within one view makes parsing fail.
     * When false, a warning is logged and the first occurrence is kept.
     */
    private boolean strict = true;
    /**
     * Sorted once in the static block, because parseMediumMaps looks values up with
     * Arrays.binarySearch, which needs a sorted array. The entries are already in the form
     * normalizeMaterialName produces: lower case with single spaces.
     */
    private static final String [] knownMedia;
   /**
    * Translates tags of the XML record map into the element names that the CF stylesheet selects,
    * for example PubYear to date. mapDataField skips any tag missing here and logs a warning.
    */
   private static final Map<String,String> agToCf = new HashMap<String,String>(){{
       put("Title", "title");
       put("Author", "author");
       put("PubYear", "date");
       put("Publisher", "publisher");
       put("ResultURL", "url");
       put("JacketArtURL", "thumburl");
       put("Subject", "subject");
       put("ISBN", "isbn");
       put("ISSN", "issn");
   }};
    
    static {
        knownMedia = new String [] {"all", "books", "serials", "music scores", "maps", "visual materials", 
            "non-musical sound recordings", "music", "computer files", "archival mixed materials", 
            "community information", "authority records"};
        Arrays.sort(knownMedia);
    }
    
    public AgServiceDocument(boolean strict)
    {
        this.strict = strict;
    }
    
    public AgServiceDocument(){ }
    
    /**
     * Turns each run of whitespace into an underscore and lower-cases the result, without
     * trimming. For example "Pub  Year" becomes "pub_year" and " Title" becomes "_title". Every
     * cluster, match, facet, sort and rank name and every index field name passes through this, so
     * lookups by name only match names normalized the same way.
     */
    private String normalizeSystemName(String name)
    {
        return name.replaceAll("\\s+", "_").toLowerCase();
    }
    
    /**
     * Trims, collapses inner whitespace to one space and lower-cases, so "  Music   Scores "
     * becomes "music scores" and can be found in knownMedia.
     */
    private String normalizeMaterialName(String name)
    {
        return name.trim().replaceAll("\\s+", " ").toLowerCase();
    }
    
    /**
     * The constant is chosen from the recordMap type attribute after upper-casing, so "marc" and
     * "Marc" both give MARC. Its xslt name becomes the id of the matching xslt element in
     * toPazpar2.
     */
    public static enum MapType {
        MARC("ag-tmarc-stylesheet"), XML("ag-xml-stylesheet"), CF("ag-cf-stylesheet");
        private String xsltName;
        
        private MapType (String xsltName)
        {
            this.xsltName = xsltName;
        }
        
        public String getXsltName()
        {
            return xsltName;
        }
    }
    
    /**
     * The xml name is both the element name of a view under recordMap and, for the brief view, the
     * prefix of the metadata names it generates.
     */
    private static enum FieldType {
        BRIEF("brief"), INDEX("indexField");
        private String xmlName;
        
        private FieldType (String xmlName)
        {
            this.xmlName = xmlName;
        }
        
        public String getXmlName()
        {
            return xmlName;
        }
    }
    
    /**
     * Names the index view. Its field names are normalized, it must appear exactly once in every
     * recordMap, and its metadata keep the bare name and receive the cluster, match, facet, sort
     * and rank attributes. Other views are optional and get a "view-" prefix on their names.
     */
    private String systemMap = "indexField";

    /**
     * One tag-to-name mapping inside a medium. Subfields and the include flag are set only for
     * MARC maps. XML maps use the two-argument constructor, which leaves subfields null, and
     * mapDataField relies on that null to write the value without a subfield loop.
     */
    public static class FieldMap {
        private String tag, name, subfields;
        private boolean include;
        
        public FieldMap(String tag, String name, String subfields, boolean include)
        {
            this.tag = tag;
            this.name = name;
            this.subfields = subfields;
            this.include = include;
        }

        public FieldMap(String tag, String name)
        {
            this.tag = tag;
            this.name = name;
        }

        public String getTag() {
            return tag;
        }

        public String getName() {
            return name;
        }

        public String getSubfields() {
            return subfields;
        }

        /**
         * True when the listed subfields are the ones kept. False when they are excluded, which
         * parseMediumMaps sets for a subfields value starting with "!".
         */
        public boolean inlcudeSubfields() {
            return include;
        }
    }
    
    /**
     * Field mappings for one medium in one view, kept in document order. parseMediumMaps fills the
     * list directly, and mapDataField emits the mappings in that order.
     */
    public static class MediumMap 
    {
        private String name;
        private List<FieldMap> fieldMaps;
        
        /**
         * The size is only the initial capacity of the list; the map starts empty.
         */
        public MediumMap (String mediumName, int size)
        {
            name = mediumName;
            fieldMaps = new ArrayList<FieldMap>(size);
        }

        public String getName() {
            return name;
        }
        
        public FieldMap getFieldMap(int i)
        {
            return fieldMaps.get(i);
        }

        public int getFieldMapsLength()
        {
            return fieldMaps.size();
        }
    }
    
    /**
     * Both maps are keyed by normalized medium name, including "all". The index map always has at
     * least one entry after parse. The brief map is empty when the recordMap has no single brief
     * element.
     */
    public static class RecordMap {
        private MapType type;
        private Map<String, MediumMap> brief, index;

        public RecordMap(MapType type)
        {
            this.type = type;
        }

        public Map<String, MediumMap> getBrief() {
            return brief;
        }

        public Map<String, MediumMap> getIndex() {
            return index;
        }

        public MapType getType() {
            return type;
        }
    }
    
    /**
     * Holds at most one RecordMap per MapType, because parse rejects a repeated type. Being an
     * EnumMap, it iterates in declaration order: MARC, XML, CF.
     */
    public static class RecordMaps {
        Map <MapType, RecordMap> maps = new EnumMap<MapType, RecordMap>(MapType.class);

        public RecordMap getMapForType(MapType type) {
            return maps.get(type);
        }
    }
    
    /**
     * Cluster fields in document order. getField scans linearly for an exact match and returns
     * null when nothing matches, so callers must pass a name already normalized by
     * normalizeSystemName.
     */
    public static class ClusterFields {
        List<ClusterField> fields;

        public List<ClusterField> getFields() {
            return fields;
        }

        public ClusterField getField(String name) {
            for (ClusterField cf : fields) {
                if (cf.name.equals(name)) return cf;
            } 
            return null;
        }
        
    }
    
    public static class ClusterField
    {
        private String name, clusterMethod;
        
        public ClusterField (String name, String clusterMethod)
        {
            this.name = name;
            this.clusterMethod = clusterMethod;
        }

        public String getName() {
            return name;
        }

        public String getClusterMethod() {
            return clusterMethod;
        }
    }
    
    /**
     * Fields that make up the merge key. getField uses the same exact-match linear scan as
     * ClusterFields and returns null when the name is absent.
     */
    public static class MatchKey { 
        private List<MatchField> fields;

        public List<MatchField> getFields() {
            return fields;
        }
        
        public MatchField getField(String name) {
            for (MatchField mf : fields) {
                if (mf.name.equals(name)) return mf;
            }
            return null;
        }
    }
    
    /**
     * required is true unless the field carries a required attribute whose value is anything other
     * than "yes".
     */
    public static class MatchField { 
        private String name;
        private boolean required;

        public MatchField(String name, boolean required) {
            this.name = name;
            this.required = required;
        }

        public boolean isRequired() {
            return required;
        }

        public String getName() {
            return name;
        }
    }
    
    public static class FacetField{
        private String name;

        public FacetField(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
    
    /**
     * Facet fields in document order. get returns the first exact match by normalized name, or
     * null.
     */
    public static class FacetFields{
        private List<FacetField> fields;

        public FacetField get(String name) {
            for (FacetField ff : fields) {
                if (ff.name.equals(name)) return ff;
            }
            return null;
        }

        public List<FacetField> getFields() {
            return fields;
        }
    }

    /**
     * The value is kept as written in the configuration and copied verbatim into the rank
     * attribute of the matching metadata element.
     */
    public static class RankField
    {
        private String name, value;

        public RankField(String name, String value)
        {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
    
    /**
     * Rank fields in document order. get returns the first exact match by normalized name, or
     * null.
     */
    public static class Rank {
        private List<RankField> fields;

        public RankField get(String name) {
            for (RankField rf : fields) {
                if (rf.name.equals(name)) return rf;
            }
            return null;
        }

        public List<RankField> getFields() {
            return fields;
        }
    }

    /**
     * Every sort field names an existing cluster field, which parse checks. An empty type means no
     * type attribute is written.
     */
    public static class SortField
    {
        private String name, sortkey, type;

        public SortField(String name, String sortkey, String type)
        {
            this.name = name;
            this.sortkey = sortkey;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getSortkey() {
            return sortkey;
        }

        public String getType() {
            return type;
        }
    }
    
    /**
     * Sort fields in document order. get returns the first exact match by normalized name, or
     * null.
     */
    public static class Sort {
        private List<SortField> fields;

        public SortField get(String name) {
            for (SortField sf : fields) {
                if (sf.name.equals(name)) return sf;
            }
            return null;
        }

        public List<SortField> getFields() {
            return fields;
        }
    }
    
    /**
     * Union of every medium other than "all" seen in any view of any recordMap, filled by
     * parseMediumMaps. Each stylesheet generator builds one xsl:when per entry, even when its own
     * record map has no mapping for that medium. Because this is a HashSet, the order of the when
     * branches is not fixed.
     */
    private Set<String> media = new HashSet<String>(); 
    private RecordMaps recordMaps;
    private ClusterFields clusterFields;
    private MatchKey matchKey;
    private FacetFields facetFields;
    private Sort sort;
    private Rank rank;
    /**
     * Optional. When set, toPazpar2 appends a settings element filled by toXml.
     */
    private AgPazpar2Settings targetSettings;
    /**
     * Per-type stylesheet defaults. When one is non-null, getStylesheet inserts the generated
     * mappings into its single pz:record and returns that same document instead of building a
     * fresh stylesheet.
     */
    private Document marcDefaults, xmlDefaults, cfDefaults;
    private Document serviceDefaults, pzDefaults, solrDefaults;
    /**
     * Stays null unless the document has a browse element with a non-empty target.
     */
    private String browseTargetId;

    /**
     * Each section is looked up with getElementsByTagName, so matching elements are found at any
     * depth, and each nested field element counts. clusterFields must be parsed before sort,
     * because sort validation looks names up in it. The method stops at the first violation with a
     * ParsingException, so fields assigned earlier in the run remain set.
     */
    public void parse(Document doc)
            throws ParsingException {
        NodeList rMaps = doc.getElementsByTagName("recordMap");
        // At least one recordMap is required; the record maps are read first, which also fills the
        // media set.
        if (rMaps.getLength() < 1) throw new ParsingException("Expecting at least one elem 'recordMap'");
        recordMaps = new RecordMaps();
        for (int i = 0; i < rMaps.getLength(); i++) {
            Element rMap = (Element)rMaps.item(i);
            String tatt = rMap.getAttribute("type");
            if (tatt == null || tatt.isEmpty()) throw new ParsingException("Attr 'type' cannot be empty for elem 'recordMap'");
            MapType t = null;
            try {
                // An unknown value, for example "json", makes valueOf throw
                // IllegalArgumentException. It is rethrown as a ParsingException that keeps the
                // cause.
                t = MapType.valueOf(tatt.toUpperCase());
            } catch (IllegalArgumentException iae) {
                throw new ParsingException("Unknown type '" + tatt + "' for 'recordMap'", iae);
            }
            // A second recordMap for the same type is rejected rather than merged.
            if (recordMaps.maps.containsKey(t)) throw new ParsingException("'recordMap' repeated for type '" + t.name() + "'");
            RecordMap rM = new RecordMap(t);
            // The brief view is optional and yields an empty map when absent. The index view is
            // mandatory and makes parsing fail when it is missing or repeated.
            rM.brief = parseMediumMaps(FieldType.BRIEF.xmlName, rMap, t);
            rM.index= parseMediumMaps(FieldType.INDEX.xmlName, rMap, t);
            
            recordMaps.maps.put(t, rM);
        }
        NodeList cFieldsNode = doc.getElementsByTagName("clusterFields");
        // clusterFields, matchKey, facet, sort and rank must each appear exactly once. Zero or
        // several fail, but an element with no field children is accepted.
        if (cFieldsNode.getLength() != 1) throw new ParsingException("Expecting exactly one elem 'clusterFields', found " + cFieldsNode.getLength());
        Element cFieldNode = (Element)cFieldsNode.item(0);
        NodeList cFields = cFieldNode.getElementsByTagName("field");
        clusterFields = new ClusterFields();
        clusterFields.fields = new ArrayList<ClusterField>(cFields.getLength());
        for (int i = 0; i < cFields.getLength(); i++){
            Element f = (Element)cFields.item(i);
            String fname = f.getAttribute("name");
            if (fname == null || fname.isEmpty()) throw new ParsingException("Attr 'name' cannot be empty at 'clusterFields/field/" + i + "'");
            String fmethod = f.getAttribute("method");
            // A missing method defaults to "unique". Any value other than unique, longest or range
            // is rejected, and the comparison is case-sensitive.
            if (fmethod == null || fmethod.isEmpty()) fmethod = "unique";
            else if (!fmethod.equals("unique") && !fmethod.equals("longest") && !fmethod.equals("range")) 
                throw new ParsingException("Unkown clustering method '" + fmethod + "' at 'clusterFields/field/" + i + "'");
            // The name is normalized so that it matches index field names, which parseMediumMaps
            // normalizes the same way.
            clusterFields.fields.add(new ClusterField(normalizeSystemName(fname), fmethod));
        }
        NodeList mKeys = doc.getElementsByTagName("matchKey");
        if (mKeys.getLength() != 1) throw new ParsingException("Expecting exactly one elem 'matchKey', found " + mKeys.getLength());
        Element mKey = (Element)mKeys.item(0);
        NodeList mFields = mKey.getElementsByTagName("field");
        matchKey = new MatchKey();
        matchKey.fields = new ArrayList<MatchField>(mFields.getLength());
        for (int i = 0; i < mFields.getLength(); i++) {
            Element f = (Element)mFields.item(i);
            String fname = f.getAttribute("name");
            if (fname == null || fname.isEmpty()) throw new ParsingException("Attr 'name' cannot be empty at 'matchKey/field/" + i + "'");
            String freqs = f.getAttribute("required");
            // An absent attribute gives an empty string from getAttribute, so it counts as
            // required. "yes" is required, while "no" or "Yes" are optional because the comparison
            // is case-sensitive.
            boolean freq = freqs.isEmpty() || freqs.equals("yes");
            matchKey.fields.add(new MatchField(normalizeSystemName(fname), freq));
        }
        NodeList facets = doc.getElementsByTagName("facet");
        if (facets.getLength() != 1) throw new ParsingException("Expecting exactly one elem 'facet', found " + facets.getLength());
        Element facet = (Element)facets.item(0);
        NodeList ffields = facet.getElementsByTagName("field");
        facetFields = new FacetFields();
        facetFields.fields = new ArrayList<FacetField>(ffields.getLength());
        for (int i = 0; i < ffields.getLength(); i++) {
            Element f = (Element)ffields.item(i);
            String fname = f.getAttribute("name");
            if (fname == null || fname.isEmpty()) throw new ParsingException("Attr 'name' cannot be empty at 'facet/field/" + i + "'");
            facetFields.fields.add(new FacetField(normalizeSystemName(fname)));
        }
        NodeList sortNode = doc.getElementsByTagName("sort");
        if (sortNode.getLength() != 1) throw new ParsingException("Expecting exactly one elem 'sort', found " + sortNode.getLength());
        Element sfields = (Element)sortNode.item(0);
        NodeList sfield = sfields.getElementsByTagName("field");
        sort = new Sort();
        sort.fields = new ArrayList<SortField>(sfield.getLength());
        for (int i = 0; i < sfield.getLength(); i++) {
            Element f = (Element)sfield.item(i);
            String fname = f.getAttribute("name");
            if (fname == null || fname.isEmpty()) throw new ParsingException("Attr 'name' cannot be empty at 'sort/field/" + i + "'");
            String nfname = normalizeSystemName(fname);
            // A sort field must already be a cluster field under its normalized name, so "Pub
            // Year" in sort matches a cluster field "pub_year".
            if (clusterFields.getField(nfname) == null) throw new ParsingException("Cannot specify 'sort' for non-cluster field '" + fname + "'");
            String sortkey = f.getAttribute("sortkey");
            if (sortkey == null || sortkey.isEmpty()) throw new ParsingException("Attr 'sortkey' cannot be empty at 'sort/field/" + i + "'");
            String type = f.getAttribute("type");
            // An absent type attribute comes back as an empty string, and configureSystemField
            // then writes no type attribute.
            if (type == null) type = "";
            sort.fields.add(new SortField(nfname, sortkey, type));
        }
        NodeList rankNode = doc.getElementsByTagName("rank");
        if (rankNode.getLength() != 1) throw new ParsingException("Expecting exactly one elem 'rank', found " + rankNode.getLength());
        Element rfields = (Element)rankNode.item(0);
        NodeList rfield = rfields.getElementsByTagName("field");
        rank = new Rank();
        rank.fields = new ArrayList<RankField>(rfield.getLength());
        for (int i = 0; i < rfield.getLength(); i++) {
            Element f = (Element)rfield.item(i);
            String fname = f.getAttribute("name");
            if (fname == null || fname.isEmpty()) throw new ParsingException("Attr 'name' cannot be empty at 'rank/field/" + i + "'");
            String value = f.getAttribute("value");
            // Both the name and the value are required. The value is not checked further and is
            // passed through as text.
            if (value == null || value.isEmpty()) throw new ParsingException("Attr 'value' cannot be empty at 'rank/field/" + i + "'");
            rank.fields.add(new RankField(normalizeSystemName(fname), value));
        }
        // The target that browse scans (over SRU at its pz:url) is named by an optional
        // <browse target="..."/>; without one there is no browse target.
        NodeList browse = doc.getElementsByTagName("browse");
        // Only the first browse element is consulted; an empty target leaves browseTargetId null.
        if (browse.getLength() > 0 && !((Element)browse.item(0)).getAttribute("target").isEmpty())
            browseTargetId = ((Element)browse.item(0)).getAttribute("target");
    }

    /**
     * Builds the medium-keyed map for one view of one recordMap and adds every medium other than
     * "all" to the shared media set. Only the index view may fail on a missing or repeated view
     * element; for other views a warning is logged and an empty map is returned. Every other check
     * throws ParsingException.
     */
    private Map<String, MediumMap> parseMediumMaps(String viewType, Element recordMap, MapType t) throws ParsingException {
        NodeList viewN = recordMap.getElementsByTagName(viewType);
        if (viewN.getLength() != 1) {
            if (systemMap.equals(viewType))
                throw new ParsingException("Expects exactly one child elem '" + viewType + "' under " 
                        + "'recordMap[@type='" + t.name() + "']', found " + viewN.getLength());
            else {
                logger.warn("Expects exactly one child elem '" + viewType + "' under " 
                        + "'recordMap[@type='" + t.name() + "']', found " + viewN.getLength() + " - ignoring..");
                return new HashMap<String, MediumMap>(0);
            }
        }
        Element view = (Element)viewN.item(0);
        // recordType elements are searched below the view element, so at least one must sit
        // somewhere inside it.
        NodeList rTypes = view.getElementsByTagName("recordType");
        if (rTypes.getLength() < 1) throw new ParsingException("Expecting at least one elem 'recordType' under elem '" + 
                viewType + "'");
        Map<String, MediumMap> maps = new HashMap<String, MediumMap>(rTypes.getLength());
        for (int j = 0; j < rTypes.getLength(); j++) {
            Element rType = (Element)rTypes.item(j);
            String medium = rType.getAttribute("type"); 
            if (medium == null || medium.isEmpty()) throw new ParsingException("Attr 'type' cannot be empty for elem 'recordType'");
            medium = normalizeMaterialName(medium);
            // binarySearch returns a negative index when the value is absent, so a misspelled
            // medium such as "book" fails and the message lists the known values.
            if (Arrays.binarySearch(knownMedia, medium) < 0) throw new ParsingException("Unknown value '" + medium
                    + "' for 'recordType/@type', known values are: " + Arrays.toString(knownMedia));
            // "all" is kept out of media because the generators insert "all" mappings outside the
            // xsl:choose, without a medium test.
            if (!"all".equals(medium)) media.add(medium);
            NodeList fields = rType.getElementsByTagName("field");
            MediumMap fieldMaps = new MediumMap(medium, fields.getLength());
            for(int k = 0; k < fields.getLength(); k++) {
                Element field = (Element)fields.item(k);
                String ftag = field.getAttribute("tag");
                if (ftag == null || ftag.isEmpty()) throw new ParsingException("Attr 'tag' cannot be empty at 'recordType[@type='" + 
                        medium + "']/field/" + k + "'");
                String ufname = field.getAttribute("name");
                if (ufname == null || ufname.isEmpty()) throw new ParsingException("Attr 'name' cannot be empty for elem 'recordType[@type='" + 
                        medium + "']/field/" + k + "'");
                String fname = ufname;
                // Only index field names are normalized. Brief names keep their spelling and later
                // appear as "brief-" plus that name.
                if (viewType.equals(systemMap)) {
                    fname = normalizeSystemName(ufname);
                    logger.debug("Normalized index field name '" + ufname + "' to '" + fname + "'");
                }
                
                // Field maps are stored only for XML and MARC recordMaps; for a CF recordMap each
                // medium gets an empty list. The CF stylesheet is built from the XML map instead.
                if (t.equals(MapType.XML)) fieldMaps.fieldMaps.add(new FieldMap(ftag, fname));
                else if (t.equals(MapType.MARC)) {
                    String subfields = field.getAttribute("subfields");
                    boolean inc = true;
                    if (subfields == null) subfields = "";
                    // A leading "!" turns the list into an exclusion. For example "!ab" gives
                    // subfields "ab" with include false, and "*" gives an empty list, meaning all
                    // subfields. "!*" becomes an empty list with include false, which mapDataField
                    // also renders as all subfields.
                    if (!subfields.isEmpty() && subfields.charAt(0) == '!') {
                        subfields = subfields.substring(1);
                        inc = false;
                    }
                    if (subfields.equals("*")) subfields = "";
                    fieldMaps.fieldMaps.add(new FieldMap(ftag, fname, subfields, inc));
                }
            }
            // Fields of a repeated recordType are still validated above before the repeat is
            // detected, so a malformed duplicate fails even in non-strict mode.
            if (maps.containsKey(medium)) {
                if (strict) throw new ParsingException("'recordType' for type '" + medium + "' repeated more than once");
                else {
                    logger.warn("'recordType' for type '" + medium + "' repeated more than once, ignoring next occurences");
                }
            } else {
                maps.put(medium, fieldMaps);
            }
        }
        return maps;

    }   
    
    private static final String XSL_NS = "http://www.w3.org/1999/XSL/Transform";
    private static final String PZ2_NS = "http://www.evrovio.com/pazpar2/1.0";
    private static final String TMARC_NS = "http://www.evrovio.com/turbomarc";
    
    /**
     * Requires parse to have run, because it reads the record maps and field lists. The result
     * contains a copy of the defaults root, or a new pz service element, followed by the metadata
     * elements, three xslt elements with ids from MapType, and optionally settings. Each
     * stylesheet comes from getStylesheet with the matching defaults field.
     */
    public Document toPazpar2(Document defaults) throws ParsingException
    {
       Document doc = XmlUtils.newDoc();
       Node root = null;
       if (defaults != null) {
           // A deep import copies the whole defaults tree into the new document, so the caller's
           // defaults document is left unchanged.
           root = doc.importNode(defaults.getDocumentElement(), true);
       } else {
           root = doc.createElementNS(PZ2_NS, "service");
       }

       doc.appendChild(root);
       Set <String> seen = new HashSet<String>();
       // The medium metadata element is always written first and always brief. It picks up merge,
       // mergekey, termlist, sortkey and rank attributes when "medium" appears in the
       // corresponding configuration lists.
       Element meta = doc.createElement("metadata");
       meta.setAttribute("name","medium");
       meta.setAttribute("brief","yes");
       configureSystemField(clusterFields, "medium", meta, matchKey); 
       root.appendChild(meta);
       // Recording "medium" here stops an index field named "medium" from producing a second
       // element with the same name.
       seen.add("medium");
       // Map types are visited in EnumMap order and names are deduplicated across all of them, so
       // the first occurrence of a name produces its only element.
       for (RecordMap rM : recordMaps.maps.values()) {
            insertMetaElems(root, FieldType.BRIEF.xmlName, rM.brief, clusterFields, matchKey, seen);
            insertMetaElems(root, FieldType.INDEX.xmlName, rM.index, clusterFields, matchKey, seen);            
       }
       Element marcXsl = doc.createElement("xslt");
       root.appendChild(marcXsl);
       marcXsl.setAttribute("id", MapType.MARC.xsltName);
       Document ms = getStylesheet(MapType.MARC, marcDefaults);
       Element msroot = ms.getDocumentElement();
       // adoptNode moves the stylesheet root into this document before it is appended under the
       // xslt element. When marcDefaults was given, that root comes out of the defaults document
       // itself.
       doc.adoptNode(msroot);
       marcXsl.appendChild(msroot);
       Element xmlXsl = doc.createElement("xslt");
       root.appendChild(xmlXsl);
       xmlXsl.setAttribute("id", MapType.XML.xsltName);
       Document xs = getStylesheet(MapType.XML, xmlDefaults);
       Element xsroot = xs.getDocumentElement();
       doc.adoptNode(xsroot);
       xmlXsl.appendChild(xsroot);
       Element cfXsl = doc.createElement("xslt");
       root.appendChild(cfXsl);
       cfXsl.setAttribute("id", MapType.CF.xsltName);
       Document cs = getStylesheet(MapType.CF, cfDefaults);
       Element csroot = cs.getDocumentElement();
       doc.adoptNode(csroot);
       cfXsl.appendChild(csroot);

       if (targetSettings != null) {
           Element settings = doc.createElement("settings");
           targetSettings.toXml(settings);
           root.appendChild(settings);
       }
       return doc;
    }
    
    /**
     * Copies configuration onto one index metadata element by looking its normalized name up in
     * each list. For example, a cluster field "title" with method longest and a required match
     * field "title" give merge="longest", brief="yes" and mergekey="required". The facet, sort and
     * rank lists are read from fields, while cluster fields and the match key come from the
     * parameters.
     */
    private void configureSystemField(ClusterFields cfs, String name, Element meta, MatchKey mk)
          throws DOMException
    {
       ClusterField cf = cfs.getField(name);
       if (cf != null) {
           // Any cluster field is also made brief, whether or not a brief view mentions it.
           meta.setAttribute("merge", cf.clusterMethod);
           meta.setAttribute("brief","yes");
       }
       MatchField mf = mk.getField(name);
       if (mf  != null) {
           String opt = mf.required ? "required" : "optional";
           meta.setAttribute("mergekey", opt);
       }
       FacetField ff = facetFields.get(name);
       if (ff != null) {
           meta.setAttribute("termlist", "yes");
       }
       SortField sf = sort.get(name);
       if (sf != null) {
           meta.setAttribute("sortkey", sf.sortkey);
           // The type attribute is written only when the sort field declared a non-empty type.
           if (!sf.type.isEmpty()) {
               meta.setAttribute("type", sf.type);
           }
       }
       RankField rf = rank.get(name);
       if (rf  != null ) {
           meta.setAttribute("rank", rf.value);
       }        
    }
    
    /**
     * Appends one metadata element per distinct full name across every medium of one view. Index
     * names stay bare, for example "title". Other views get a prefix, for example "brief-title",
     * so the same field in both views yields two elements. Only index elements get the system
     * attributes, and only brief ones are marked brief.
     */
    private void insertMetaElems(Node root, String view, Map<String, MediumMap> mms, ClusterFields cfs, MatchKey mk,  Set <String> seen)
    {
        for (MediumMap mm : mms.values()) {
            for (FieldMap fm : mm.fieldMaps) {
                String name = fm.name;
                String fullName = (view.equals(systemMap)) ? name :  view  + "-" + name;
                // seen is shared with toPazpar2 across views, media and map types, so a name
                // defined for several media or types is emitted once.
                if (seen.contains(fullName)) continue;
                else seen.add(fullName);
                Element meta = root.getOwnerDocument().createElement("metadata");
                meta.setAttribute("name", fullName);
                if (view.equals(systemMap)) {
                    configureSystemField(cfs, name, meta, mk);
                } else if (view.equals("brief")) {
                    meta.setAttribute("brief","yes");                    
                }
                root.appendChild(meta);
            }
        }
    }

    /**
     * Exactly one of the template and the pz:record is non-null when the type-specific method is
     * called, and that method uses this to decide where to insert. With defaults, the document
     * must contain exactly one element whose tag name is literally "pz:record", and mappings go
     * into it. Without defaults, a fresh stylesheet declares the xsl and pz prefixes and holds one
     * empty template.
     */
    public Document getStylesheet(MapType type, Document defaults) throws ParsingException
    {
        Document ss = null;
        Element tmpl = null;
        Element pzRecord = null;
        if (defaults != null) {
            ss = defaults;
            NodeList pzRecs = ss.getElementsByTagName("pz:record");
            if (pzRecs.getLength() != 1) throw new ParsingException("The default stylesheet must contain exactly one pz:record elem");
            pzRecord = (Element) pzRecs.item(0);
        } else {
            ss = XmlUtils.newDoc();
            Element root = ss.createElementNS(XSL_NS, "xsl:stylesheet");
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsl", XSL_NS);
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pz", PZ2_NS);
            root.setAttribute("version", "1.0");
            ss.appendChild(root);
            tmpl = ss.createElementNS(XSL_NS, "xsl:template");
            root.appendChild(tmpl);
        }
        switch (type) {
            case MARC: return getMarcStylesheet(tmpl, pzRecord);
            case XML: return getXmlStylesheet(tmpl, pzRecord);
            case CF: return getCfStylesheet(tmpl, pzRecord);
            // The default branch makes every path end in a return or a throw; all three current
            // constants are handled above.
            default: throw new ParsingException("Unknown stylesheet type: " + type);
        }
    }
    
    /**
     * Uses the XML record map, translating tags through agToCf. "all" mappings go directly into
     * pz:record and so apply to every record. If either view lacks "all", an xsl:choose gets one
     * when per entry in media, testing $medium. For example, media {books, maps} with brief "all"
     * and index "books" only gives brief fields unconditionally, then a books branch with the
     * index fields and a maps branch left empty with warnings.
     */
    private Document getCfStylesheet(Element tmpl, Element pzRecord) 
            throws ParsingException
    {
        Document ss = null;
        if (pzRecord == null) {
            ss = tmpl.getOwnerDocument();
            // A template matching Result elements receives a new pz:record, which the mappings
            // below fill.
            tmpl.setAttribute("match", "Result");
            pzRecord = ss.createElementNS(PZ2_NS, "pz:record");
            tmpl.appendChild(pzRecord);
        } else {
            ss = pzRecord.getOwnerDocument();
        }

        // The CF stylesheet is generated from the XML record map, with tags translated through
        // agToCf. Without a recordMap of type XML the template maps nothing.
        RecordMap map = recordMaps.maps.get(MapType.XML);
        if (map == null) return ss;
        if (map.brief.containsKey("all")) {
            insertChooseMediumType(pzRecord, map.brief.get("all"), FieldType.BRIEF.xmlName, "all", MapType.CF);        
        }   
        if (map.index.containsKey("all")) {
            insertChooseMediumType(pzRecord, map.index.get("all"), FieldType.INDEX.xmlName, "all", MapType.CF);        
        }
        if (!map.brief.containsKey("all") || !map.index.containsKey("all")) {
            Element choose = ss.createElementNS(XSL_NS, "xsl:choose");
            pzRecord.appendChild(choose);        
            for (String medium : media) {
                Element when = ss.createElementNS(XSL_NS, "xsl:when");
                when.setAttribute("test", "$medium = '" + medium + "'");
                choose.appendChild(when);
                insertChooseMediumType(when, map.brief.get(medium), FieldType.BRIEF.xmlName, medium, MapType.CF);        
                insertChooseMediumType(when, map.index.get(medium), FieldType.INDEX.xmlName, medium, MapType.CF);        
            }
        }
        return ss;
    }

    /**
     * Same layout as the CF stylesheet, but the for-each selects the configured XML tag itself
     * instead of a translated name. It returns the bare stylesheet when no XML recordMap was
     * parsed.
     */
    private Document getXmlStylesheet(Element tmpl, Element pzRecord)
            throws ParsingException
    {
        Document ss = null;
        if (pzRecord == null) {
            ss = tmpl.getOwnerDocument();
            tmpl.setAttribute("match", "Result");
            pzRecord = ss.createElementNS(PZ2_NS, "pz:record");
            tmpl.appendChild(pzRecord);
        } else {
            ss = pzRecord.getOwnerDocument();
        }

        RecordMap map = recordMaps.maps.get(MapType.XML);
        if (map == null) return ss;
        if (map.brief.containsKey("all")) {
            insertChooseMediumType(pzRecord, map.brief.get("all"), FieldType.BRIEF.xmlName, "all", MapType.XML);        
        }   
        if (map.index.containsKey("all")) {
            insertChooseMediumType(pzRecord, map.index.get("all"), FieldType.INDEX.xmlName, "all", MapType.XML);        
        }
        if (!map.brief.containsKey("all") || !map.index.containsKey("all")) {
            Element choose = ss.createElementNS(XSL_NS, "xsl:choose");
            pzRecord.appendChild(choose);        
            for (String medium : media) {
                Element when = ss.createElementNS(XSL_NS, "xsl:when");
                when.setAttribute("test", "$medium = '" + medium + "'");
                choose.appendChild(when);
                insertChooseMediumType(when, map.brief.get(medium), FieldType.BRIEF.xmlName, medium, MapType.XML);        
                insertChooseMediumType(when, map.index.get(medium), FieldType.INDEX.xmlName, medium, MapType.XML);        
            }
        }
        return ss;
    }
    
    /**
     * Same layout, built from the MARC record map. A fresh stylesheet also declares the tmarc
     * prefix and matches tmarc:r records, because mapDataField selects tmarc:d and tmarc:s
     * elements. With defaults, the existing document keeps whatever declarations it already has.
     */
    private Document getMarcStylesheet(Element tmpl, Element pzRecord)
            throws ParsingException
    {
        Document ss = null;
        if (pzRecord == null) {            
            ss = tmpl.getOwnerDocument();
            ss.getDocumentElement().setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:tmarc", TMARC_NS);
            tmpl.setAttribute("match", "tmarc:r");
            pzRecord = ss.createElementNS(PZ2_NS, "pz:record");
            tmpl.appendChild(pzRecord);
        } else {
            ss = pzRecord.getOwnerDocument();
        }

        RecordMap map = recordMaps.maps.get(MapType.MARC);
        if (map == null) return ss;
        if (map.brief.containsKey("all")) {
            insertChooseMediumType(pzRecord, map.brief.get("all"), FieldType.BRIEF.xmlName, "all", MapType.MARC);        
        }   
        if (map.index.containsKey("all")) {
            insertChooseMediumType(pzRecord, map.index.get("all"), FieldType.INDEX.xmlName, "all", MapType.MARC);        
        }
        if (!map.brief.containsKey("all") || !map.index.containsKey("all")) {
            Element choose = ss.createElementNS(XSL_NS, "xsl:choose");
            pzRecord.appendChild(choose);        
            for (String medium : media) {
                Element when = ss.createElementNS(XSL_NS, "xsl:when");
                when.setAttribute("test", "$medium = '" + medium + "'");
                choose.appendChild(when);
                insertChooseMediumType(when, map.brief.get(medium), FieldType.BRIEF.xmlName, medium, MapType.MARC);        
                insertChooseMediumType(when, map.index.get(medium), FieldType.INDEX.xmlName, medium, MapType.MARC);        
            }
        }
        return ss;
    }

    /**
     * A medium with no map in this view, common in the per-medium branches, only logs a warning
     * and leaves the branch without fields. Otherwise each field map is emitted in document order.
     */
    private void insertChooseMediumType(Node root, MediumMap mm, String viewType, String medium, MapType mt)
            throws ParsingException
    {
        if (mm == null) {
            logger.warn("No field maps for record type '" + medium + "' in view '" + viewType + "'");
            return;
        }
        for (FieldMap fm : mm.fieldMaps) {
            mapDataField(root, fm, viewType, mt);
        }
    }
    
    /**
     * Emits one xsl:for-each over the source element for a field, containing a pz:metadata element
     * whose type matches the metadata name written by insertMetaElems. Inside it the value is
     * written either directly or per selected MARC subfield.
     */
    private void mapDataField(Node root, FieldMap fm, String prefix, MapType mt)
            throws ParsingException
    {
        Document doc = root.getOwnerDocument();
        Element forEach = doc.createElementNS(XSL_NS, "xsl:for-each");
        // MARC tags become data-field selectors, for example tag 245 gives "tmarc:d245".
        if (mt.equals(MapType.MARC)) forEach.setAttribute("select", "tmarc:d" + fm.tag);
        else if (mt.equals(MapType.XML)) forEach.setAttribute("select", fm.tag);
        else if (mt.equals(MapType.CF)) {
            // The check comes before anything is appended, so an untranslatable tag such as
            // "Edition" leaves no partial output.
            if (!agToCf.containsKey(fm.tag)) {
                logger.warn("CF element that coressponds to '" + fm.tag + "' not found, ignoring");
                return;
            }
            forEach.setAttribute("select", agToCf.get(fm.tag));
        }
        else throw new ParsingException("Unknown MapType: " + mt);
        
        root.appendChild(forEach);
        Element meta = doc.createElementNS(PZ2_NS, "pz:metadata");
        // The index view gives the bare name and other views the prefixed name, for example
        // "brief-title", so the types line up with the metadata names in the service document.
        if (prefix.equals(systemMap)) meta.setAttribute("type", fm.getName());
        else meta.setAttribute("type", prefix + "-" + fm.getName());
        forEach.appendChild(meta);
        Element parent = null;
        // subfields is null for XML maps and therefore also for CF, which reuses them; the value
        // of the selected element itself is written.
        if (fm.subfields == null) { 
            parent = meta;
        } else {
            Element subfieldForEach = doc.createElementNS(XSL_NS, "xsl:for-each");
            // Builds the predicate for the subfield loop. Include "ab" gives "*[self::tmarc:sa or
            // self::tmarc:sb]", exclude "ab" gives "*[not(self::tmarc:sa) and
            // not(self::tmarc:sb)]", and an empty list gives "*", meaning every child subfield.
            StringBuilder sb = new StringBuilder("*");
            String op = "[";
            for (int i = 0; i < fm.subfields.length(); i++) {
                char sf = fm.subfields.charAt(i);
                if (fm.include) {
                    sb.append(op).append("self::tmarc:s").append(sf).append("");
                    op = " or ";
                } else {
                    sb.append(op).append("not(self::tmarc:s").append(sf).append(")");
                    op = " and ";
                }                
            }
            // The bracket is closed only when one was opened, so an empty list leaves the bare
            // "*".
            if (!fm.subfields.isEmpty()) sb.append("]");
            subfieldForEach.setAttribute("select", sb.toString());
            meta.appendChild(subfieldForEach);
            parent = subfieldForEach;
        }
        Element valueOf = doc.createElement("xsl:value-of");
        // Selecting "." writes the string value of the current node, which is either the matched
        // element or one subfield.
        valueOf.setAttribute("select", ".");
        parent.appendChild(valueOf);
    }

    /**
     * Like the other getters below, this returns null until parse has run successfully.
     */
    public MatchKey getMatchKey() {
        return matchKey;
    }

    public RecordMaps getRecordMaps() {
        return recordMaps;
    }

    public ClusterFields getClusterFields() {
        return clusterFields;
    }

    public FacetFields getFacetFields() {
        return facetFields;
    }

    public Sort getSort() {
        return sort;
    }

    public Rank getRank() {
        return rank;
    }

    public AgPazpar2Settings getTargetSettings() {
        return targetSettings;
    }

    /**
     * Must be set before toPazpar2 for a settings element to be written; null omits it.
     */
    public void setTargetSettings(AgPazpar2Settings setts) {
        targetSettings = setts;
    }

    public Document getMarcDefaults() {
        return marcDefaults;
    }

    /**
     * When non-null, toPazpar2 passes this to getStylesheet, which adds the MARC mappings to its
     * pz:record and moves its root into the service document.
     */
    public void setMarcDefaults(Document marcDefaults) {
        this.marcDefaults = marcDefaults;
    }

    public Document getXmlDefaults() {
        return xmlDefaults;
    }

    public void setXmlDefaults(Document xmlDefaults) {
        this.xmlDefaults = xmlDefaults;
    }

    public Document getServiceDefaults() {
        return serviceDefaults;
    }

    public void setServiceDefaults(Document serviceDefaults) {
        this.serviceDefaults = serviceDefaults;
    }

    public void setPzDefaults(Document pzDefaults) {
        this.pzDefaults = pzDefaults;
    }

    public void setSolrDefaults(Document solrDefaults) {
        this.solrDefaults = solrDefaults;
    }

    public String getBrowseTargetId() {
        return browseTargetId;
    }

    public Document getCfDefaults() {
        return cfDefaults;
    }

    public void setCfDefaults(Document cfDefaults) {
        this.cfDefaults = cfDefaults;
    }

    /**
     * Raised for every configuration rule parse, parseMediumMaps and getStylesheet enforce.
     * Messages name the offending element path with a zero-based index, such as
     * "clusterFields/field/2".
     */
    public static class ParsingException extends Exception
    {
        public ParsingException(String message)
        {
            super(message);
        }
        
        public ParsingException(String message, Throwable cause) {
            super(message, cause);
        }

     }
}
