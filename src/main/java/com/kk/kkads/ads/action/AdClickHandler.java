/*
 * Base for ad views that turns an ad click into an action chosen by AdData.actionType, with
 * factory methods for common ad widgets. Type 1 opens actionData in ResultActivity, type 2 hands
 * it to the subclass's openUrl, type 3 parses it as JSON into an explicit Intent and starts it,
 * and type 4 does nothing. The widget helpers build full-screen RelativeLayouts, a bottom-right ad
 * badge, a top-left close button and a stretched ImageView. Subclasses must set activityRef before
 * a click is handled, since types 1 and 3 read it.
 */
package com.kk.kkads.ads.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.kk.kkads.ads.AdBadgeView;
import com.kk.kkads.ads.AdData;
import com.kk.kkads.ads.CloseButtonView;
import com.kk.kkads.ads.ResultActivity;
import com.kk.kkads.util.AdResultRecord;
import com.kk.kkads.util.DensityUtil;

import java.lang.ref.SoftReference;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AdClickHandler
{
    /**
     * A soft reference, so get() can return null once the Activity is reclaimed.
     */
    protected SoftReference<Activity> activityRef;
    
    protected AdResultRecord tracker;
    
    protected String appId;
    
    protected String placementId;
    
    /**
     * 执行广告的点击事件
     */
    protected boolean handleAdClick(AdData adData)
    {
        // Returns true for a null ad, for types 2 and 3, and for unknown types; it returns false
        // only for types 1 and 4.
        if (adData == null)
            return true;

        if (adData.actionType == 1)
        { // 用内置浏览器打开链接
            Intent it = new Intent(activityRef.get(), ResultActivity.class);
            it.putExtra(ResultActivity.EXTRA_URL, adData.actionData);
            activityRef.get().startActivity(it);
            
            return false;
        }
        else if (adData.actionType == 2)
        {
            // 打开链接
            openUrl(adData.actionData);
        }
        else if (adData.actionType == 3)
        {
            // 执行广告内定义的操作
            launchAdAction(activityRef.get(),adData);
        }
        else if (adData.actionType == 4)
        {
            return false;
        }
        else
        {

            // Unknown types are only logged; the number comes from the current stack frame through
            // a fresh Throwable.
            Log.e("ADS", "SplashAds -- onClick[" + new Throwable().getStackTrace()[0].getLineNumber() + "]  : ");
        }
        
        return true;
    }
    
    /**
     * 执行跳转
     * @param url
     */
    protected abstract void openUrl(String url);

    
    /**
     * 执行action动作
     */
    protected void launchAdAction(Activity activity, AdData adData)
    {
        // A null intent means the JSON lacked a usable Activity entry or failed to parse, so
        // nothing is started.
        Intent intent = AdClickHandler.buildIntentFromJson(activity, adData.actionData);
        if (intent != null)
        {
            activity.startActivity(intent);
        }
    }
    
    /**
     * 解析json字符串，获取要跳转的Activity，并包装Intent
     */
    protected static Intent buildIntentFromJson(Context context, String executeJSON)
    {
        // Example: {"Activity":"com.a.B","id":"7"} yields an Intent for class com.a.B with the
        // extra id="7"; every non-Activity value is read with getString and stored as a string
        // extra.
        Intent intent = new Intent();
        Bundle params = new Bundle();

        try
        {
            JSONObject resultJson = new JSONObject(executeJSON);
            JSONArray names = resultJson.names();

            for (int i = 0; i < names.length(); i++)
            {
                String key = names.getString(i);
                String value = resultJson.getString(key);

                // The key match ignores case. If the key appears twice, the later one wins, and
                // extras are kept either way because they sit in a separate bundle added after the
                // loop.
                if (key.equalsIgnoreCase("Activity"))
                {
                    Class clazz = null;
                    if (value != null && !value.isEmpty())
                    {
                        clazz = Class.forName(value);
                    }
                    intent = new Intent(context, clazz);
                }
                else
                {
                    params.putString(key, value);
                }
            }

            // With no Activity key, the first bare Intent has no component, so the method returns
            // null instead of starting it.
            if (intent.getComponent() == null)
            {
                return null;
            }
            intent.putExtras(params);
        }
        catch (Exception e)
        {
            // Any JSON, lookup or Class.forName failure is logged together with the raw JSON and
            // yields null.
            Log.e("ADS" ,"AdsView -- constructIntentFromJson [" + new Throwable().getStackTrace()[0].getLineNumber() + "]   : "
                    + e.toString() + "\n" + executeJSON + "  ");
            
            return null;
        }
        return intent;
    }
    
    protected AdBadgeView createBadge(Activity activity) {
		AdBadgeView badgeView = new AdBadgeView(activity);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The bottom-right rules take effect only when the parent is a RelativeLayout, such as the
		// containers built below.
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		badgeView.setLayoutParams(lp);

		return badgeView;
	}
    
    protected RelativeLayout createContainer(Activity activity) {
		RelativeLayout layout = new RelativeLayout(activity);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(lp);
		return layout;
	}
    
    /**
     * Same as createContainer but centers its children.
     */
    protected RelativeLayout createCenteredContainer(Activity activity) {
		RelativeLayout layout = new RelativeLayout(activity);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(lp);
		layout.setGravity(Gravity.CENTER);
		return layout;
	}
	
	protected CloseButtonView createCloseButton(
			Activity activity) {
		int size = DensityUtil.dpToPx(activity, 16);
		CloseButtonView closeButtonView = new CloseButtonView(activity, size);
		// Replaces the plain LayoutParams set in CloseButtonView's constructor so the 3dp margins
		// apply; with no alignment rule it sits top-left in a RelativeLayout.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
		lp.topMargin = DensityUtil.dpToPx(activity, 3);
		lp.leftMargin = DensityUtil.dpToPx(activity, 3);
		closeButtonView.setLayoutParams(lp);
		return closeButtonView;
	}
	
	protected ImageView createImageView(Activity activity, int width, int height) {
		ImageView imageView = new ImageView(activity);
		// FIT_XY stretches the bitmap to the exact width and height and ignores its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
		imageView.setLayoutParams(lp);
		return imageView;
	}
}
