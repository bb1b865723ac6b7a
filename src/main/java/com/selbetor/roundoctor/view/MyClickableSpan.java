/*
 * A text span that colours a diagnosis by its level. When tapped, it opens an AlertDialog with the
 * diagnosis as title, advice text for the level and the diagnosis code. updateDrawState and
 * onClick use the same level rule, so the colour and the text always agree.
 */
package com.selbetor.roundoctor.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * One diagnosis of an ECG record in the result text, coloured by its level: 1 normal (green),
 * 2 abnormal (orange), 3 needs a doctor soon (red). A tap shows what the level means for this
 * diagnosis.
 */
public class MyClickableSpan extends ClickableSpan {

    private static final int COLOR_LEVEL1 = Color.parseColor("#2E9B43");
    private static final int COLOR_LEVEL2 = Color.parseColor("#F08C00");
    private static final int COLOR_LEVEL3 = Color.parseColor("#E53935");

    private final Context context;
    private final String diagnosis;
    private final int code;
    private final int level;

    public MyClickableSpan(Context context, String diagnosis, int code, int level) {
        this.context = context;
        this.diagnosis = diagnosis;
        this.code = code;
        this.level = level;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(getLevelColor());
        // With the underline off, the span reads as coloured text instead of a link.
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        // A null diagnosis gives an empty title. The button's null listener means a tap only
        // closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(diagnosis == null ? "" : diagnosis.trim())
                .setMessage(getLevelText() + "\n\n（自动分析结果，仅供参考；诊断编号：" + code + "）")
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * Any level other than 2 or 3, including 0 and unknown values, is treated as level 1, both
     * here and in getLevelText.
     */
    private int getLevelColor() {
        if (level == 3) {
            return COLOR_LEVEL3;
        }
        if (level == 2) {
            return COLOR_LEVEL2;
        }
        return COLOR_LEVEL1;
    }

    private String getLevelText() {
        if (level == 3) {
            return "该结果提示心电图存在较明显异常，建议尽快咨询医生或到医院就诊。";
        }
        if (level == 2) {
            return "该结果提示心电图存在异常，建议咨询医生，并注意定期复查。";
        }
        return "该结果属于正常或大致正常范围，请保持良好的生活习惯。";
    }
}
