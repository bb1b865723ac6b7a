package com.selbetor.model.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shared date formats; each field's name spells its pattern. SimpleDateFormat is not thread-safe,
 * as every caller that formats on a worker thread should keep in mind.
 */
public class DateUtils {

    public static final SimpleDateFormat sdf_yyyy = new SimpleDateFormat("yyyy", Locale.CHINA);
    public static final SimpleDateFormat sdf_MM = new SimpleDateFormat("MM", Locale.CHINA);
    public static final SimpleDateFormat sdf_yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    public static final SimpleDateFormat sdf_yyyy_MM_dd_HHmm = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    public static final SimpleDateFormat sdf_yyyy_MM_dd_HH_mm_ss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    public static final SimpleDateFormat sdf_yyyy_MM_dd_HH_mm_ss_S = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
    public static final SimpleDateFormat sdf_MM_dd_HH_mm_ss = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
    /** Also the name of the record's XML (and PDF) file. */
    public static final SimpleDateFormat sdf_yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);

    /**
     * Number of days of a month; month runs from 1 to 12.
     */
    public static int getDayOfMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
