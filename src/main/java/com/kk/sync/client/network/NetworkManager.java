/*
 * Wraps one Volley request queue behind a lazily created singleton and passes each answer to every
 * registered listener. sendRequest builds a GET query or a POST form from the params, can parse
 * the body as a JSONObject, and reports to listeners with the url exactly as passed in, not the
 * one with the query appended. A body that fails JSON parsing becomes a ParseError and goes to
 * onError instead of onResponse. Listeners sit in a copy-on-write list, so a loop delivers to a
 * snapshot: a listener removed during delivery still gets that answer.
 */
package com.kk.sync.client.network;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * http requests on Volley, answers delivered on the main thread to every
 * listener<br>
 */
public class NetworkManager {

	/* request result listener, api is the request url */
	public interface ResponseListener {
		void onResponse(String api, Object result);

		void onProgress(String api, Object progress);

		void onError(String api, VolleyError error);
	}

	private static NetworkManager instance = null;

	public static NetworkManager getInstance(Context context) {
		if (null == instance) {
			synchronized (NetworkManager.class) {
				if (null == instance) {
					// The application context keeps the singleton from holding on to the Activity
					// or Service that first asked for it.
					instance = new NetworkManager(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	private final RequestQueue queue;
	private final List<ResponseListener> listeners = new CopyOnWriteArrayList<ResponseListener>();

	private NetworkManager(Context context) {
		queue = Volley.newRequestQueue(context);
	}

	public void addListener(ResponseListener listener) {
		// A listener already registered is not added again, so it gets each answer once.
		if (null != listener && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(ResponseListener listener) {
		listeners.remove(listener);
	}

	public void sendRequest(String url, Map<String, String> params,
			boolean post, boolean json) {
		sendRequest(url, params, post, json,
				DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES);
	}

	/**
	 * send a request<br>
	 * 
	 * @param post
	 *            POST the params as a form, otherwise GET with them in the
	 *            query<br>
	 * @param json
	 *            the answer is a JSONObject, otherwise a String<br>
	 */
	public void sendRequest(final String url, final Map<String, String> params,
			boolean post, final boolean json, int timeoutMs, int retries) {
		String target = url;
		// For GET the params go into the query string, and Uri.Builder encodes each name and
		// value.
		if (!post && null != params) {
			Uri.Builder builder = Uri.parse(url).buildUpon();
			for (Map.Entry<String, String> e : params.entrySet()) {
				builder.appendQueryParameter(e.getKey(), e.getValue());
			}
			target = builder.build().toString();
		}
		StringRequest request = new StringRequest(post ? Request.Method.POST
				: Request.Method.GET, target, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Object result = response;
				if (json) {
					try {
						result = new JSONObject(response);
					} catch (JSONException e) {
						notifyError(url, new ParseError(e));
						return;
					}
				}
				for (ResponseListener listener : listeners) {
					listener.onResponse(url, result);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				notifyError(url, error);
			}
		}) {
			// Volley reads getParams only to form the body of POST requests, so for GET the query
			// built above is what carries them.
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, retries,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// Without the cache, a repeated request always goes to the server instead of being
		// answered from an earlier stored response.
		request.setShouldCache(false);
		queue.add(request);
	}

	private void notifyError(String url, VolleyError error) {
		for (ResponseListener listener : listeners) {
			listener.onError(url, error);
		}
	}
}
