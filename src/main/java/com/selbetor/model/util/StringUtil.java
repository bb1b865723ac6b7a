package com.selbetor.model.util;

import android.os.Environment;

import com.selbetor.roundoctor.ecgbtutil.ECGDataBuffer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StringUtil {

    /** Samples per lead handed to the analysis: 10 s at 500 Hz. */
    private static final int ANALYSE_SAMPLES = 5000;

    /** Folder of the text logs under external storage. */
    private static final String LOG_DIR = "ECGDATA/LOG";

    // ---------------------------------------------------------------- ID card helpers

    /**
     * Birth date of an 18- or 15-digit ID card number as "yyyy-MM-dd"; "" when the number has no
     * readable date (DateUtils.sdf_yyyy_MM_dd.parse then throws ParseException).
     */
    public static String getBirthDay(String idCard) {
        String digits = birthDigits(idCard);
        if (digits == null) {
            return "";
        }
        return digits.substring(0, 4) + "-" + digits.substring(4, 6) + "-" + digits.substring(6, 8);
    }

    /** "男" or "女" from the sequence digit (odd = male); "" for a number of another length. */
    public static String getGender(String idCard) {
        int gender = getIntGender(idCard);
        if (gender == 0) {
            return "男";
        }
        if (gender == 1) {
            return "女";
        }
        return "";
    }

    /** The Gender ordinal: 0 male, 1 female; -1 when the number gives no gender. */
    public static int getIntGender(String idCard) {
        if (idCard == null) {
            return -1;
        }
        String id = idCard.trim();
        char c;
        if (id.length() == 18) {
            c = id.charAt(16);
        } else if (id.length() == 15) {
            c = id.charAt(14);
        } else {
            return -1;
        }
        if (c < '0' || c > '9') {
            return -1;
        }
        return (c - '0') % 2 == 1 ? 0 : 1;
    }

    /** Age counted by years only: this year minus the birth year; 0 when the number has no date. */
    public static int getAge(String idCard) {
        String digits = birthDigits(idCard);
        if (digits == null) {
            return 0;
        }
        int age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(digits.substring(0, 4));
        return Math.max(age, 0);
    }

    /** Age in full years on today's date (the birthday must have passed); 0 when the number has no date. */
    public static int getAgeByBirthDay(String idCard) {
        String digits = birthDigits(idCard);
        if (digits == null) {
            return 0;
        }
        int year = Integer.parseInt(digits.substring(0, 4));
        int month = Integer.parseInt(digits.substring(4, 6));
        int day = Integer.parseInt(digits.substring(6, 8));
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - year;
        int nowMonth = now.get(Calendar.MONTH) + 1;
        if (nowMonth < month || (nowMonth == month && now.get(Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        return Math.max(age, 0);
    }

    /** yyyyMMdd of the birth date, or null. */
    private static String birthDigits(String idCard) {
        if (idCard == null) {
            return null;
        }
        String id = idCard.trim();
        String digits;
        if (id.length() == 18) {
            digits = id.substring(6, 14);
        } else if (id.length() == 15) {
            digits = "19" + id.substring(6, 12);
        } else {
            return null;
        }
        if (!digits.matches("\\d{8}")) {
            return null;
        }
        return digits;
    }

    // ---------------------------------------------------------------- text checks

    /** The first password of a new user: the last four digits of the phone number. */
    public static String getPhonePsd(String phone) {
        if (phone == null) {
            return "";
        }
        String p = phone.trim();
        return p.length() <= 4 ? p : p.substring(p.length() - 4);
    }

    /**
     * A person's name: 2 to 20 Chinese characters, or 2 to 20 English letters, spaces and dots
     * beginning with a letter.
     */
    public static boolean verifyName(String name) {
        if (name == null) {
            return false;
        }
        return name.matches("[\\u4e00-\\u9fa5]{2,20}") || name.matches("[A-Za-z][A-Za-z .]{1,19}");
    }

    /**
     * The action of an IM "command" attribute: the "action" field when the command is a JSON
     * object, otherwise the trimmed command text itself (e.g. "new_group").
     */
    public static String parseAction(String command) {
        if (command == null) {
            return "";
        }
        String text = command.trim();
        if (text.startsWith("{")) {
            try {
                return new JSONObject(text).optString("action", "");
            } catch (Exception e) {
                return text;
            }
        }
        return text;
    }

    // ---------------------------------------------------------------- ECG samples

    /**
     * The analysis input: 12 leads one after the other, 5000 samples each, lead order of
     * ECGDataBuffer.LEAD_NAMES (value of lead L, sample i at [L * 5000 + i]). The first 5000
     * samples of the record are taken; a shorter record is padded with zeros.
     */
    public static int[] getEcgDataINTs(List<ECGDataBuffer> buffers) {
        int[] out = new int[ECGDataBuffer.LEAD_COUNT * ANALYSE_SAMPLES];
        if (buffers == null) {
            return out;
        }
        int pos = 0;
        for (ECGDataBuffer buffer : buffers) {
            if (buffer == null) {
                continue;
            }
            int n = Math.min(buffer.getSampleCount(), ANALYSE_SAMPLES - pos);
            for (int lead = 0; lead < ECGDataBuffer.LEAD_COUNT; lead++) {
                System.arraycopy(buffer.getLead(lead), 0, out, lead * ANALYSE_SAMPLES + pos, n);
            }
            pos += n;
            if (pos >= ANALYSE_SAMPLES) {
                break;
            }
        }
        return out;
    }

    /** All samples per lead, keyed "I", "II", "III", "aVR", "aVL", "aVF", "V1".."V6" in that order. */
    public static Map<String, List<Integer>> praseIntData(List<ECGDataBuffer> buffers) {
        Map<String, List<Integer>> out = new LinkedHashMap<>();
        for (int lead = 0; lead < ECGDataBuffer.LEAD_COUNT; lead++) {
            List<Integer> samples = new ArrayList<>();
            if (buffers != null) {
                for (ECGDataBuffer buffer : buffers) {
                    if (buffer == null) {
                        continue;
                    }
                    for (int v : buffer.getLead(lead)) {
                        samples.add(v);
                    }
                }
            }
            out.put(ECGDataBuffer.LEAD_NAMES[lead], samples);
        }
        return out;
    }

    /** Like praseIntData, each lead's samples as comma-separated decimal text ("12,-3,40"). */
    public static Map<String, StringBuffer> praseIntDataToString(List<ECGDataBuffer> buffers) {
        Map<String, StringBuffer> out = new LinkedHashMap<>();
        for (int lead = 0; lead < ECGDataBuffer.LEAD_COUNT; lead++) {
            StringBuffer text = new StringBuffer();
            if (buffers != null) {
                for (ECGDataBuffer buffer : buffers) {
                    if (buffer == null) {
                        continue;
                    }
                    for (int v : buffer.getLead(lead)) {
                        if (text.length() > 0) {
                            text.append(',');
                        }
                        text.append(v);
                    }
                }
            }
            out.put(ECGDataBuffer.LEAD_NAMES[lead], text);
        }
        return out;
    }

    // ---------------------------------------------------------------- text logs

    /**
     * Appends text to a log file in the external ECGDATA/LOG folder. Only the file's name is
     * used ("/sdcard/ECGDATA/bterror_x.txt" goes to ECGDATA/LOG/bterror_x.txt); an empty name
     * writes to exception.txt. Never throws.
     */
    public static void writException2File(String file, String text) {
        append(file, text);
    }

    /** Appends text to the named log file in the external ECGDATA/LOG folder. Never throws. */
    public static void writLog2File(String fileName, String text) {
        append(fileName, text);
    }

    /** Appends time, tag and stack trace to ECGDATA/LOG/exception_<yyyy-MM-dd>.txt. Never throws. */
    public static void writeException(Exception e, String tag) {
        try {
            StringWriter trace = new StringWriter();
            if (e != null) {
                e.printStackTrace(new PrintWriter(trace));
            }
            Date now = new Date();
            String text = "\n" + DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(now) + " " + tag + "\n" + trace;
            String name = "exception_" + DateUtils.sdf_yyyy_MM_dd.format(now) + ".txt";
            append(name, text);
        } catch (Throwable ignored) {
            // logging must never break the caller
        }
    }

    private static synchronized void append(String file, String text) {
        Writer writer = null;
        try {
            String name = file == null ? "" : new File(file).getName();
            if (name.length() == 0) {
                name = "exception.txt";
            }
            File dir = new File(Environment.getExternalStorageDirectory(), LOG_DIR);
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            writer = new OutputStreamWriter(new FileOutputStream(new File(dir, name), true), "UTF-8");
            writer.write(text == null ? "null" : text);
        } catch (Throwable ignored) {
            // logging must never break the caller
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable ignored) {
                    // nothing more to do
                }
            }
        }
    }
}
