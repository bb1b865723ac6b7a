package com.selbetor.roundoctor.ecgbtutil;

import android.util.Log;

import com.selbetor.model.domain.enumutil.ECGDataDiagnosisType;
import com.selbetor.model.util.ECGDataUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 把心电分析库的诊断编码转换成自动诊断结果（ECGDataUtil 编码后的字符串，保存为 Auto_Result）。
 *
 * <pre>
 * ecgResult: the analysis' diagnosis codes, one per slot, in the order found.
 *   A negative value is an empty slot. 0 (窦性心律) counts only in slot 0; a 0 in a later slot is
 *   an empty slot, so an array that is filled from the front and left 0 behind works.
 *   A code missing from the table below is left out.
 * typeEcg: the analysis' overall rating. It does not change the level: the report and file
 *   screens rate a record by its codes alone, so the headline follows the codes as well. It is
 *   only logged when it rates higher than the codes do.
 *
 * Level of a code: 0, 1 and 75 are level 1 (正常); the codes in RED_CODES are level 3 (危急); every
 * other code is level 2 (异常). The level of the record is the highest level found. The report
 * and file screens rate the codes the same way.
 *
 * Result: getResult() maps each code (decimal text) to its text; getClassfy() maps the level
 * ("1", "2" or "3") to its headline (正常心电图 / 异常心电图 / 危急心电图); the diagnosis type is
 * ECGDataDiagnosisType.auto. With no usable code the result holds no entry and no headline.
 * </pre>
 */
public class ECGData_Analyse {

    private static final String TAG = "ECGData_Analyse";

    /** 危急（红色）诊断编码 */
    private static final Set<Integer> RED_CODES = new HashSet<Integer>(Arrays.asList(
            6, 7, 27, 28, 30, 34, 56, 57, 59, 60, 62, 63, 65, 66, 68, 69, 71, 72, 97));

    /** 诊断编码 → 文字 */
    private static final Map<Integer, String> CODE_TEXT = new LinkedHashMap<Integer, String>();

    static {
        // Codes the analysis (EcgAnalyse) produces: 0, 1, 2 and 75.
        CODE_TEXT.put(0, "窦性心律");
        CODE_TEXT.put(1, "窦性心动过缓");
        CODE_TEXT.put(2, "窦性心动过速");
        CODE_TEXT.put(75, "窦性心律不齐");
        // Further rhythm, conduction and morphology findings.
        CODE_TEXT.put(3, "房性早搏");
        CODE_TEXT.put(4, "房性心动过速");
        CODE_TEXT.put(5, "室上性心动过速");
        CODE_TEXT.put(6, "室性早搏");
        CODE_TEXT.put(7, "成对室性早搏");
        CODE_TEXT.put(8, "心房颤动");
        CODE_TEXT.put(9, "心房扑动");
        CODE_TEXT.put(10, "交界性心律");
        CODE_TEXT.put(11, "交界性早搏");
        CODE_TEXT.put(12, "一度房室传导阻滞");
        CODE_TEXT.put(13, "二度Ⅰ型房室传导阻滞");
        CODE_TEXT.put(14, "不完全性右束支传导阻滞");
        CODE_TEXT.put(15, "完全性右束支传导阻滞");
        CODE_TEXT.put(16, "完全性左束支传导阻滞");
        CODE_TEXT.put(17, "左前分支阻滞");
        CODE_TEXT.put(18, "电轴左偏");
        CODE_TEXT.put(19, "电轴右偏");
        CODE_TEXT.put(20, "左室高电压");
        CODE_TEXT.put(21, "左心室肥大");
        CODE_TEXT.put(22, "右心室肥大");
        CODE_TEXT.put(23, "ST段改变");
        CODE_TEXT.put(24, "T波改变");
        CODE_TEXT.put(25, "QRS波低电压");
        CODE_TEXT.put(26, "QT间期延长");
        CODE_TEXT.put(27, "室性心动过速");
        CODE_TEXT.put(28, "心室颤动");
        CODE_TEXT.put(29, "短PR间期");
        CODE_TEXT.put(30, "三度房室传导阻滞");
        CODE_TEXT.put(31, "心室预激");
        CODE_TEXT.put(32, "窦性停搏");
        CODE_TEXT.put(33, "窦房传导阻滞");
        CODE_TEXT.put(34, "二度Ⅱ型房室传导阻滞");
        CODE_TEXT.put(56, "急性前间壁心肌梗死");
        CODE_TEXT.put(57, "可疑急性前间壁心肌梗死");
        CODE_TEXT.put(58, "陈旧性前间壁心肌梗死");
        CODE_TEXT.put(59, "急性前壁心肌梗死");
        CODE_TEXT.put(60, "可疑急性前壁心肌梗死");
        CODE_TEXT.put(61, "陈旧性前壁心肌梗死");
        CODE_TEXT.put(62, "急性广泛前壁心肌梗死");
        CODE_TEXT.put(63, "可疑急性广泛前壁心肌梗死");
        CODE_TEXT.put(64, "陈旧性广泛前壁心肌梗死");
        CODE_TEXT.put(65, "急性侧壁心肌梗死");
        CODE_TEXT.put(66, "可疑急性侧壁心肌梗死");
        CODE_TEXT.put(67, "陈旧性侧壁心肌梗死");
        CODE_TEXT.put(68, "急性高侧壁心肌梗死");
        CODE_TEXT.put(69, "可疑急性高侧壁心肌梗死");
        CODE_TEXT.put(70, "陈旧性高侧壁心肌梗死");
        CODE_TEXT.put(71, "急性下壁心肌梗死");
        CODE_TEXT.put(72, "可疑急性下壁心肌梗死");
        CODE_TEXT.put(73, "陈旧性下壁心肌梗死");
        CODE_TEXT.put(97, "长RR间期（疑似停搏）");
    }

    /** 等级 → 标题 */
    private static final String[] LEVEL_HEADLINE = {null, "正常心电图", "异常心电图", "危急心电图"};

    /**
     * @param typeEcg   the analysis' overall rating (see the class comment)
     * @param ecgResult the analysis' diagnosis codes (see the class comment); may be null
     * @return ECGDataUtil.encodeResult of the diagnosis
     */
    public static String analyseECGDataResult(int typeEcg, int[] ecgResult) {
        ECGDataUtil.ECGDataResultHelper helper = new ECGDataUtil.ECGDataResultHelper();
        helper.setDiagnosisType(ECGDataDiagnosisType.auto.ordinal());

        int level = 0;
        if (ecgResult != null) {
            for (int i = 0; i < ecgResult.length; i++) {
                int code = ecgResult[i];
                if (code < 0 || (code == 0 && i > 0)) {
                    continue;
                }
                String text = CODE_TEXT.get(code);
                if (text == null) {
                    Log.w(TAG, "unknown diagnosis code " + code);
                    continue;
                }
                helper.getResult().put(String.valueOf(code), text);
                level = Math.max(level, levelOf(code));
            }
        }
        if (typeEcg > level && typeEcg <= 3) {
            Log.w(TAG, "analysis rates " + typeEcg + ", codes rate " + level);
        }
        if (level > 0) {
            helper.getClassfy().put(String.valueOf(level), LEVEL_HEADLINE[level]);
        }
        return ECGDataUtil.encodeResult(helper);
    }

    /** 1 正常, 2 异常, 3 危急 */
    private static int levelOf(int code) {
        if (code == 0 || code == 1 || code == 75) {
            return 1;
        }
        if (RED_CODES.contains(code)) {
            return 3;
        }
        return 2;
    }
}
