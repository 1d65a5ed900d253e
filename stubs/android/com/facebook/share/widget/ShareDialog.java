// Stand-in for Facebook Share (sign-in service): nothing is posted anywhere; show() records the
// content. Stand-in only: ShareDialog.lastShared is the content of the latest show().
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public enum Mode { AUTOMATIC, NATIVE, WEB, FEED }

    /** Stand-in only: what the latest show() was given, or null. */
    public static volatile ShareLinkContent lastShared;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Ignores mode, which picks Facebook's share UI.
     */
    public void show(ShareLinkContent content, Mode mode) {
        lastShared = content;
    }
}
