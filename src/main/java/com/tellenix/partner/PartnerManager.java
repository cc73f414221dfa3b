/*
 * Opens a partner web page in a WebviewDialog over the game's activity and relays what the page
 * sends back. init stores the partner name that each later show sends; show builds the URL on the
 * caller's thread, then posts the dialog's creation to the UI thread with this instance as
 * delegate, so page commands reach Lua and a close dismisses the dialog.
 */
package com.tellenix.partner;

import android.app.Activity;
import android.net.Uri;

import com.tellenix.eldorado.JNIUtils;
import com.tellenix.eldorado.WebviewDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the partner page in a WebviewDialog on the game's activity. The page's commands go to Lua;
 * a close dismisses the dialog.
 */
public class PartnerManager implements WebviewDialog.WebviewDialogDelegate {

    private static final Logger logger = LoggerFactory.getLogger(PartnerManager.class);

    private static PartnerManager singletonObject;
    /**
     * Stays empty until init runs; show sends it as the partner parameter either way.
     */
    private String partner = "";

    /**
     * synchronized so callers on different threads all get the one lazily made instance.
     */
    public static synchronized PartnerManager getInstance() {
        if (singletonObject == null) {
            singletonObject = new PartnerManager();
        }
        return singletonObject;
    }

    public void init(String partner) {
        this.partner = partner;
    }

    /**
     * Opens the page /partner/ on the game's server with init's partner and show's arguments as
     * its query.
     */
    public void show(String partnerId, String subaffStringID, int showOption) {
        final Activity activity = JNIUtils.sharedManager().getActivity();
        // Uri.Builder percent-encodes each value; showOption 2, for example, becomes
        // show_option=2.
        final String url = Uri.parse(JNIUtils.getBaseRequestURL("/partner/")).buildUpon()
                .appendQueryParameter("partner", partner)
                .appendQueryParameter("partner_id", partnerId)
                .appendQueryParameter("subaff", subaffStringID)
                .appendQueryParameter("show_option", Integer.toString(showOption))
                .build().toString();
        logger.info("Showing partner page url={}", url);

        // Dialogs must be built and shown on the UI thread, and this lets show be called from any
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebviewDialog dialog = new WebviewDialog(activity, android.R.style.Theme_Translucent_NoTitleBar, PartnerManager.this, 0, url);
                dialog.setOwnerActivity(activity);
                dialog.show();
            }
        });
    }

    @Override
    public void onCommand(WebviewDialog dialog, String url, int request_id, String cmd) {
        // Only the command string goes on to Lua; url and request_id are not passed.
        JNIUtils.callLuaHandleCommand(cmd);
    }

    @Override
    public void onClose(WebviewDialog dialog, String url, int request_id, String error) {
        logger.info("Partner page closed url={} error={}", url, error);
        // The page's error is only logged; the dialog closes either way.
        dialog.dismiss();
    }
}
