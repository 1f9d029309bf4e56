/*
 * Resolves a JavaScript confirm as cancelled, so the page's confirm() returns false. This happens
 * both when its dialog button is tapped, which also dismisses the dialog, and when the dialog is
 * cancelled some other way.
 */
package com.kk.kkads.ads;

import android.content.DialogInterface;
import android.webkit.JsResult;

class ConfirmCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
    final JsResult result;
    final ResultActivity.JsDialogClient owner;
    
    ConfirmCancelListener(final ResultActivity.JsDialogClient owner, final JsResult result) {
        this.result = result;
        this.owner = owner;
    }
    
    public void onClick(final DialogInterface dialog, final int which) {
        this.result.cancel();
        dialog.dismiss();
    }

    public void onCancel(final DialogInterface dialog) {
        this.result.cancel();
    }
}
