/*
 * Turns one record into an RIS text block, filling each RIS tag either from a built-in source on
 * the record location chosen by the export parameters or from a configured list of record fields.
 * format(Pz2Record) writes the fixed tags TY through UR in declaration order, then any extra
 * configured tags, then ER. Each tag passes through risField(RisField...), which applies the
 * ignore and override settings, and then risField(String...), which renders the lines. The
 * medium-to-type table and the parameters are set in the constructor and only read afterwards. Its
 * flags mark it as one attachment per record, so the mail handler calls format(Pz2Record) once for
 * each record.
 */
package com.evrovio.serviceproxy.plugins.recordexports;

import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.plugins.utils.Pz2Record;
import com.evrovio.serviceproxy.plugins.utils.Pz2RecordLocation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RisFormatter implements RecordFormatter {
  
  /**
   * Export settings read on every call: the location number, the ignore and override lists, and
   * the field mappings.
   */
  ExportParameters p = null;
  
  /**
   * Tags handled by the fixed sequence in format; additionalFieldsFromConfig skips any configured
   * name matching one of these, so no tag is written twice.
   */
  private enum RisField {
    TY, TI, AU, Y1, SP, EP, SN, JF, VL, PB, IS, KW, UR, ER
  }

  /**
   * Maps a location medium string to an RIS TY value by exact, case-sensitive key match; an
   * unlisted medium yields null, which later becomes an empty TY line.
   */
  private Map<String,String> typesMap = new HashMap<String,String>();
  
  public RisFormatter(ExportParameters p) {
    typesMap.put("picture", "ART");
    typesMap.put("book (electronic)", "EBOOK");
    typesMap.put("book","BOOK");
    typesMap.put("electronic","ELEC");
    typesMap.put("electronicresource","ELEC");
    typesMap.put("web (electronic)", "ELEC");
    typesMap.put("web", "ELEC");
    typesMap.put("microform","GEN" );
    typesMap.put("other","GEN");
    typesMap.put("realia","GEN" );
    
    typesMap.put("article (electronic)","EJOUR" );
    typesMap.put("article","JOUR" );
    typesMap.put("journal (electronic)","EJOUR" );
    typesMap.put("journal", "JOUR");
    
    typesMap.put("map (electronic)", "MAP");
    typesMap.put("map", "MAP");
    typesMap.put("music-score (electronic)", "MUSIC");
    typesMap.put("music-score", "MUSIC");
    typesMap.put("newspaper (electronic)", "NEWS");
    typesMap.put("newspaper", "NEWS");
    
    typesMap.put("recording (electronic)", "SOUND");
    typesMap.put("recording", "SOUND");
    typesMap.put("recording-cassette", "SOUND");
    typesMap.put("recording-cd", "SOUND");
    typesMap.put("recording-vinyl", "SOUND");
    typesMap.put("soundrecording", "SOUND");
    
    typesMap.put("thesis (electronic)","THES" );
    typesMap.put("thesis", "THES");
    
    typesMap.put("video (electronic)", "VIDEO");
    typesMap.put("video", "VIDEO");
    
    typesMap.put("video-blu-ray", "MPCT");
    typesMap.put("video-dvd", "MPCT");
    typesMap.put("videorecording", "VIDEO");
    typesMap.put("video-vhs", "MPCT");
    
    this.p = p;
    // Added last so a configured entry replaces a built-in one with the same medium key, e.g. a
    // configured "book" mapping wins over BOOK.
    typesMap.putAll(p.getRisMediumTYMappings());
  }

  public String format(Pz2Record sourceRecord) throws StandardServiceException {
    StringBuffer buf = new StringBuffer("");
    
    // A record may hold several locations; only the one at the configured number is exported, and
    // if it is absent the export stops with a plugin error rather than writing an empty entry.
    Pz2RecordLocation loc = sourceRecord.getLocation(p.getLocationNo()); 
    if (loc==null) {
      throw new StandardServiceException("System error: No location no ["+p.getLocationNo()+"] found in record",ErrorCode.PLUGIN_ERROR);
    } 
    
    // TY and ER are mandatory, so they appear even without a value as bare "TY  - " lines and each
    // entry stays delimited; the other tags are dropped when empty.
    buf.append(risField(RisField.TY,loc,true));
    buf.append(risField(RisField.TI,loc,false));
    buf.append(risField(RisField.AU,loc,false));
    buf.append(risField(RisField.Y1,loc,false));
    buf.append(risField(RisField.SP,loc,false));
    buf.append(risField(RisField.EP,loc,false));
    buf.append(risField(RisField.SN,loc,false));
    buf.append(risField(RisField.JF,loc,false));
    buf.append(risField(RisField.VL,loc,false));
    buf.append(risField(RisField.PB,loc,false));
    buf.append(risField(RisField.IS,loc,false));
    buf.append(risField(RisField.KW,loc,false));
    buf.append(risField(RisField.UR,loc,false));
    // Extra configured tags go before ER so they stay inside the entry.
    buf.append(additionalFieldsFromConfig(loc));
    buf.append(risField(RisField.ER,loc,true));
    
    return buf.toString();
  }

  public String format(List<Pz2Record> sourceRecords)
      throws StandardServiceException {
    return null;
  }

  public String getMessageText() {
    return "RIS formatted attachments";
  }

  /**
   * Ignore wins over override. An overridden tag with no mapping, or any empty result, is replaced
   * by a single empty value, so only the mandatory flag decides whether a bare tag line appears.
   */
  private String risField(RisField tag, Pz2RecordLocation loc, boolean mandatory) {
    List<String> values = null;

    if (p.ignoreThisRisField(tag.toString())) {
      return "";
    }
    
    if (p.overrideThisRisField(tag.toString())) {
      values = configuredMapValues(tag.toString(), loc);
    } else {
      values = defaultMapValues(tag, loc);
    }
    if (values != null && values.size() > 0) return risField(tag.toString(), values, mandatory);
    return risField(tag.toString(), Arrays.asList(""), mandatory);
  }

  private List<String> configuredMapValues(String risfield, Pz2RecordLocation loc) {
    if (p.getRisFieldMappings().containsKey(risfield)) {
      List<String> pz2fieldnames = p.getRisFieldMappings().get(risfield);
      return loc.getMultipleTagsTextContent(pz2fieldnames);
    }
    return null;
  }

  /**
   * AU, SN and KW can give several values and so several lines; the other tags give one value.
   * When the list is null or empty, value is wrapped instead, and for the list tags that is still
   * the empty string set above.
   */
  private List<String> defaultMapValues(RisField tag, Pz2RecordLocation loc) {
    List<String> values = null;
    String value = "";
    switch (tag) {
    case TY: value = typesMap.get(loc.getMedium());
      break;
    case TI: value = loc.getTitle();
      break;
    case AU: values = loc.getAuthorArray();
      break;
    // The publication date is preferred; the general date is used only when the publication date
    // is null.
    case Y1: value = loc.getPublicationDate()==null ? loc.getDate() 
                    : loc.getPublicationDate();
      break; 
    case SP: value = loc.getStartPage();
      break;
    case EP: value = loc.getEndPage();
      break;
    case SN: values = loc.getMultipleTagsTextContent("md-isbn", "md-issn");
      break;
    case JF: value = loc.getJournalTitle();
      break;
    case VL: value = loc.getVolumeNumber();
      break;
    case PB: value = loc.getPublicationName();
      break;
    case IS: value = loc.getIssueNumber();
      break;
    case KW: values = loc.getSubjectArray();
      break;
    // The electronic URL is preferred; the plain URL is used only when the electronic one is null.
    case UR: value = loc.getElectronicUrl() == null ? loc.getUrl() 
                   : loc.getElectronicUrl();
    break;
    // ER never has content, so its mandatory flag alone produces the closing "ER  - " line.
    case ER: value = "";
    break;
    }
    if (values == null || values.size() == 0) values = Arrays.asList(value);
    return values;
  }
  
  /**
   * Writes configured tags that are neither RisField names nor ignored, as optional fields, in the
   * mapping's key iteration order.
   */
  private String additionalFieldsFromConfig(Pz2RecordLocation loc) {
    StringBuffer buf = new StringBuffer("");
    Map<String, List<String>> mappings = p.getRisFieldMappings();
    for (String risFieldName : mappings.keySet()) {
      if (p.ignoreThisRisField(risFieldName)==false) {
        RisField[] vals = RisField.values();
        boolean handled = false;
        for (RisField field:vals) {
          if (risFieldName.equals(field.toString())) {
            handled = true;
          } 
        }
        if (handled == false) {
          buf.append(risField(risFieldName, configuredMapValues(risFieldName, loc), false));
        }
      }
    }
    return buf.toString();
  }
    
  /**
   * Each non-empty value gives one "TAG  - value" line ending in CRLF. A null or empty value is
   * dropped unless the tag is mandatory, in which case it gives a bare tag line. Example: optional
   * AU with ["Smith", ""] yields only "AU  - Smith\r\n".
   */
  private String risField(String tag, List<String> values, boolean mandatory) {
    StringBuffer buf = new StringBuffer("");
    if (values != null && values.size() > 0) {
      for (String value : values) {
        if (value != null && value.length() > 0) {
          buf.append(tag + "  - " + value + "\r\n");
        } else {
          if (mandatory) buf.append(tag + "  - \r\n");
        }
      }
    } else {
      if (mandatory) buf.append(tag + "  - \r\n");
    }
    return buf.toString();
  }

  public String getContentType() {
    return "application/x-research-info-systems";
  }

  public String getFileNamePart() {
    return "RIS";
  }

  public String getFileExtension() {
    return ".ris";
  }

  public String getFormatName() {
    return "RIS";
  }

  public boolean isInline() {
    return false;
  }
  
  public boolean isIndex() {
    return false;
  }

  public boolean isAttachment() {
    return true;
  }
  
  public boolean oneCombinedAttachment() {
    return false;
  }

  public boolean oneAttachmentPerRecord() {
    return !oneCombinedAttachment();
  }

  public String toString() {
    return getFormatName();
  }

}
