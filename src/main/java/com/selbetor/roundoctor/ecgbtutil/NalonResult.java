/*
 * Turns the JSON reply of an ECG analysis service into values the app keeps. obtainECGResult maps
 * each diagnosis code to a Chinese label, ranks the codes into a level from 0 to 3, and packs the
 * labels and a headline into an encoded result string through ECGDataResultHelper. parse2MV copies
 * the measured intervals, axes and voltages into a MeasuredValue. The arrays result and code form
 * one shared lookup table, paired by index, and redLevel lists the codes that force the top level.
 */
package com.selbetor.roundoctor.ecgbtutil;

import com.selbetor.model.domain.enumutil.ECGDataDiagnosisType;
import com.selbetor.model.domain.nalon.MeasuredValue;
import com.selbetor.model.util.ECGDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NalonResult {
    /**
     * result[j] is the label for code[j], so entries must be inserted or removed in both arrays at
     * the same position, or every later label lands on the wrong code.
     */
    public static String[] result = {"窦性心律", "窦性心动过速", "窦性心动过缓", "窦性心律不齐", "房性心律", "房性心动过速", "交界性心律", "交界性心动过速",
                                     "室性逸搏心律", "室性心动过速", "室颤/室扑（疑似室颤）", "室上性心动过速", "偶发房性早搏", "频发房性早搏", "频发房性早搏呈二联律", "偶发室性早搏"
                                     ,"频发室性早搏", "频发室性早搏呈二联律", "成对室性早搏", "心房颤动（房颤）", "房颤伴快速心室率", "房颤伴缓慢心室率", "房颤伴室内差异传导或室性早搏", "快速室率房颤伴室内差异传导或室性早搏",
                                     "缓慢室率房颤伴室内差异传导或室性早搏", "房颤伴预激",
                                     "心房扑动", "心率严重过缓", "长RR间期（疑似停搏）", "心房起搏心律", "心室起搏心律", "房室顺序起搏", "短PR间期", "一度房室传导阻滞", "二度房室传导阻滞（Ⅰ型）", "二度房室传导阻滞（Ⅱ型）", "Ⅲ度房室阻滞", "窦房传导阻滞", "A型心室预激波", "B型心室预激波"
                                     , "不完全性右束支传导阻滞", "完全性右束支传导阻滞", "完全性左束支传导阻滞", "左前分支阻滞",
                                                                                                                               "不典型室内传导阻滞","急性前壁心肌梗塞",
                                     "急性前间壁心肌梗塞",
                                     "急性广泛前壁心肌梗塞",
                                     "急性高侧壁心肌梗塞",
                                     "急性侧壁心肌梗塞",
                                     "急性下壁心肌梗塞",
                                     "陈旧性前壁心肌梗塞",
                                     "陈旧性前间壁心肌梗塞",
                                     "陈旧性广泛前壁心肌梗塞",
                                     "陈旧性高侧壁心肌梗塞",
                                     "陈旧性侧壁心肌梗塞",
                                     "陈旧性下壁心肌梗塞", "中度ST压低", "ST呈损伤型抬高","ST抬高", "ST抬高（可能早期复极）", "早期复极" , "T波高尖", "部分导联T波改变", "部分导联ST-T改变",
                                     "长QTc间期", "短QTc间期", "右室肥大的可能性", "右室肥大",  "左室电压增高",    "左室肥大", "右房增大的可能性", "右房增大", "左房增大的可能性", "左房增大", "电轴轻度右偏","电轴右偏", "电轴轻度左偏", "电轴左偏", "SⅠSⅡSⅢ" , "QRS波低电压"  , "肢导联QRS波低电压","胸导联QRS波低电压","胸前导联R波递增不良", "右位心",  "左右臂导联可能接反", "伪差，可能影响分析结果" , "伪差，建议重新采集", "可能电极脱落，建议重新采集", "无法分析心电图", "正常心电图"};
    /**
     * Searched front to back and stopped at the first hit, so if a code appeared twice only its
     * first label would ever be used.
     */
    public static int[] code = {1100 ,1120 ,1130 ,1102 ,1200 ,1220 ,1300 ,1320, 1992, 1578, 1985, 1478, 1470, 1474, 1475,  1570, 1574, 1575  ,1577 , 1210 , 12101, 12102, 12103, 12108, 12109, 12107 , 1250 , 1930, 1981, 16006, 16007, 16008, 2210,  2231,2232,2233,2234,  2110,2216, 2217,2440, 2450, 2550, 2630, 2330, 3131, 3231,3331, 3431,3531,3631,  3133,  3233,3333, 3433,3533,3633, 4012, 4036, 40371,40302, 40303,4050, 4068, 4048, 8304  ,8305,  5120, 5130 , 5222,  5233, 6120,  6130,6220, 6230, 7100,7102, 7200,7202, 7400 ,8100, 8101, 8102, 8103, 8200, 101, 102,103, 104 , 105, 9110};

    /**
     * Any one of these codes lifts the level to 3, whatever else the reply contains.
     */
    private static int[] redLevel = new int[]{1578,1985,2234,3131,3231,3331,3431,3531,3631};

    /**
     * 解析诊断结果，返回 "level" 与编码后的 "result"。
     * level: 0 无诊断码，1 仅窦性心律/正常心电图，2 其他诊断，3 含 redLevel 中的诊断
     * A reply that cannot be read (bad JSON, a missing field, a non-numeric code) gives an empty map.
     */
    public static Map<String, String> obtainECGResult(String nalonResultData) {
        Map<String, String> resultMap = new HashMap<>();
        // Only ever raised, never lowered, as the codes are scanned.
        int resultType = 0;
        String resultTypeStr = null;
        ECGDataUtil.ECGDataResultHelper helper = new ECGDataUtil.ECGDataResultHelper();
        try {
            // Any failure from here on jumps to the catch, which returns the still-empty map, so
            // callers must handle a map with no "level" key.
            JSONObject jsonObject = new JSONObject(nalonResultData);
            JSONObject json = jsonObject.getJSONObject("data");
            // getInt throws if the field is missing; server levels 0 and 1 share one headline, as
            // do 3 and 4.
            int diagnoseLevel = json.getInt("diagnoseResultLevel");
            if (diagnoseLevel == 0) resultTypeStr = "** 可疑心电图 **";
            if (diagnoseLevel == 1) resultTypeStr = "** 可疑心电图 **";
            if (diagnoseLevel == 2) resultTypeStr = "** 大致正常心电图 **";
            if (diagnoseLevel == 3) resultTypeStr = "** 异常心电图 **";
            if (diagnoseLevel == 4) resultTypeStr = "** 异常心电图 **";
            JSONArray jsonArray = json.getJSONArray("diagnoseResults");
            List<String> eclcodes = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                String analysisCode = jsonObject1.getString("analysisCode");
                eclcodes.add(analysisCode);
            }
            // No codes: level 0, with the server's headline, as below.
            if (eclcodes.isEmpty()) {
                resultMap.put("level", String.valueOf(resultType));
                helper.getClassfy().put("" + resultType, resultTypeStr);
                helper.setDiagnosisType(ECGDataDiagnosisType.nalong.ordinal());
                resultMap.put("result", ECGDataUtil.encodeResult(helper));
                return resultMap;
            }
            // Example: codes "1100" and "1470" both get labels; 1100 lifts the level from 0 to 1
            // and 1470 lifts it to 2; neither is in redLevel, so the result is 2, and adding
            // "1578" would make it 3.
            for (String code : eclcodes) {
                int ind = -1;
                // A non-numeric code throws NumberFormatException; the outer catch then drops the
                // whole result.
                int i = Integer.parseInt(code);
                for (int j = 0; j < NalonResult.code.length; j++) {
                    if (i == NalonResult.code[j]) {
                        ind = j;
                        break;
                    }
                }
                // A code missing from the table gets no label but still counts toward the level
                // below.
                if (ind != -1) {
                    helper.getResult().put("" + NalonResult.code[ind], NalonResult.result[ind]);
                }
                // 1100 and 9110 only lift level 0 to 1, so a reply holding nothing but these stays
                // at 1 and never pulls a higher level down.
                if (i == 1100 || i == 9110) {
                    if (resultType == 0) {
                        resultType = 1;
                    }
                } else {
                    // Any other code, known or not, gives at least level 2.
                    if (resultType < 2) {
                        resultType = 2;
                    }
                }
                for (int redCode : redLevel) {
                    if (i == redCode && resultType < 3) {
                        resultType = 3;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return resultMap;
        }
        resultMap.put("level", String.valueOf(resultType));
        // The headline is stored under the computed level, not the server's level. It is null for
        // a diagnoseResultLevel other than 0..4.
        helper.getClassfy().put("" + resultType, resultTypeStr);
        helper.setDiagnosisType(ECGDataDiagnosisType.nalong.ordinal());
        resultMap.put("result", ECGDataUtil.encodeResult(helper));
        return resultMap;
    }

    /**
     * Reads data.measuredValue from the reply. All values are read before any setter runs, so a
     * JSONException, including a missing "hr", which is read with getInt, returns a MeasuredValue
     * with nothing set.
     */
    public static MeasuredValue parse2MV(String json) {
        MeasuredValue measuredValue = new MeasuredValue();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject json1 = jsonObject.getJSONObject("data").getJSONObject("measuredValue");
            int hr = json1.getInt("hr");
            // Absent integer fields become 0 through optInt, and absent sV1 or rV5 become NaN
            // through optDouble, so 0 cannot be told apart from a missing value.
            int qrSaxis = json1.optInt("qrSaxis");
            int pr = json1.optInt("pr");
            int qrs = json1.optInt("qrs");
            int qt = json1.optInt("qt");
            int qTc = json1.optInt("qTc");
            int paxis = json1.optInt("paxis");
            int taxis = json1.optInt("taxis");
            double sV1 = json1.optDouble("sV1");
            double rV5 = json1.optDouble("rV5");
            measuredValue.setHr(hr);
            measuredValue.setqTc(qTc);
            measuredValue.setPaxis(paxis);
            measuredValue.setPr(pr);
            measuredValue.setQrs(qrs);
            measuredValue.setQrSaxis(qrSaxis);
            measuredValue.setQt(qt);
            measuredValue.setTaxis(taxis);
            measuredValue.setsV1(sV1);
            measuredValue.setrV5(rV5);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return measuredValue;
    }
}
