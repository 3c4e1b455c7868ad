/*
 * Shows one modal tip dialog at a time from an XcDialogConfig. showDialog first drops any earlier
 * dialog and inflates the configured layout. It then fills in the title, the content and two
 * buttons, and turns each configured keyword found in the content into a tappable coloured span.
 * The enum's single instance keeps the live dialog in one field, so dismissDialog closes whichever
 * one was shown last. Neither button closes the dialog by itself, so a listener has to call
 * dismissDialog.
 */
package com.xc.app.activity.components.xcDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.xc.app.R;

import java.util.Map;

public enum XcDialog {
    INSTANCE;

    /**
     * Holds the dialog currently shown, or null after dismissDialog; each showDialog call replaces
     * it.
     */
    private Dialog tipDialog;

    public void showDialog(Context context, XcDialogConfig xcDialogConfig) {
        dismissDialog();
        tipDialog = new AlertDialog.Builder(context, R.style.xcDialog).create();
        tipDialog.setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(context)
                .inflate(xcDialogConfig.getLayoutId(), null, false);

        // 抬头
        TextView title = view.findViewById(xcDialogConfig.getTitleId());
        // With no title set, the layout's own title text is kept.
        if (xcDialogConfig.getTitle() != null && !xcDialogConfig.getTitle().isEmpty()) {
            title.setText(xcDialogConfig.getTitle());
        }

        // 内容
        TextView content = view.findViewById(xcDialogConfig.getContentId());
        String contentString = String.valueOf(xcDialogConfig.getContent());
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(xcDialogConfig.getContent());
        // The map is usually a HashMap, so keywords are spanned in no fixed order.
        for (Map.Entry<String, View.OnClickListener> entry : xcDialogConfig.getCustomMap().entrySet()) {
            String key = entry.getKey();
            // Only the first occurrence of a keyword gets a span. For example, content "Read terms
            // and terms" with key "terms" spans only indices 5 to 10.
            if (contentString.contains(key)) {
                spannableStringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // A keyword mapped to null still gets the colour but does nothing when
                        // tapped.
                        if (entry.getValue() != null) {
                            entry.getValue().onClick(widget);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(ContextCompat.getColor(context, R.color.agreementConfirm));
                        ds.setUnderlineText(false);
                    }
                }, contentString.indexOf(key), contentString.indexOf(key) + key.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        content.setText(spannableStringBuilder);
        // Without LinkMovementMethod, taps on the ClickableSpan ranges would not reach onClick.
        content.setMovementMethod(LinkMovementMethod.getInstance());

        // 确认按钮
        TextView confirm = view.findViewById(xcDialogConfig.getConfirmId());
        if (!xcDialogConfig.getConfirm().isEmpty()) {
            confirm.setText(xcDialogConfig.getConfirm());
        }
        confirm.setOnClickListener(v -> {
            if (xcDialogConfig.getOnConfirm() != null) {
                xcDialogConfig.getOnConfirm().onClick(v);
            }
        });

        // 取消按钮
        TextView cancel = view.findViewById(xcDialogConfig.getCancelId());
        if (!xcDialogConfig.getCancel().isEmpty()) {
            cancel.setText(xcDialogConfig.getCancel());
        }
        cancel.setOnClickListener(v -> {
            if (xcDialogConfig.getOnCancel() != null) {
                xcDialogConfig.getOnCancel().onClick(v);
            }
        });

        // Returning true consumes the search key so it cannot act on the dialog; other keys fall
        // through.
        tipDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_SEARCH);
        tipDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The inflated view is set after show() so that it replaces the layout AlertDialog
        // installs when it first shows. Cancelable is off, so back presses leave the dialog open.
        tipDialog.show();
        tipDialog.setCancelable(false);
        tipDialog.getWindow().setContentView(view);
        WindowManager.LayoutParams layoutParams = tipDialog.getWindow().getAttributes();
        tipDialog.getWindow().setAttributes(layoutParams);
    }

    public void dismissDialog() {
        if (tipDialog != null) {
            if (tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
            tipDialog = null;
        }
    }
}
