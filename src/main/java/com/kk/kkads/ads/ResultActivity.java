/*
 * Shows the page named by the "url" intent extra in a full-screen WebView and finishes at once
 * when that extra is empty or absent. The WebView runs with JavaScript, DOM storage and file
 * access on, zoom off and caching disabled. Page alert() and confirm() calls go through
 * JsDialogClient into native dialogs, whose listener classes settle each JsResult. The WebView is
 * created in onCreate and destroyed in onDestroy, and going back blanks it.
 */
package com.kk.kkads.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ResultActivity extends Activity {
    private WebView webView;
	public static final String EXTRA_URL = "url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before setContentView so the content appears under the untitled theme.
		setTheme(android.R.style.Theme_NoTitleBar);
		Bundle extra = getIntent().getExtras();
		String url = extra.getString(EXTRA_URL);

		if (!TextUtils.isEmpty(url)) {
			webView = new WebView(this);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			webView.setLayoutParams(params);
			// 支持javascript
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setAllowContentAccess(true);
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setSaveFormData(true);
			webView.getSettings().setDatabaseEnabled(true);
			webView.getSettings().setAppCacheEnabled(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setLoadsImagesAutomatically(true); 
			// 关闭内置缩放控件
			webView.getSettings().setBuiltInZoomControls(false);
			// 不支持缩放
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setDisplayZoomControls(false); 
			// Every load goes to the network and ignores any cached copy.
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			webView.setWebViewClient(new PageViewClient());
			webView.setWebChromeClient(new JsDialogClient());
			webView.loadUrl(url);
			setContentView(webView);
		} else {
			this.finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// webView is null when onCreate finished early on an empty URL, so this check avoids a
		// crash.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity; loading a blank page afterwards replaces the current page
		// so it stops running during teardown.
		super.onBackPressed();
		if (webView != null) {
			webView.loadUrl("about:blank");
		}
	}

	private class PageViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

	}
	class JsDialogClient extends WebChromeClient {

		/**
		 * Private, so only ResultActivity can create it.
		 */
		private JsDialogClient() {
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			// Skips the dialog once the activity is finishing, since there is no live window to
			// show it in.
			if (!ResultActivity.this.isFinishing()) {
				// One instance serves both the negative button and the dialog's cancel path, so
				// either one cancels the result.
				AlertCancelListener cancel = new AlertCancelListener(this, result);
				AlertDialog.Builder b = new AlertDialog.Builder(
						ResultActivity.this);
				b.setTitle(message)
						.setPositiveButton("确定",
								new AlertConfirmListener(this, result))
						.setNegativeButton("取消", cancel)
						.setOnCancelListener(cancel);
				AlertDialog dialog = b.create();
				dialog.show();
			}
			// Returning true tells WebView the alert is handled here, so it shows no dialog of its
			// own and waits on result.
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			if (!ResultActivity.this.isFinishing()) {
				ConfirmCancelListener cancel = new ConfirmCancelListener(this, result);
				AlertDialog.Builder b = new AlertDialog.Builder(
						ResultActivity.this);
				b.setTitle(message)
						.setPositiveButton("确定",
								new ConfirmOkListener(this, result))
						.setNegativeButton("取消", cancel)
						.setOnCancelListener(cancel);
				AlertDialog dialog = b.create();
				dialog.show();
			}
			// Same contract as onJsAlert: the page's confirm() waits until ConfirmOkListener or
			// ConfirmCancelListener settles result.
			return true;
		}
	}
}
