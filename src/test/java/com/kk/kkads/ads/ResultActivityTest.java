/*
 * Starts ResultActivity with a url extra and checks that it shows the page in a WebView with
 * JavaScript on. It also checks that page alerts and confirms become dialogs whose buttons and
 * back key answer the page, that back blanks the page and finishes, and that an empty url finishes
 * the activity at once.
 */
package com.kk.kkads.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    private static final String URL = "http://ads.example.test/landing";

    /**
     * Builds the activity with the url as EXTRA_URL and takes it through setup(), which runs
     * create, start and resume.
     */
    private static ResultActivity start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class);
        return Robolectric.buildActivity(ResultActivity.class, intent.putExtra(ResultActivity.EXTRA_URL, url)).setup().get();
    }

    // shows a JS alert or confirm, clicks one of its dialog's buttons (0: the back key); gives what the page is answered
    private static String answer(WebView web, boolean confirm, int button) {
        // A one-element array lets the lambda store the answer; "none" remains only if the result
        // neither completes nor is cancelled.
        String[] answer = { "none" };
        JsResult result = new JsResult(r -> answer[0] = r.getResult() ? "confirm" : "cancel");
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        assertTrue(confirm ? chrome.onJsConfirm(web, URL, "Sure?", result) : chrome.onJsAlert(web, URL, "Hi", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(confirm ? "Sure?" : "Hi", shadowOf(dialog).getTitle());
        if (button == 0) dialog.onBackPressed(); else dialog.getButton(button).performClick();
        // Runs queued main-looper work so that the click's effects, including the dialog's
        // dismissal, happen before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return shadowOf(result).wasCancelled() ? "cancel" : answer[0]; // Robolectric's cancel() only records
    }

    @Test
    public void browsesTheUrlAndAnswersJsDialogs() {
        ResultActivity activity = start(URL);
        // The WebView is expected to be the first child of the content view.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        assertEquals("confirm", answer(web, false, DialogInterface.BUTTON_POSITIVE));
        assertEquals("cancel", answer(web, false, DialogInterface.BUTTON_NEGATIVE));
        assertEquals("confirm", answer(web, true, DialogInterface.BUTTON_POSITIVE));
        assertEquals("cancel", answer(web, true, DialogInterface.BUTTON_NEGATIVE));
        // The back key on either kind of dialog answers cancel, the same as the negative button.
        assertEquals("cancel", answer(web, false, 0));
        assertEquals("cancel", answer(web, true, 0));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        // a finishing activity shows no more dialogs
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // The client still returns true, reporting the alert as handled, but no dialog is created.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, URL, "Late", new JsResult(r -> { })));
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());

        // An empty url makes the activity finish during setup.
        assertTrue(start("").isFinishing());
    }
}
