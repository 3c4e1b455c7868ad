/*
 * Assigns six views of ScanCodeActivity to its fields with ButterKnife's
 * Utils.findRequiredViewAsType, which fails when an id is missing or has the wrong type. unbind
 * clears the fields again. The one-argument constructor searches the window's decor view; the
 * two-argument one searches any root it is given.
 */
package com.xc.app.activity.components.scan;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.xc.app.R;

public final class ScanCodeActivity_ViewBinding implements Unbinder {
    private ScanCodeActivity target;

    public ScanCodeActivity_ViewBinding(ScanCodeActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public ScanCodeActivity_ViewBinding(ScanCodeActivity target, View source) {
        this.target = target;
        target.rescan = Utils.findRequiredViewAsType(source, R.id.service_register_rescan, "field 'rescan'", Button.class);
        target.scan_image = Utils.findRequiredViewAsType(source, R.id.scan_image, "field 'scan_image'", ImageView.class);
        // The field name differs from its view id, id_return.
        target.authorize_return = Utils.findRequiredViewAsType(source, R.id.id_return, "field 'authorize_return'", ImageView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.id_title, "field 'title'", TextView.class);
        target.scan_hint = Utils.findRequiredViewAsType(source, R.id.scan_hint, "field 'scan_hint'", TextView.class);
        target.tv_scan_result = Utils.findRequiredViewAsType(source, R.id.tv_scan_result, "field 'tv_scan_result'", TextView.class);
    }

    /**
     * After the first call target is null, so a second call throws. Nulling the fields stops the
     * activity from keeping references to the views.
     */
    public void unbind() {
        ScanCodeActivity target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.rescan = null;
        target.scan_image = null;
        target.authorize_return = null;
        target.title = null;
        target.scan_hint = null;
        target.tv_scan_result = null;
    }
}
