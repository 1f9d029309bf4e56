/*
 * Resolves a JavaScript alert as cancelled, whether the user taps the dialog button it is attached
 * to or cancels the dialog some other way, such as with back.
 */
package com.kk.kkads.ads;

import android.content.DialogInterface;
import android.webkit.JsResult;

class AlertCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	final JsResult result;
	final ResultActivity.JsDialogClient owner;

	AlertCancelListener(ResultActivity.JsDialogClient owner, JsResult result) {
		this.result = result;
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		result.cancel();
		dialog.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// No dismiss call here, because the dialog is already going away when this fires.
		result.cancel();
	}
}
