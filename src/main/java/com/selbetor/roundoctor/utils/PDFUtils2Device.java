/*
 * Turns one measurement's XML fields and raw lead samples into a PDF report file. savePDF collects
 * everything into a Report: the patient and parameter maps, the check time, the chosen gain and
 * speed, and the twelve leads as centred mV. drawPage then lays out each page through the Sheet
 * interface, so the same layout code feeds either a PdfDocument canvas (CanvasSheet) or a page
 * stream of the built-in SimplePdfWriter. Every page is header, grid, traces and footer in that
 * order, with the traces clipped to the grid. The built-in writer keeps all pages in memory and
 * serialises the file only in writeTo, after every page is drawn.
 */
package com.selbetor.roundoctor.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;
import android.text.TextUtils;

import com.selbetor.model.util.ECGDataUtil;
import com.selbetor.roundoctor.view.LineIntReadView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Writes the PDF report of one measurement: A4 landscape pages with the patient block, the
 * measures and the automatic result from the XML data, and the twelve leads drawn as polylines
 * on ECG paper (1 mm / 5 mm grid) with a 1 mV calibration pulse at the start of each row.
 *
 * <p>Writer: android.graphics.pdf.PdfDocument. Where PdfDocument has no native backing (the JVM
 * host, where it reports "document is closed") the same pages are written by a small built-in
 * PDF writer (vector lines, text in the standard CJK font STSong-Light, not embedded).
 *
 * <p>File: &lt;external storage&gt;/ECGDATA/PDF/&lt;yyyyMMddHHmmss&gt;.pdf, where the time is the
 * measurement time "ecg_checktime" (milliseconds) of ECG_PATIENT_INFO, the same time that names
 * the record's ECGDATA/XML/&lt;yyyyMMddHHmmss&gt;.xml (FileUtil.saveToXMLFile);
 * {@link #getPDFPath(String)} gives the path back from that time (CommUtils.inputStreamToByte
 * uses it for sharing).
 *
 * <p>Samples: 500 per second, ADC counts at {@link LineIntReadView#INT_COUNTS_PER_MV} per mV,
 * each lead drawn around its mean. Gain in mm/mV and speed in mm/s: the int arguments are used
 * when they are standard values (gain 5, 10, 20 or 40; speed 12 (= 12.5), 25 or 50); otherwise
 * the numbers in the "Gain" / "Speed" texts of ECG_ANALYSE_PARAM; otherwise 10 mm/mV and
 * 25 mm/s. Layout: waveSingleDisplaySwitch 1 draws every lead over the full width, six leads a
 * page (two pages); any other value draws the standard 3 x 4 layout (I, II, III | aVR, aVL, aVF |
 * V1-V3 | V4-V6, each column the next quarter of the recording) and a lead II rhythm strip on one
 * page.
 */
public class PDFUtils2Device {

    /** Samples per second of the recorder. */
    public static final int SAMPLE_RATE = 500;
    /**
     * The array index is the lead's slot everywhere: orderLeads fills Report.mv in this order, and
     * the layouts pick leads by these indices (slot 1, lead II, is the rhythm strip).
     */
    public static final String[] LEAD_NAMES = {"I", "II", "III", "aVR", "aVL", "aVF",
            "V1", "V2", "V3", "V4", "V5", "V6"};

    /**
     * 72 points per inch over 25.4 mm per inch gives about 2.835 points per millimetre, so 10 mm
     * is about 28.35 points.
     */
    private static final float MM = 72f / 25.4f;          // PDF points per millimetre
    /**
     * 842 x 595 points is 297 x 210 mm, A4 turned sideways.
     */
    private static final int PAGE_WIDTH = 842;            // A4 landscape, points
    private static final int PAGE_HEIGHT = 595;
    private static final float MARGIN = 10 * MM;
    /**
     * Grid top in points from the page top; the header text ends at y 130, so it stays above the
     * grid.
     */
    private static final float GRID_TOP = 150;
    /**
     * A 10 mm margin plus 275 mm leaves 12 mm at the right of the 297 mm page.
     */
    private static final float GRID_WIDTH_MM = 275;
    /**
     * Starting at y 150 pt, 140 mm (about 396.9 pt) ends near 546.9 pt, above the footer text at
     * 573 pt.
     */
    private static final float GRID_HEIGHT_MM = 140;
    /**
     * The calibration pulse starts 1 mm in and is 4 mm wide, so it ends exactly at this 5 mm
     * offset, where the traces begin.
     */
    private static final float CAL_WIDTH_MM = 5;          // room for the calibration pulse

    private static final int TEXT_COLOR = Color.BLACK;
    private static final int NOTE_COLOR = Color.DKGRAY;
    /**
     * Pale red for the 1 mm lines and a stronger red for the 5 mm lines, under black waves.
     */
    private static final int SMALL_GRID_COLOR = Color.rgb(0xFC, 0xE0, 0xE0);
    private static final int BIG_GRID_COLOR = Color.rgb(0xF0, 0xA8, 0xA8);
    private static final int WAVE_COLOR = Color.BLACK;

    /** &lt;external storage&gt;/ECGDATA/PDF */
    public static File getPDFDir() {
        return new File(Environment.getExternalStorageDirectory(), "ECGDATA/PDF");
    }

    /**
     * Path of the report of the measurement made at that time (yyyyMMddHHmmss).
     */
    public static String getPDFPath(String yyyyMMddHHmmss) {
        // The name must be the 14-digit time formatted as in savePDF, or the path will not match
        // the written file.
        return new File(getPDFDir(), yyyyMMddHHmmss + ".pdf").getPath();
    }

    /**
     * Writes the report and returns its path, or null when it could not be written.
     *
     * @param xmlData "ECG_PATIENT_INFO" (Name, ID, Gender, AGE, ecg_checktime) and
     *                "ECG_ANALYSE_PARAM" (HeartRate, PRInterval, ..., Auto_Result, Gain, Speed, Filter*)
     * @param leads   lead name ("I" .. "V6") -> samples
     */
    public String savePDF(Context context, Map<String, Map<String, String>> xmlData,
                          Map<String, List<Integer>> leads, int waveGain, int waveSpeed,
                          int waveSingleDisplaySwitch) {
        // Missing sections become empty maps, so later lookups return null and print as "--"
        // instead of failing.
        Report report = new Report();
        report.patient = section(xmlData, "ECG_PATIENT_INFO");
        report.params = section(xmlData, "ECG_ANALYSE_PARAM");
        // An absent or non-numeric ecg_checktime falls back to the current time, which then also
        // names the file.
        report.checkTime = parseTime(report.patient.get("ecg_checktime"));
        report.gain = chooseGain(waveGain, report.params.get("Gain"));
        report.speed = chooseSpeed(waveSpeed, report.params.get("Speed"));
        // Slots of missing leads stay null; drawTrace skips them, leaving that place blank.
        report.mv = orderLeads(leads);
        // Only the value 1 selects the two-page full-width layout.
        report.fullRows = waveSingleDisplaySwitch == 1;
        // A second report with the same check second gets the same name and replaces the earlier
        // file, since FileOutputStream truncates it.
        String fileTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(report.checkTime);

        File dir = getPDFDir();
        // When the directory cannot be made, no file is created and the caller gets null.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, fileTime + ".pdf");
        try {
            try {
                // PdfDocument is tried first. Without its native part it throws
                // IllegalStateException or a LinkageError, and the same Report is drawn again
                // through SimplePdfWriter, whose FileOutputStream truncates whatever the first
                // attempt left in the file.
                writeWithPdfDocument(report, file);
            } catch (IllegalStateException | LinkageError e) {
                // PdfDocument without its native part: same pages through the built-in writer.
                writeWithSimpleWriter(report, file);
            }
            return file.getPath();
        } catch (Exception e) {
            // Any other failure ends here, including one from the built-in writer.
            e.printStackTrace();
            // Removing the partial file keeps a broken report from sitting at the path getPDFPath
            // gives.
            file.delete();
            return null;
        }
    }

    private void writeWithPdfDocument(Report report, File file) throws IOException {
        PdfDocument document = new PdfDocument();
        try {
            // Page numbers start at 1; drawPage uses them both for the page n/m header text and to
            // pick the six leads of a full-row page.
            for (int pageNo = 1; pageNo <= report.pageCount(); pageNo++) {
                PdfDocument.Page page = document.startPage(
                        new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNo).create());
                // Each page is finished before the next is started, because PdfDocument allows
                // only one open page at a time.
                drawPage(new CanvasSheet(page.getCanvas()), report, pageNo);
                document.finishPage(page);
            }
            OutputStream out = new FileOutputStream(file);
            try {
                // The document is written only after every page is finished.
                document.writeTo(out);
                out.flush();
            } finally {
                out.close();
            }
        } finally {
            // close runs even when drawing or writing throws, so the document's resources are
            // released either way.
            document.close();
        }
    }

    private void writeWithSimpleWriter(Report report, File file) throws IOException {
        // All pages are drawn into memory first; nothing reaches the file until writeTo.
        SimplePdfWriter writer = new SimplePdfWriter(PAGE_WIDTH, PAGE_HEIGHT);
        for (int pageNo = 1; pageNo <= report.pageCount(); pageNo++) {
            drawPage(writer.newPage(), report, pageNo);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            writer.writeTo(out);
            out.flush();
        } finally {
            out.close();
        }
    }

    /** What one report shows. */
    private static class Report {
        Map<String, String> patient;
        Map<String, String> params;
        Date checkTime;
        float gain;
        float speed;
        /**
         * Twelve slots in LEAD_NAMES order, with values in mV around zero; any slot may be null.
         */
        float[][] mv;
        boolean fullRows;

        /**
         * Two pages of six full-width rows, or one page with the 3 x 4 layout.
         */
        int pageCount() {
            return fullRows ? 2 : 1;
        }
    }

    // ---------------------------------------------------------------- page layout

    private void drawPage(Sheet sheet, Report report, int pageNo) {
        // The grid is drawn before the traces so they lie over it; the header and footer lie
        // outside the grid area.
        drawHeader(sheet, report, pageNo);
        drawGrid(sheet);
        if (report.fullRows) {
            drawFullRows(sheet, report, (pageNo - 1) * 6);
        } else {
            drawStandardLayout(sheet, report);
        }
        drawFooter(sheet, report);
    }

    private void drawHeader(Sheet sheet, Report report, int pageNo) {
        Map<String, String> patient = report.patient;
        Map<String, String> params = report.params;
        float left = MARGIN;
        float right = PAGE_WIDTH - MARGIN;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(report.checkTime);

        sheet.text("十二导联心电图报告", left, 40, 16, true, TEXT_COLOR);
        String timeText = "检查时间：" + time
                + (report.pageCount() > 1 ? "    第" + pageNo + "/" + report.pageCount() + "页" : "");
        // Right-aligned: the text's width is subtracted from the right margin, so its end sits at
        // the margin. A single-page report gets no page number.
        sheet.text(timeText, right - sheet.textWidth(timeText, 10), 40, 10, false, TEXT_COLOR);

        // The unit is added only to a real value, so a missing age reads "--" and not "--岁".
        String age = value(patient.get("AGE"));
        if (!"--".equals(age)) {
            age = age + "岁";
        }
        // Gender comes from the ID number when that decides it, and otherwise from the stored
        // Gender value.
        sheet.text("姓名：" + value(patient.get("Name"))
                + "      性别：" + genderText(patient.get("ID"), patient.get("Gender"))
                + "      年龄：" + age
                + "      身份证号：" + value(patient.get("ID")), left, 62, 10, false, TEXT_COLOR);

        sheet.text("心率：" + value(params.get("HeartRate")) + " bpm"
                + "      PR间期：" + value(params.get("PRInterval")) + " ms"
                + "      QRS时限：" + value(params.get("QRSDuration")) + " ms"
                + "      QT/QTc：" + value(params.get("QTD")) + "/" + value(params.get("QTC")) + " ms"
                + "      RR间期：" + value(params.get("RRInterval")) + " ms", left, 80, 10, false, TEXT_COLOR);

        sheet.text("P/QRS/T电轴：" + value(params.get("PAxis")) + "/" + value(params.get("QRSAxis"))
                + "/" + value(params.get("TAxis")) + " °"
                + "      RV5/SV1：" + value(params.get("RV5")) + "/" + value(params.get("SV1")) + " mV"
                + "      RV5+SV1：" + value(params.get("RV5SV1")) + " mV", left, 98, 10, false, TEXT_COLOR);

        // The conclusion is wrapped to the width between the margins. Only the first two lines are
        // drawn, at y 116 and 130, so a longer result is cut off before it reaches the grid at y
        // 150.
        List<String> lines = wrap(sheet, "分析结论：" + resultText(params.get("Auto_Result")), right - left, 10);
        float y = 116;
        for (int i = 0; i < lines.size() && i < 2; i++) {
            sheet.text(lines.get(i), left, y, 10, false, TEXT_COLOR);
            y += 14;
        }
    }

    private void drawFooter(Sheet sheet, Report report) {
        Map<String, String> params = report.params;
        // Empty filter values are skipped; when all three are empty, the filter part is left out
        // of the footer.
        String filters = join(params.get("FilterBase"), params.get("FilterMC"), params.get("FilterAC"));
        String text = "增益：" + format(report.gain) + " mm/mV    走纸速度：" + format(report.speed) + " mm/s"
                + (filters.length() > 0 ? "    滤波：" + filters : "")
                + (TextUtils.isEmpty(params.get("AnalysesVersion")) ? "" : "    分析版本：" + params.get("AnalysesVersion"))
                + "    本报告为自动分析结果，仅供参考，请以医生诊断为准";
        // At 573 pt, below the grid's bottom edge near 547 pt.
        sheet.text(text, MARGIN, PAGE_HEIGHT - 22, 8, false, NOTE_COLOR);
    }

    private void drawGrid(Sheet sheet) {
        float left = MARGIN;
        float top = GRID_TOP;
        float right = left + GRID_WIDTH_MM * MM;
        float bottom = top + GRID_HEIGHT_MM * MM;
        for (int pass = 0; pass < 2; pass++) {
            // Thin lines first, so the 5 mm lines lie on top.
            boolean big = pass == 1;
            for (int i = 0; i <= GRID_WIDTH_MM; i++) {
                // The test matches each line to its pass: with big false it keeps positions not
                // divisible by 5, with big true the multiples of 5. So each line is drawn once,
                // and 0 to 275 gives 56 thick vertical lines.
                if ((i % 5 == 0) == big) {
                    float x = left + i * MM;
                    sheet.line(x, top, x, bottom, big ? 0.5f : 0.2f, big ? BIG_GRID_COLOR : SMALL_GRID_COLOR);
                }
            }
            // 0 to 140 gives 29 thick horizontal lines; the first and last form the grid's top and
            // bottom edges.
            for (int i = 0; i <= GRID_HEIGHT_MM; i++) {
                if ((i % 5 == 0) == big) {
                    float y = top + i * MM;
                    sheet.line(left, y, right, y, big ? 0.5f : 0.2f, big ? BIG_GRID_COLOR : SMALL_GRID_COLOR);
                }
            }
        }
    }

    /**
     * 3 rows x 4 columns, each column the next quarter of the recording, and a lead II rhythm
     * strip over the full width.
     */
    private void drawStandardLayout(Sheet sheet, Report report) {
        // Four rows of 35 mm (about 99.2 pt): three lead rows and the rhythm strip.
        float rowHeight = GRID_HEIGHT_MM / 4f * MM;
        float traceLeft = MARGIN + CAL_WIDTH_MM * MM;
        float traceWidth = (GRID_WIDTH_MM - CAL_WIDTH_MM) * MM;
        // 270 mm of trace width gives columns of 67.5 mm each.
        float columnWidth = traceWidth / 4f;
        int total = maxLength(report.mv);
        // Samples that fit one column at the chosen speed: at 25 mm/s, 67.5 mm is 2.7 s, about
        // 1350 samples.
        int fitSamples = (int) (columnWidth / (report.speed * MM) * SAMPLE_RATE);
        // Capped at a quarter of the longest lead, so the four columns show consecutive parts that
        // do not overlap. A 10 s recording of 5000 samples gives 1250 samples (2.5 s) per column,
        // which at 25 mm/s fills 62.5 of the 67.5 mm.
        int columnSamples = Math.min(fitSamples, total / 4);
        // Each row lists the leads of its four columns: row 0 is I, aVR, V1, V4; row 1 is II, aVL,
        // V2, V5; row 2 is III, aVF, V3, V6.
        int[][] layout = {{0, 3, 6, 9}, {1, 4, 7, 10}, {2, 5, 8, 11}};

        // Large deflections are cut at the grid edge instead of running into the header or footer;
        // the unclip at the end must pair with this call.
        sheet.clip(MARGIN, GRID_TOP, MARGIN + GRID_WIDTH_MM * MM, GRID_TOP + GRID_HEIGHT_MM * MM);
        for (int row = 0; row < 3; row++) {
            // The baseline sits 60% down the row, which leaves more room above it than below.
            float baseline = GRID_TOP + rowHeight * row + rowHeight * 0.6f;
            drawCalibration(sheet, MARGIN + MM, baseline, report.gain);
            for (int col = 0; col < 4; col++) {
                int lead = layout[row][col];
                float x = traceLeft + col * columnWidth;
                // A 6 mm tick marks where one column's time segment ends and the next begins; the
                // first column needs none.
                if (col > 0) {
                    sheet.line(x, baseline - 3 * MM, x, baseline + 3 * MM, 0.6f, WAVE_COLOR);
                }
                // The lead name sits 45% of a row above the baseline, near the row's top.
                sheet.text(LEAD_NAMES[lead], x + 1.5f * MM, baseline - rowHeight * 0.45f, 9, false, TEXT_COLOR);
                // Column col starts at sample col * columnSamples, so reading across a row follows
                // time.
                drawTrace(sheet, report.mv[lead], col * columnSamples, columnSamples, x, baseline, report);
            }
        }
        float baseline = GRID_TOP + rowHeight * 3 + rowHeight * 0.6f;
        drawCalibration(sheet, MARGIN + MM, baseline, report.gain);
        sheet.text(LEAD_NAMES[1], traceLeft + 1.5f * MM, baseline - rowHeight * 0.45f, 9, false, TEXT_COLOR);
        // At 25 mm/s the 270 mm strip holds 10.8 s (about 5400 samples); a 5000-sample recording
        // is drawn whole and ends about 20 mm short of the edge.
        int stripSamples = Math.min(total, (int) (traceWidth / (report.speed * MM) * SAMPLE_RATE));
        drawTrace(sheet, report.mv[1], 0, stripSamples, traceLeft, baseline, report);
        sheet.unclip();
    }

    /**
     * Six leads from firstLead on, one per row, each over the full width.
     */
    private void drawFullRows(Sheet sheet, Report report, int firstLead) {
        // Six rows of about 23.3 mm each.
        float rowHeight = GRID_HEIGHT_MM / 6f * MM;
        float traceLeft = MARGIN + CAL_WIDTH_MM * MM;
        float traceWidth = (GRID_WIDTH_MM - CAL_WIDTH_MM) * MM;
        int total = maxLength(report.mv);
        // Every row uses the same sample count, so all six traces cover the same time span from
        // the start.
        int samples = Math.min(total, (int) (traceWidth / (report.speed * MM) * SAMPLE_RATE));

        sheet.clip(MARGIN, GRID_TOP, MARGIN + GRID_WIDTH_MM * MM, GRID_TOP + GRID_HEIGHT_MM * MM);
        for (int row = 0; row < 6; row++) {
            // firstLead is 0 or 6, so lead stays within 0 to 11.
            int lead = firstLead + row;
            float baseline = GRID_TOP + rowHeight * row + rowHeight * 0.6f;
            drawCalibration(sheet, MARGIN + MM, baseline, report.gain);
            // 52% of a row above the baseline puts the label 8% of a row below the row's top.
            sheet.text(LEAD_NAMES[lead], traceLeft + 1.5f * MM, baseline - rowHeight * 0.52f, 9, false, TEXT_COLOR);
            drawTrace(sheet, report.mv[lead], 0, samples, traceLeft, baseline, report);
        }
        sheet.unclip();
    }

    /** A 1 mV step, 2 mm wide, at the row's start. */
    private void drawCalibration(Sheet sheet, float x, float baseline, float gain) {
        // The pulse is gain mm high for 1 mV: 10 mm (about 28.3 pt) at 10 mm/mV.
        float top = baseline - gain * MM;
        // Six points: 1 mm flat, up, 2 mm across the top, down, 1 mm flat, 4 mm in all.
        float[] points = {x, baseline, x + MM, baseline, x + MM, top, x + 3 * MM, top,
                x + 3 * MM, baseline, x + 4 * MM, baseline};
        sheet.polyline(points, 6, 0.6f, WAVE_COLOR);
    }

    private void drawTrace(Sheet sheet, float[] lead, int from, int count, float x0, float baseline,
                           Report report) {
        // A missing lead, fewer than two samples, or a start past the lead's end draws nothing.
        if (lead == null || count < 2 || from >= lead.length) {
            return;
        }
        // Clamped for leads shorter than the longest one, on which the count was based.
        int end = Math.min(lead.length, from + count);
        // At 25 mm/s each sample moves 0.05 mm (about 0.14 pt) to the right.
        float xPerSample = report.speed * MM / SAMPLE_RATE;
        float yPerMv = report.gain * MM;
        int n = end - from;
        float[] points = new float[n * 2];
        for (int i = 0; i < n; i++) {
            points[i * 2] = x0 + i * xPerSample;
            // Subtracted because page y grows downwards, so positive mV goes up; at 10 mm/mV, 0.5
            // mV lies 5 mm above the baseline.
            points[i * 2 + 1] = baseline - lead[from + i] * yPerMv;
        }
        sheet.polyline(points, n, 0.6f, WAVE_COLOR);
    }

    // ---------------------------------------------------------------- text helpers

    /**
     * The readable result: class and findings decoded from the stored result, or the stored text
     * itself when it cannot be decoded.
     */
    private static String resultText(String autoResult) {
        if (TextUtils.isEmpty(autoResult)) {
            return "--";
        }
        try {
            // The two decoded parts are joined with a space; if both come back empty or decoding
            // throws, the stored string is shown instead.
            String text = join(ECGDataUtil.getClassByJson(autoResult), ECGDataUtil.getResuByJson(autoResult));
            if (text.length() > 0) {
                return text;
            }
        } catch (Exception e) {
            // Not in the encoded form: shown as it is.
        }
        return autoResult;
    }

    private static List<String> wrap(Sheet sheet, String text, float width, float size) {
        List<String> lines = new ArrayList<String>();
        int start = 0;
        // Greedy split by characters: each line takes at least one character, then grows while the
        // next longer piece still fits.
        while (start < text.length()) {
            int end = start + 1;
            // With PdfPage's estimate at size 10, each Chinese character counts 10 pt and each
            // Latin one 5 pt, so a 40 pt width holds four Chinese characters.
            while (end < text.length() && sheet.textWidth(text.substring(start, end + 1), size) <= width) {
                end++;
            }
            // A single character wider than the width still forms its own line, so the loop always
            // advances.
            lines.add(text.substring(start, end));
            start = end;
        }
        return lines;
    }

    /**
     * 男 / 女 from the ID card number (17th digit of 18, 15th of 15: odd = male), else the stored
     * gender value.
     */
    private static String genderText(String idCard, String gender) {
        if (idCard != null) {
            String id = idCard.trim();
            // 0 is not a digit, so an ID of any other length falls through to the stored gender.
            char c = 0;
            if (id.length() == 18) {
                // Index 16 is the 17th character.
                c = id.charAt(16);
            } else if (id.length() == 15) {
                c = id.charAt(14);
            }
            if (c >= '0' && c <= '9') {
                // For example, a 17th character '3' is odd and gives 男, while '4' gives 女.
                return (c - '0') % 2 == 1 ? "男" : "女";
            }
        }
        return value(gender);
    }

    // ---------------------------------------------------------------- data

    /**
     * The leads in LEAD_NAMES order, in mV around their mean. Lead names are matched loosely
     * ("I", "vI", "lead_I", "aVR", "avr", "V1", ...); leads whose names are not recognised fill
     * the remaining slots in map order.
     */
    static float[][] orderLeads(Map<String, List<Integer>> leads) {
        // Twelve slots, all null until filled; a null map leaves them all empty.
        float[][] result = new float[LEAD_NAMES.length][];
        if (leads == null) {
            return result;
        }
        List<List<Integer>> unknown = new ArrayList<List<Integer>>();
        for (Map.Entry<String, List<Integer>> entry : leads.entrySet()) {
            int index = leadIndex(entry.getKey());
            // The first entry that maps to a slot takes it. A second alias of the same lead, such
            // as "II" and "lead_II", is treated like an unknown name.
            if (index >= 0 && result[index] == null) {
                result[index] = toMv(entry.getValue());
            } else {
                unknown.add(entry.getValue());
            }
        }
        int next = 0;
        // Unknown leads fill the empty slots in order: with keys "lead_I", "II" and "X", the
        // samples of "X" go to slot 2 (III).
        for (int i = 0; i < result.length && next < unknown.size(); i++) {
            if (result[i] == null) {
                result[i] = toMv(unknown.get(next++));
            }
        }
        return result;
    }

    /**
     * Normalised name (lower case, letters and digits only) mapped to its slot index in
     * LEAD_NAMES.
     */
    private static final Map<String, Integer> LEAD_ALIASES = new HashMap<String, Integer>();

    static {
        // The row index is the slot: row 0 lists the names for I, row 3 those for aVR, and so on.
        String[][] aliases = {
                {"i", "vi", "leadi"}, {"ii", "vii", "leadii"}, {"iii", "viii", "leadiii"},
                {"avr", "leadavr"}, {"avl", "leadavl"}, {"avf", "leadavf"},
                {"v1", "leadv1"}, {"v2", "leadv2"}, {"v3", "leadv3"},
                {"v4", "leadv4"}, {"v5", "leadv5"}, {"v6", "leadv6"}};
        for (int i = 0; i < aliases.length; i++) {
            for (String alias : aliases[i]) {
                LEAD_ALIASES.put(alias, i);
            }
        }
    }

    private static int leadIndex(String name) {
        if (name == null) {
            return -1;
        }
        // Normalising first turns "Lead_aVR" and "lead-avr" into "leadavr" and "AVR" into "avr",
        // which all find slot 3.
        String key = name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        Integer index = LEAD_ALIASES.get(key);
        return index == null ? -1 : index;
    }

    private static float[] toMv(List<Integer> samples) {
        // An empty lead becomes null so drawTrace skips it.
        if (samples == null || samples.isEmpty()) {
            return null;
        }
        float[] mv = new float[samples.size()];
        double sum = 0;
        for (int i = 0; i < mv.length; i++) {
            Integer v = samples.get(i);
            // Null samples count as 0.
            mv[i] = (v == null ? 0 : v) / LineIntReadView.INT_COUNTS_PER_MV;
            // The sum is kept in double, so thousands of small float values add up without losing
            // precision.
            sum += mv[i];
        }
        // Subtracting the mean centres the trace on its baseline: values of 1.0, 1.2 and 0.8 mV
        // have mean 1.0 and become 0, 0.2 and -0.2.
        float mean = (float) (sum / mv.length);
        for (int i = 0; i < mv.length; i++) {
            mv[i] -= mean;
        }
        return mv;
    }

    /**
     * Length of the longest non-null lead, or 0 when all are null; the layouts base their sample
     * counts on it.
     */
    private static int maxLength(float[][] mv) {
        int max = 0;
        for (float[] lead : mv) {
            if (lead != null && lead.length > max) {
                max = lead.length;
            }
        }
        return max;
    }

    static float chooseGain(int waveGain, String gainText) {
        // Standard gains are used as given.
        if (waveGain == 5 || waveGain == 10 || waveGain == 20 || waveGain == 40) {
            return waveGain;
        }
        // Otherwise the text decides when it holds a number from 1 to 40: "20mm/mV" gives 20,
        // while "80" or no number gives 10.
        float parsed = leadingNumber(gainText);
        return parsed >= 1 && parsed <= 40 ? parsed : 10;
    }

    static float chooseSpeed(int waveSpeed, String speedText) {
        if (waveSpeed == 12 || waveSpeed == 25 || waveSpeed == 50) {
            // 12 stands for 12.5 mm/s, a value the int argument cannot carry.
            return waveSpeed == 12 ? 12.5f : waveSpeed;
        }
        float parsed = leadingNumber(speedText);
        // Text values from 5 to 100 are accepted: "12.5mm/s" gives 12.5, and no number gives 25.
        return parsed >= 5 && parsed <= 100 ? parsed : 25;
    }

    /** The first number in the text ("10mm/mV" -> 10, "12.5 mm/s" -> 12.5), or -1. */
    private static float leadingNumber(String text) {
        if (text == null) {
            return -1;
        }
        // Digits with an optional fraction; a sign is not matched, so "-5" reads as 5.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d+(\\.\\d+)?").matcher(text);
        if (!m.find()) {
            return -1;
        }
        try {
            return Float.parseFloat(m.group());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Date parseTime(String millis) {
        if (!TextUtils.isEmpty(millis)) {
            try {
                // Trimmed first, because Long.parseLong rejects surrounding whitespace.
                return new Date(Long.parseLong(millis.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        // Empty or non-numeric values use the current time.
        return new Date();
    }

    private static Map<String, String> section(Map<String, Map<String, String>> xmlData, String name) {
        Map<String, String> map = xmlData == null ? null : xmlData.get(name);
        // An empty map in place of a missing section lets callers look up keys without null
        // checks.
        return map == null ? new HashMap<String, String>() : map;
    }

    private static String value(String s) {
        // Null or empty fields print as "--".
        return TextUtils.isEmpty(s) ? "--" : s;
    }

    private static String format(float f) {
        // Whole numbers print without ".0": 10f gives "10" and 12.5f gives "12.5".
        return f == (int) f ? String.valueOf((int) f) : String.valueOf(f);
    }

    private static String join(String... parts) {
        // Skips null and empty parts and puts one space between the rest; when every part is
        // skipped, the result has length 0.
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- drawing targets

    /**
     * What the layout draws with; y grows downwards, units are PDF points. Text y is the
     * baseline.
     */
    interface Sheet {
        /**
         * Width of the text at the given font size, in points; the header uses it to right-align
         * and to wrap.
         */
        float textWidth(String text, float size);

        void text(String text, float x, float y, float size, boolean bold, int color);

        void line(float x1, float y1, float x2, float y2, float width, int color);

        /** count points as x,y pairs in points[0 .. 2 * count). */
        void polyline(float[] points, int count, float width, int color);

        /**
         * Restricts later drawing to the rectangle until the matching unclip, so the two calls
         * must be paired.
         */
        void clip(float left, float top, float right, float bottom);

        void unclip();
    }

    /** A PdfDocument page. */
    private static class CanvasSheet implements Sheet {
        private final Canvas canvas;
        /**
         * The paints are reused, so each call sets its own size, typeface or colour before
         * drawing.
         */
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CanvasSheet(Canvas canvas) {
            this.canvas = canvas;
            // Stroke style makes paths draw as lines, not filled shapes; round joins soften the
            // corners of the ECG polylines.
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public float textWidth(String text, float size) {
            // The size is set first, so the measurement matches what text draws at that size.
            textPaint.setTextSize(size);
            return textPaint.measureText(text);
        }

        @Override
        public void text(String text, float x, float y, float size, boolean bold, int color) {
            textPaint.setTextSize(size);
            textPaint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            textPaint.setColor(color);
            canvas.drawText(text, x, y, textPaint);
        }

        @Override
        public void line(float x1, float y1, float x2, float y2, float width, int color) {
            linePaint.setStrokeWidth(width);
            linePaint.setColor(color);
            canvas.drawLine(x1, y1, x2, y2, linePaint);
        }

        @Override
        public void polyline(float[] points, int count, float width, int color) {
            if (count < 2) {
                return;
            }
            linePaint.setStrokeWidth(width);
            linePaint.setColor(color);
            // One path for the whole trace, joined at every sample, instead of thousands of
            // separate line calls.
            Path path = new Path();
            path.moveTo(points[0], points[1]);
            for (int i = 1; i < count; i++) {
                path.lineTo(points[i * 2], points[i * 2 + 1]);
            }
            canvas.drawPath(path, linePaint);
        }

        @Override
        public void clip(float left, float top, float right, float bottom) {
            // save comes before clipRect so that the restore in unclip brings back the unclipped
            // canvas.
            canvas.save();
            canvas.clipRect(left, top, right, bottom);
        }

        @Override
        public void unclip() {
            canvas.restore();
        }
    }

    /**
     * Minimal PDF 1.4 writer: pages of vector lines and text. Text uses the Type0 font
     * STSong-Light with the UniGB-UCS2-H encoding (one of the standard CJK fonts PDF readers
     * supply, not embedded), so Chinese and Latin text share one font; bold is drawn as filled
     * and stroked glyphs. Page content streams are Flate-compressed.
     */
    static class SimplePdfWriter {
        /**
         * Object text and content streams contain only ASCII, because text strings are
         * hex-encoded.
         */
        private static final Charset ASCII = Charset.forName("US-ASCII");

        private final int width;
        private final int height;
        /**
         * Pages in drawing order; writeTo numbers them in this order.
         */
        private final List<PdfPage> pages = new ArrayList<PdfPage>();

        SimplePdfWriter(int width, int height) {
            this.width = width;
            this.height = height;
        }

        Sheet newPage() {
            PdfPage page = new PdfPage();
            pages.add(page);
            return page;
        }

        void writeTo(OutputStream out) throws IOException {
            // Objects: 1 catalog, 2 page tree, 3 font, 4 CID font, 5 font descriptor, then a
            // page and its content stream for each page.
            int objectCount = 5 + pages.size() * 2;
            // Indexed by object number; slot 0 belongs to the free entry at the head of the
            // cross-reference table. Two pages give 9 objects and 10 slots.
            long[] offsets = new long[objectCount + 1];
            CountingStream os = new CountingStream(out);
            // The second line is a comment holding bytes above 127, written through ISO-8859-1 so
            // that each character is one byte; it marks the file as binary.
            os.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(Charset.forName("ISO-8859-1")));

            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < pages.size(); i++) {
                // Page i is object 6 + 2i and its content stream is 7 + 2i, so two pages are
                // objects 6 and 8.
                kids.append(6 + i * 2).append(" 0 R ");
            }
            // Each object's byte offset is taken just before it is written, because the
            // cross-reference table needs these exact positions.
            offsets[1] = os.count;
            os.write(ascii("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"));
            offsets[2] = os.count;
            os.write(ascii("2 0 obj\n<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count "
                    + pages.size() + " >>\nendobj\n"));
            offsets[3] = os.count;
            // Every page refers to this font as /F1; UniGB-UCS2-H takes two-byte Unicode codes,
            // which is how PdfPage.text writes each character.
            os.write(ascii("3 0 obj\n<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light"
                    + " /Encoding /UniGB-UCS2-H /DescendantFonts [4 0 R] >>\nendobj\n"));
            offsets[4] = os.count;
            // Descendant CID font from the Adobe GB1 collection; /DW 1000 sets the default glyph
            // width, since no /W array is written.
            os.write(ascii("4 0 obj\n<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light"
                    + " /CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 4 >>"
                    + " /FontDescriptor 5 0 R /DW 1000 >>\nendobj\n"));
            offsets[5] = os.count;
            // Metrics describing the font, which is not embedded, for the reader.
            os.write(ascii("5 0 obj\n<< /Type /FontDescriptor /FontName /STSong-Light /Flags 6"
                    + " /FontBBox [-25 -254 1000 880] /ItalicAngle 0 /Ascent 880 /Descent -120"
                    + " /CapHeight 880 /StemV 93 >>\nendobj\n"));

            for (int i = 0; i < pages.size(); i++) {
                int pageObj = 6 + i * 2;
                int contentObj = pageObj + 1;
                offsets[pageObj] = os.count;
                os.write(ascii(pageObj + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " "
                        + height + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + contentObj
                        + " 0 R >>\nendobj\n"));
                // The content is compressed before its dictionary is written, because /Length must
                // give the compressed size.
                byte[] data = deflate(pages.get(i).content.toString().getBytes(ASCII));
                offsets[contentObj] = os.count;
                os.write(ascii(contentObj + " 0 obj\n<< /Length " + data.length + " /Filter /FlateDecode >>\nstream\n"));
                os.write(data);
                os.write(ascii("\nendstream\nendobj\n"));
            }

            // startxref must point at the first byte of the xref keyword.
            long xref = os.count;
            StringBuilder sb = new StringBuilder();
            sb.append("xref\n0 ").append(objectCount + 1).append('\n');
            // Entry for object 0, the head of the free list; each entry is exactly 20 bytes, as
            // the format requires.
            sb.append("0000000000 65535 f \n");
            for (int i = 1; i <= objectCount; i++) {
                String off = String.valueOf(offsets[i]);
                // Offsets are zero-padded to ten digits: 15 becomes 0000000015.
                for (int pad = off.length(); pad < 10; pad++) {
                    sb.append('0');
                }
                sb.append(off).append(" 00000 n \n");
            }
            // /Size counts object 0 too, so it is objectCount + 1.
            sb.append("trailer\n<< /Size ").append(objectCount + 1).append(" /Root 1 0 R >>\nstartxref\n")
                    .append(xref).append("\n%%EOF\n");
            os.write(ascii(sb.toString()));
        }

        private static byte[] ascii(String s) {
            return s.getBytes(ASCII);
        }

        private static byte[] deflate(byte[] data) {
            Deflater deflater = new Deflater();
            deflater.setInput(data);
            deflater.finish();
            // Only an initial capacity; the stream grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 4 + 64);
            byte[] buf = new byte[8192];
            // Deflation runs until the compressor reports it has emitted everything, since one
            // buffer may not hold all the output.
            while (!deflater.finished()) {
                int n = deflater.deflate(buf);
                out.write(buf, 0, n);
            }
            // end frees the compressor's native memory at once instead of leaving it to the
            // garbage collector.
            deflater.end();
            return out.toByteArray();
        }

        private static class CountingStream {
            private final OutputStream out;
            /**
             * Bytes written so far, which is also the offset of the next object.
             */
            long count;

            CountingStream(OutputStream out) {
                this.out = out;
            }

            void write(byte[] b) throws IOException {
                out.write(b);
                count += b.length;
            }
        }

        /** One page's content stream; page y is flipped, PDF's origin is the bottom left. */
        private class PdfPage implements Sheet {
            final StringBuilder content = new StringBuilder();

            @Override
            public float textWidth(String text, float size) {
                // An estimate, not real glyph metrics: "心率：72" at size 10 is 3 x 10 + 2 x 5 = 40
                // pt.
                float w = 0;
                for (int i = 0; i < text.length(); i++) {
                    // Latin glyphs of the font are half width, Chinese ones full width.
                    w += text.charAt(i) < 0x2000 ? size * 0.5f : size;
                }
                return w;
            }

            @Override
            public void text(String text, float x, float y, float size, boolean bold, int color) {
                content.append("BT ");
                // The fill colour colours the glyphs.
                color(color, true);
                if (bold) {
                    color(color, false);
                    // The stroke colour was set just before. Render mode 2 fills and strokes each
                    // glyph, and the 0.3 pt outline thickens it so it looks bold.
                    content.append("2 Tr 0.3 w ");
                } else {
                    // Mode 0 is set every time because the rendering mode persists in the graphics
                    // state and would otherwise keep an earlier bold setting.
                    content.append("0 Tr ");
                }
                content.append("/F1 ");
                num(size);
                content.append("Tf ");
                num(x);
                // y is flipped: a baseline 40 pt from the top lies 595 - 40 = 555 pt from the
                // bottom.
                num(height - y);
                content.append("Td <");
                // Each UTF-16 unit becomes four hex digits: 'A' gives 0041 and '心' gives 5fc3.
                for (int i = 0; i < text.length(); i++) {
                    String hex = Integer.toHexString(text.charAt(i));
                    for (int pad = hex.length(); pad < 4; pad++) {
                        content.append('0');
                    }
                    content.append(hex);
                }
                content.append("> Tj ET\n");
            }

            @Override
            public void line(float x1, float y1, float x2, float y2, float width, int color) {
                // Stroke colour (RG), then width, move-to, line-to and stroke.
                color(color, false);
                num(width);
                content.append("w ");
                num(x1);
                num(height - y1);
                content.append("m ");
                num(x2);
                num(height - y2);
                content.append("l S\n");
            }

            @Override
            public void polyline(float[] points, int count, float width, int color) {
                if (count < 2) {
                    return;
                }
                color(color, false);
                num(width);
                // 1 j sets round joins, matching the canvas path.
                content.append("w 1 j ");
                num(points[0]);
                num(height - points[1]);
                content.append("m\n");
                for (int i = 1; i < count; i++) {
                    num(points[i * 2]);
                    num(height - points[i * 2 + 1]);
                    content.append("l\n");
                }
                content.append("S\n");
            }

            @Override
            public void clip(float left, float top, float right, float bottom) {
                // q saves the graphics state, and re W n sets the rectangle as the clip path
                // without painting it. The rectangle starts at its bottom-left corner: for the
                // grid that is at y 595 - 546.9, about 48.1.
                content.append("q ");
                num(left);
                num(height - bottom);
                num(right - left);
                num(bottom - top);
                content.append("re W n\n");
            }

            @Override
            public void unclip() {
                // Q restores the state saved by q, which removes the clip and any colour or width
                // set since.
                content.append("Q\n");
            }

            private void color(int color, boolean fill) {
                // Alpha is ignored; components run from 0 to 1, so 0xF0 gives 0.94.
                num(Color.red(color) / 255f);
                num(Color.green(color) / 255f);
                num(Color.blue(color) / 255f);
                content.append(fill ? "rg " : "RG ");
            }

            /** Appends the number with at most two decimals and a trailing space. */
            private void num(float v) {
                // Rounds to hundredths: 2.5 gives "2.5", 0.05 gives "0.05", -3.14159 gives "-3.14"
                // and 7 gives "7". String.valueOf can produce an exponent such as 1.0E-4, which
                // PDF number syntax lacks.
                long hundredths = Math.round(v * 100.0);
                // The sign is written separately so both parts print from a positive value;
                // otherwise -0.5 (-50 hundredths) would print its whole part, -50 / 100 = 0,
                // without the minus.
                if (hundredths < 0) {
                    content.append('-');
                    hundredths = -hundredths;
                }
                content.append(hundredths / 100);
                long frac = hundredths % 100;
                if (frac != 0) {
                    content.append('.');
                    // One-digit hundredths need a leading zero: 5 prints as .05.
                    if (frac < 10) {
                        content.append('0');
                        content.append(frac);
                    } else if (frac % 10 == 0) {
                        content.append(frac / 10);
                    } else {
                        content.append(frac);
                    }
                }
                content.append(' ');
            }
        }
    }
}
