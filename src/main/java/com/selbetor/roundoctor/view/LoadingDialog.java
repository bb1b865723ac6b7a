/*
 * Builds a dialog whose only content is a vertical box: an indeterminate ProgressBar above a
 * TextView, on a translucent black rounded background. All sizes are given in dp and converted by
 * dp(), so the box keeps its size across screen densities. After construction only the text can
 * change, through setLoadText.
 */
package com.selbetor.roundoctor.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Modal progress dialog: a spinner over a line of text on a dark rounded box. The view is built
 * in code. The text can be changed at any time with {@link #setLoadText(String)}, also while the
 * dialog is showing.
 */
public class LoadingDialog extends Dialog {

    private static final String DEFAULT_TEXT = "加载中...";

    private final TextView loadText;

    public LoadingDialog(Context context) {
        super(context);
        // Must run before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int padding = dp(context, 20);
        box.setPadding(padding, padding, padding, padding);
        box.setMinimumWidth(dp(context, 140));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#CC000000"));
        background.setCornerRadius(dp(context, 8));
        box.setBackgroundDrawable(background);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        box.addView(progressBar, new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)));

        loadText = new TextView(context);
        loadText.setTextColor(Color.WHITE);
        loadText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        loadText.setGravity(Gravity.CENTER);
        loadText.setText(DEFAULT_TEXT);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(context, 12);
        box.addView(loadText, textParams);

        setContentView(box);
        Window window = getWindow();
        if (window != null) {
            // The transparent window background hides the default dialog frame, so only the
            // rounded box is visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Touches outside the box do not close it; cancelling with the back key is left at the
        // Dialog default.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Replaces the text under the spinner; null or empty shows the default "加载中...".
     */
    public void setLoadText(String text) {
        loadText.setText(text == null || text.length() == 0 ? DEFAULT_TEXT : text);
    }

    private static int dp(Context context, float dp) {
        // Rounds to the nearest pixel. For example, 12 dp at density 1.33 is 15.96; adding 0.5
        // gives 16, where a bare cast would give 15.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }
}
