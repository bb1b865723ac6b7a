/*
 * Part of the stand-in server (see StandInServer): what the video-doctor service's ECG page and the
 * third-party analysis (Nalon) compute from an ECG — R peaks and heart rate of lead II, a diagnosis
 * code list, the HTML page of a record and the PDF report.
 */
package com.selbetor.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

final class EcgDocs {

    private EcgDocs() {
    }

    /** Result of the lead II analysis. level follows Nalon's diagnoseResultLevel (0 none, 2 normal, 3 abnormal). */
    static final class Analysis {
        int heartRate;
        int beats;
        int level;
        final List<Integer> codes = new ArrayList<Integer>();
    }

    /**
     * R peaks of one lead: baseline removed with a 0.6 s moving mean, peaks where the slope energy
     * passes 30 % of its 99th percentile, 250 ms refractory time. A swing below 0.1 mV counts as
     * electrodes off (code 104), too few beats as "cannot analyse" (105).
     */
    static Analysis analyse(int[] x, int fs, double uvPerUnit) {
        Analysis a = new Analysis();
        int n = x == null ? 0 : x.length;
        if (n < fs * 2) {
            a.codes.add(105);
            return a;
        }
        double[] y = new double[n];
        long[] prefix = new long[n + 1];
        for (int i = 0; i < n; i++) {
            prefix[i + 1] = prefix[i] + x[i];
        }
        int half = (int) (0.3 * fs);
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            int lo = Math.max(0, i - half), hi = Math.min(n, i + half + 1);
            y[i] = x[i] - (prefix[hi] - prefix[lo]) / (double) (hi - lo);
            min = Math.min(min, y[i]);
            max = Math.max(max, y[i]);
        }
        if ((max - min) * uvPerUnit < 100) {
            a.codes.add(104);
            return a;
        }
        double[] e = new double[n];
        double[] sorted = new double[n - 2];
        for (int i = 1; i < n - 1; i++) {
            double d = y[i + 1] - y[i - 1];
            e[i] = d * d;
            sorted[i - 1] = e[i];
        }
        java.util.Arrays.sort(sorted);
        double threshold = 0.3 * sorted[(int) (sorted.length * 0.99)];
        List<Integer> peaks = new ArrayList<Integer>();
        int refractory = fs / 4, i = 1;
        while (i < n - 1) {
            if (e[i] > threshold && threshold > 0) {
                int best = i;
                for (int j = i; j < Math.min(n, i + fs / 10); j++) {
                    if (Math.abs(y[j]) > Math.abs(y[best])) {
                        best = j;
                    }
                }
                peaks.add(best);
                i = best + refractory;
            } else {
                i++;
            }
        }
        a.beats = peaks.size();
        if (peaks.size() < 3) {
            a.codes.add(105);
            return a;
        }
        double[] rr = new double[peaks.size() - 1];
        double sum = 0;
        for (int k = 1; k < peaks.size(); k++) {
            rr[k - 1] = (peaks.get(k) - peaks.get(k - 1)) / (double) fs;
            sum += rr[k - 1];
        }
        double mean = sum / rr.length, var = 0;
        for (double r : rr) {
            var += (r - mean) * (r - mean);
        }
        a.heartRate = (int) Math.round(60 / mean);
        a.codes.add(a.heartRate < 40 ? 1930 : a.heartRate < 60 ? 1130 : a.heartRate > 100 ? 1120 : 1100);
        if (Math.sqrt(var / rr.length) / mean > 0.12) {
            a.codes.add(1102);
        }
        a.level = a.codes.size() == 1 && a.codes.get(0) == 1100 ? 2 : 3;
        return a;
    }

    static String codeName(int code) {
        switch (code) {
            case 1100: return "窦性心律";
            case 1120: return "窦性心动过速";
            case 1130: return "窦性心动过缓";
            case 1102: return "窦性心律不齐";
            case 1930: return "心率严重过缓";
            case 104: return "可能电极脱落，建议重新采集";
            default: return "无法分析心电图";
        }
    }

    /** The first seconds of a signal. */
    static int[] firstSeconds(int[] x, int fs, int seconds) {
        int n = x == null ? 0 : Math.min(x.length, fs * seconds);
        int[] out = new int[n];
        if (n > 0) {
            System.arraycopy(x, 0, out, 0, n);
        }
        return out;
    }

    /** Samples of a stored lead: a GZIP of big-endian int32 (version 1) or int16 (version 0) samples. */
    static int[] decodeLead(JsonElement bytes, int version) {
        if (bytes == null || !bytes.isJsonArray()) {
            return new int[0];
        }
        byte[] zipped = new byte[bytes.getAsJsonArray().size()];
        for (int i = 0; i < zipped.length; i++) {
            zipped[i] = bytes.getAsJsonArray().get(i).getAsByte();
        }
        try {
            byte[] raw = StandInServer.readAll(new GZIPInputStream(new ByteArrayInputStream(zipped)));
            int size = version == 1 ? 4 : 2;
            int[] out = new int[raw.length / size];
            for (int i = 0; i < out.length; i++) {
                int p = i * size;
                out[i] = size == 4
                        ? (raw[p] << 24) | ((raw[p + 1] & 0xff) << 16) | ((raw[p + 2] & 0xff) << 8) | (raw[p + 3] & 0xff)
                        : (short) ((raw[p] << 8) | (raw[p + 1] & 0xff));
            }
            return out;
        } catch (IOException e) {
            return new int[0];
        }
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] page(String title, String bodyHtml) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h2>"
                + esc(title) + "</h2>" + bodyHtml + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** The page the video doctor opens: the patient, the record's values and 5 s of lead II. */
    static byte[] ecgPage(JsonObject e, String name, String gender, String dateBirth) {
        int version = e.has("version") ? e.get("version").getAsInt() : 1;
        int[] lead = firstSeconds(decodeLead(e.get("vII"), version), 500, 5);
        String time = e.has("time") ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(e.get("time").getAsLong())) : "";
        StringBuilder b = new StringBuilder("<table>");
        String[][] rows = {{"姓名", name}, {"性别", gender}, {"出生日期", dateBirth}, {"测量时间", time},
                {"心率", StandInServer.s(e, "heartRate") + " bpm"}, {"PR", StandInServer.s(e, "pr") + " ms"},
                {"QRS", StandInServer.s(e, "qrs") + " ms"}, {"QT/QTc", StandInServer.s(e, "qt") + "/" + StandInServer.s(e, "qtc") + " ms"},
                {"自动诊断", StandInServer.s(e, "autoDiagnosisResult")}};
        for (String[] r : rows) {
            b.append("<tr><th>").append(esc(r[0])).append("</th><td>").append(esc(r[1])).append("</td></tr>");
        }
        b.append("</table>");
        if (lead.length > 1) {
            b.append("<svg width=\"1000\" height=\"200\" viewBox=\"0 0 1000 200\"><polyline fill=\"none\" stroke=\"black\" points=\"");
            int[] range = range(lead);
            for (int i = 0; i < lead.length; i += 2) {
                b.append(String.format(Locale.ROOT, "%.1f,%.1f ", i * 1000.0 / lead.length,
                        190 - 180.0 * (lead[i] - range[0]) / Math.max(1, range[1] - range[0])));
            }
            b.append("\"/></svg><p>II 导联（前 5 秒）</p>");
        }
        return page("心电图 " + StandInServer.s(e, "id"), b.toString());
    }

    private static int[] range(int[] x) {
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int v : x) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        return new int[]{min, max};
    }

    /** A one-page PDF (standard Helvetica, ASCII text) of a Nalon analysis, with 5 s of lead II. */
    static byte[] reportPdf(JsonObject rep, int[] wave) {
        List<String> lines = new ArrayList<String>();
        lines.add("Resting ECG analysis report");
        lines.add("ECG id: " + StandInServer.s(rep, "ecgId"));
        lines.add("Gender: " + StandInServer.s(rep, "gender") + "   Age: " + StandInServer.s(rep, "age"));
        JsonObject mv = rep.getAsJsonObject("measuredValue");
        lines.add("HR: " + StandInServer.s(mv, "hr") + " bpm   PR: " + StandInServer.s(mv, "pr") + " ms   QRS: "
                + StandInServer.s(mv, "qrs") + " ms   QT/QTc: " + StandInServer.s(mv, "qt") + "/" + StandInServer.s(mv, "qTc") + " ms");
        lines.add("Diagnose level: " + StandInServer.s(rep, "diagnoseResultLevel"));
        for (JsonElement d : rep.getAsJsonArray("diagnoseResults")) {
            lines.add("Code " + StandInServer.s(d.getAsJsonObject(), "analysisCode"));
        }
        StringBuilder c = new StringBuilder("BT /F1 12 Tf 50 800 Td 16 TL\n");
        for (String l : lines) {
            c.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        c.append("ET\n");
        if (wave.length > 1) {
            int[] r = range(wave);
            c.append("0.5 w\n");
            for (int i = 0; i < wave.length; i++) {
                c.append(String.format(Locale.ROOT, "%.2f %.2f %s\n", 50 + 495.0 * i / wave.length,
                        500 + 150.0 * (wave[i] - r[0]) / Math.max(1, r[1] - r[0]), i == 0 ? "m" : "l"));
            }
            c.append("S\n");
        }
        byte[] content = c.toString().getBytes(StandardCharsets.US_ASCII);
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                null,
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] offsets = new int[objs.length];
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = out.size();
            write(out, (i + 1) + " 0 obj\n");
            if (objs[i] == null) {
                write(out, "<< /Length " + content.length + " >>\nstream\n");
                out.write(content, 0, content.length);
                write(out, "endstream\n");
            } else {
                write(out, objs[i] + "\n");
            }
            write(out, "endobj\n");
        }
        int xref = out.size();
        write(out, "xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) {
            write(out, String.format("%010d 00000 n \n", off));
        }
        write(out, "trailer\n<< /Size " + (objs.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }
}
