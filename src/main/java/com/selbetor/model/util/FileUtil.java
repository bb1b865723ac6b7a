package com.selbetor.model.util;

import android.os.Environment;

import com.selbetor.model.domain.model.ECGData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The local copy of a measured record: &lt;external storage&gt;/ECGDATA/XML/&lt;yyyyMMddHHmmss&gt;.xml,
 * named after the measuring time (ECG_PATIENT_INFO "ecg_checktime"). Layout:
 * <pre>
 * &lt;ECGDATA&gt;
 *   &lt;section name="ECG_PATIENT_INFO"&gt;&lt;item key="Name"&gt;…&lt;/item&gt;…&lt;/section&gt;
 *   &lt;section name="ECG_ANALYSE_PARAM"&gt;&lt;item key="HeartRate"&gt;72&lt;/item&gt;…&lt;/section&gt;
 *   &lt;leads&gt;&lt;lead name="I"&gt;12,-3,40,…&lt;/lead&gt;… (12 leads, 500 Hz)&lt;/leads&gt;
 * &lt;/ECGDATA&gt;
 * </pre>
 */
public class FileUtil {

    private static final String XML_DIR = "ECGDATA/XML";

    /**
     * The only sections parse2Data looks up; other sections are written and parsed but not copied
     * into the ECGData.
     */
    private static final String PATIENT_INFO = "ECG_PATIENT_INFO";
    private static final String ANALYSE_PARAM = "ECG_ANALYSE_PARAM";

    /**
     * Writes the sections and the lead texts and returns the file's absolute path, or null when
     * the file cannot be written.
     */
    public static String saveToXMLFile(Map<String, Map<String, String>> sections, Map<String, StringBuffer> leads) {
        // Starts as now and is replaced by ecg_checktime read as epoch milliseconds, so the file
        // name follows the measuring time; a non-numeric value is logged and now is kept.
        Date time = new Date();
        Map<String, String> info = sections == null ? null : sections.get(PATIENT_INFO);
        if (info != null && info.get("ecg_checktime") != null) {
            try {
                time = new Date(Long.parseLong(info.get("ecg_checktime").trim()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        File dir = new File(Environment.getExternalStorageDirectory(), XML_DIR);
        // If the directory neither exists nor can be made, null is returned before any file is
        // opened.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // Names have second precision, so two saves with the same time get the same name, and the
        // later FileOutputStream overwrites the earlier file.
        File file = new File(dir, DateUtils.sdf_yyyyMMddHHmmss.format(time) + ".xml");
        Writer writer = null;
        try {
            // UTF-8 to match the encoding given in the XML declaration written next.
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ECGDATA>\n");
            if (sections != null) {
                for (Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
                    writer.write("  <section name=\"" + escape(section.getKey()) + "\">\n");
                    if (section.getValue() != null) {
                        for (Map.Entry<String, String> item : section.getValue().entrySet()) {
                            // Null values are skipped, so on reading back the key is absent rather
                            // than empty.
                            if (item.getValue() == null) {
                                continue;
                            }
                            writer.write("    <item key=\"" + escape(item.getKey()) + "\">"
                                    + escape(item.getValue()) + "</item>\n");
                        }
                    }
                    writer.write("  </section>\n");
                }
            }
            writer.write("  <leads>\n");
            if (leads != null) {
                for (Map.Entry<String, StringBuffer> lead : leads.entrySet()) {
                    writer.write("    <lead name=\"" + escape(lead.getKey()) + "\">");
                    if (lead.getValue() != null) {
                        // Written without escape, so the text must hold only numbers and commas
                        // for the file to stay well formed.
                        writer.write(lead.getValue().toString());
                    }
                    writer.write("</lead>\n");
                }
            }
            writer.write("  </leads>\n</ECGDATA>\n");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // A close failure is only logged; the path is still returned.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Reads a file written by saveToXMLFile into a version 1 ECGData (leads as gzip of big-endian
     * 32-bit samples). Returns null when the file is missing or unreadable.
     */
    public static ECGData parse2Data(String xmlPath) {
        if (xmlPath == null) {
            return null;
        }
        File file = new File(xmlPath);
        // False both for a missing path and for a directory, and both give null.
        if (!file.isFile()) {
            return null;
        }
        Map<String, Map<String, String>> sections = new HashMap<>();
        Map<String, String> leads = new HashMap<>();
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            // getElementsByTagName searches the whole document, so items are gathered per section
            // while leads are found anywhere; a repeated section or lead name keeps the last one
            // read.
            NodeList sectionNodes = doc.getElementsByTagName("section");
            for (int i = 0; i < sectionNodes.getLength(); i++) {
                Element section = (Element) sectionNodes.item(i);
                Map<String, String> items = new HashMap<>();
                NodeList itemNodes = section.getElementsByTagName("item");
                for (int j = 0; j < itemNodes.getLength(); j++) {
                    Element item = (Element) itemNodes.item(j);
                    items.put(item.getAttribute("key"), item.getTextContent());
                }
                sections.put(section.getAttribute("name"), items);
            }
            NodeList leadNodes = doc.getElementsByTagName("lead");
            for (int i = 0; i < leadNodes.getLength(); i++) {
                Element lead = (Element) leadNodes.item(i);
                leads.put(lead.getAttribute("name"), lead.getTextContent());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Missing sections become empty maps, so every lookup below yields null instead of
        // throwing.
        Map<String, String> info = sections.containsKey(PATIENT_INFO) ? sections.get(PATIENT_INFO) : new HashMap<String, String>();
        Map<String, String> param = sections.containsKey(ANALYSE_PARAM) ? sections.get(ANALYSE_PARAM) : new HashMap<String, String>();

        ECGData data = new ECGData();
        data.setVersion(1);
        data.setPatiName(info.get("Name"));
        data.setRegisteredUserId(info.get("ID"));
        // The file's modification time is the fallback; a missing ecg_checktime throws
        // NullPointerException on trim, which the catch absorbs, so the fallback is kept.
        long checkTime = file.lastModified();
        try {
            checkTime = Long.parseLong(info.get("ecg_checktime").trim());
        } catch (Exception e) {
            // no time stored: the file's time stands in
        }
        data.setTime(new Date(checkTime));

        // Absent or unreadable values become 0; for example, HeartRate "72.6" fails parseInt,
        // parses as 72.6 and rounds to 73.
        data.setHeartRate(toInt(param.get("HeartRate")));
        data.setPr(toInt(param.get("PRInterval")));
        data.setQrs(toInt(param.get("QRSDuration")));
        data.setQt(toInt(param.get("QTD")));
        data.setQtc(toInt(param.get("QTC")));
        data.setPaxis(toInt(param.get("PAxis")));
        data.setQrsaxis(toInt(param.get("QRSAxis")));
        data.setTaxis(toInt(param.get("TAxis")));
        data.setRv5(toDouble(param.get("RV5")));
        data.setSv1(toDouble(param.get("SV1")));
        data.setAutoDiagnosisResult(param.get("Auto_Result"));
        data.setFhp(param.get("FilterBase"));
        data.setFlp(param.get("FilterMC"));

        // Lead names match case-sensitively; a lead missing from the file becomes an empty sample
        // array that still goes through ZipUtil.gZip.
        data.setvI(packLead(leads.get("I")));
        data.setvII(packLead(leads.get("II")));
        data.setvIII(packLead(leads.get("III")));
        data.setaVr(packLead(leads.get("aVR")));
        data.setaVl(packLead(leads.get("aVL")));
        data.setaVf(packLead(leads.get("aVF")));
        data.setV1(packLead(leads.get("V1")));
        data.setV2(packLead(leads.get("V2")));
        data.setV3(packLead(leads.get("V3")));
        data.setV4(packLead(leads.get("V4")));
        data.setV5(packLead(leads.get("V5")));
        data.setV6(packLead(leads.get("V6")));
        return data;
    }

    /** Comma-separated samples → gzip of big-endian 32-bit ints (DataUtil.toIntArray reads them back). */
    private static byte[] packLead(String text) {
        // Null or blank text gives no samples; for example, " 12,-3,40 " is trimmed and split into
        // three parts, which need a 12-byte buffer.
        String[] parts = text == null || text.trim().length() == 0 ? new String[0] : text.trim().split(",");
        // Four bytes per sample; a new ByteBuffer is big-endian, the order toIntArray reads.
        ByteBuffer buffer = ByteBuffer.allocate(parts.length * 4);
        for (String part : parts) {
            // An empty or non-numeric part, such as the middle one in "1,,2", is written as 0
            // rather than dropped, so later samples keep their positions.
            buffer.putInt(toInt(part));
        }
        return ZipUtil.gZip(buffer.array());
    }

    /**
     * Tries an integer first, then a decimal rounded half up (-2.5 gives -2); null, text that is
     * not a number and "NaN" all give 0.
     */
    private static int toInt(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            double d = toDouble(text);
            return Double.isNaN(d) ? 0 : (int) Math.round(d);
        }
    }

    /**
     * Accepts whatever Double.parseDouble does, including "NaN" and "Infinity"; only null or
     * unparsable text gives 0.
     */
    private static double toDouble(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Escapes the four characters that could end element text or a double-quoted attribute;
     * apostrophes pass through because every attribute here is written in double quotes.
     */
    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                default:
                    // characters XML 1.0 cannot hold are dropped
                    if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }
}
