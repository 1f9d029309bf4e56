/*
 * Forwards analytics events to two Umeng APIs, MobclickAgent and UMADplus, sending the same event
 * id and key-value pairs to each. Every method builds two separate maps because the first API
 * takes String values and the second takes Object values. All methods are static and keep no
 * state.
 */
package com.kk.download;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.dplus.UMADplus;

import java.util.HashMap;
import java.util.Map;

public class EventReporter {
     public static void trackEvent(Context context, String eventId) {
          MobclickAgent.onEvent(context, eventId);
          UMADplus.track(context, eventId);
     }

     public static void trackEventParam(Context context, String eventId, String key, String value) {
          Map<String, String> params = new HashMap<>();
          params.put(key, value);
          MobclickAgent.onEvent(context, eventId, params);
          Map<String, Object> trackParams = new HashMap<>();
          trackParams.put(key, value);
          UMADplus.track(context, eventId, trackParams);
     }

     /**
      * The single value joins source, a fixed version tag and message, so each error event carries
      * the catch location, the tag and the exception text in one string.
      */
     public static void trackVersionedEvent(Context context, String source, String message, String eventId, String key) {
          Map<String, String> params = new HashMap<>();
          params.put(key, source + " 1.0.0(R1): " + message);
          MobclickAgent.onEvent(context, eventId, params);
          Map<String, Object> trackParams = new HashMap<>();
          trackParams.put(key, source + " 1.0.0(R1): " + message);
          UMADplus.track(context, eventId, trackParams);
     }

     /**
      * Keys go into a HashMap, so if key2 equals key1 only value2 is sent; in the three-pair
      * variant below, later pairs likewise replace earlier ones with the same key.
      */
     public static void trackEventPair(Context context, String eventId, String key1, String value1, String key2, String value2) {
          Map<String, String> params = new HashMap<>();
          params.put(key1, value1);
          params.put(key2, value2);
          MobclickAgent.onEvent(context, eventId, params);
          Map<String, Object> trackParams = new HashMap<>();
          trackParams.put(key1, value1);
          trackParams.put(key2, value2);
          UMADplus.track(context, eventId, trackParams);
     }

     public static void trackEventTriple(Context context, String eventId, String key1, String value1, String key2, String value2, String key3, String value3) {
          Map<String, String> params = new HashMap<>();
          params.put(key1, value1);
          params.put(key2, value2);
          params.put(key3, value3);
          MobclickAgent.onEvent(context, eventId, params);
          Map<String, Object> trackParams = new HashMap<>();
          trackParams.put(key1, value1);
          trackParams.put(key2, value2);
          trackParams.put(key3, value3);
          UMADplus.track(context, eventId, trackParams);
     }
}
