/*
 * Holds everything XcDialog.showDialog reads. That is the layout to inflate and the view ids
 * inside it for the title, content and buttons, plus the texts, the button listeners, and a map
 * from keywords in the content to their click listeners. The defaults point at the bundled
 * xc_dialog layout with the confirm and cancel labels already filled, so a caller usually only
 * sets the title, content and listeners. The text and listener setters return this so calls can be
 * chained.
 */
package com.xc.app.activity.components.xcDialog;

import android.view.View;

import com.xc.app.R;

import java.util.HashMap;
import java.util.Map;

public class XcDialogConfig {

    private int layoutId;
    private int titleId;
    private int contentId;
    private int cancelId;
    private int confirmId;

    private String title;
    private String content;
    private String confirm;
    private String cancel;
    private View.OnClickListener onConfirm;
    private View.OnClickListener onCancel;

    /**
     * Maps each keyword to its listener; each key is searched for in the content text when the
     * dialog is built.
     */
    private Map<String, View.OnClickListener> customMap = new HashMap<>();

    /**
     * Ids set here must exist in whatever layout layoutId names, since showDialog uses the found
     * views without checking them.
     */
    public XcDialogConfig() {
        layoutId = R.layout.xc_dialog;
        titleId = R.id.xc_dialog_title;
        contentId = R.id.xc_dialog_content;
        cancelId = R.id.xc_dialog_cancel;
        confirmId = R.id.xc_dialog_confirm;

        confirm = "确定";
        cancel = "取消";
    }

    public String getTitle() {
        return title;
    }

    public XcDialogConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getContent() {
        return content;
    }

    public XcDialogConfig setContent(String content) {
        this.content = content;
        return this;
    }

    public String getCancel() {
        return cancel;
    }

    public XcDialogConfig setCancel(String cancel) {
        this.cancel = cancel;
        return this;
    }

    public String getConfirm() {
        return confirm;
    }

    public XcDialogConfig setConfirm(String confirm) {
        this.confirm = confirm;
        return this;
    }

    public View.OnClickListener getOnConfirm() {
        return onConfirm;
    }

    public XcDialogConfig setOnConfirm(View.OnClickListener onConfirm) {
        this.onConfirm = onConfirm;
        return this;
    }

    public View.OnClickListener getOnCancel() {
        return onCancel;
    }

    public XcDialogConfig setOnCancel(View.OnClickListener onCancel) {
        this.onCancel = onCancel;
        return this;
    }

    public Map<String, View.OnClickListener> getCustomMap() {
        return customMap;
    }

    /**
     * Replaces the whole map, dropping any keywords added earlier through setOnCustom. Unlike the
     * text setters, it does not return this.
     */
    public void setCustomMap(Map<String, View.OnClickListener> customMap) {
        this.customMap = customMap;
    }

    public View.OnClickListener getOnCustom(String keyWords) {
        return customMap.get(keyWords);
    }

    /**
     * Adding the same keyword again replaces its earlier listener.
     */
    public XcDialogConfig setOnCustom(String keyWords, View.OnClickListener onClickListener) {
        customMap.put(keyWords, onClickListener);
        return this;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public int getTitleId() {
        return titleId;
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public int getCancelId() {
        return cancelId;
    }

    public void setCancelId(int cancelId) {
        this.cancelId = cancelId;
    }

    public int getConfirmId() {
        return confirmId;
    }

    public void setConfirmId(int confirmId) {
        this.confirmId = confirmId;
    }
}
