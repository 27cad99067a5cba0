/*
 * Builds requests for a remote theme and notification service and returns the string that
 * HttpApi.executeHttpRequest produces for each one. Each public method forms an absolute URL with
 * fullUrl, fills path placeholders through an insertId overload, sets a JSON content type, and
 * hands the request to the one HttpApi held by the instance. The token and bundle methods also
 * serialize a small JSON object as a UTF-8 body. getInstance offers a lazily created shared
 * instance, but the constructor is public too.
 */
package com.talnerix.keyboardplussamsung.http;

import android.content.Context;
import android.net.Uri;

import com.talnerix.keyboardplussamsung.exceptions.HttpApiError;
import com.talnerix.keyboardplussamsung.exceptions.HttpApiException;
import com.talnerix.keyboardplussamsung.utils.Log;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class KPlusRestClient {
	/**
	 * Default base address. fullUrl uses it only when the kplus.api.url system property is unset.
	 */
	private static final String BASE_URL = "https://api.vendor.example";

	private static final String TAG = "FTRestClient";

	/**
	 * Placeholders are page, then page size. For example, page 2 with size 20 gives
	 * /themes/samsung/featured/2/20.
	 */
	public static final String kServicegetRecommendedThemes = "/themes/samsung/featured/%d/%d";
	public static final String kServiceGetThemes = "/themes/samsung/%d/%d";
	/**
	 * The %s term is the search word, which searchThemes URI-encodes before formatting.
	 */
	public static final String kServiceSearch = "/themes/samsung/search/%s/%d/%d";
	public static final String kServiceBundleCheck = "/themes/getbundle";
	public static final String kServicegetToken = "/notification/token/android";
	
  /**
   * Sent as the type field of both token requests.
   */
  private final String DEV = "release";
  
	private final String mApiBaseUrl = BASE_URL;
	private HttpApi mHttpApi;

	// Our singleton instance.
	private static KPlusRestClient sInstance;
	
	
	/**
	 * The context argument is not used.
	 */
	public KPlusRestClient(Context context) {
		mHttpApi = new HttpApi("1");
	}

	/**
	 * Only the first call creates the instance. Later calls return it and ignore their context.
	 */
	public static KPlusRestClient getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new KPlusRestClient(context);
		}

		return sInstance;
	}

	/**
	 * The path is appended with no separator added, so each service path begins with a slash.
	 */
	private String fullUrl(String servicePath) {
		return System.getProperty("kplus.api.url", mApiBaseUrl) + servicePath;
	}

	/**
	 * Every overload hands its arguments to String.format in order, so they must match the path's
	 * placeholders in count and type.
	 */
	private String insertId(String servicePath, Integer id) {
		return String.format(servicePath, id);
	}

	private String insertId(String servicePath, String id) {
		return String.format(servicePath, id);
	}

	private String insertId(String servicePath, Integer id, Long id2) {
		return String.format(servicePath, id, id2);
	}

	private String insertId(String servicePath, Integer id, Long id2, Double id3, Double id4) {
		return String.format(servicePath, id, id2, id3, id4);
	}
	
	private String insertId(String servicePath, int id1, int id2) {
		return String.format(servicePath, id1, id2);
	}
	
	private String insertId (String servicePath, String search, int id1, int id2) {
		return String.format(servicePath, search, id1, id2);
	}
	
	public String getThemes(int page, int perPage) throws HttpApiException,
			HttpApiError, IOException, JSONException {
		// Page 1 with 10 per page requests the base address followed by /themes/samsung/1/10.
		HttpGet request = new HttpGet(insertId(fullUrl(kServiceGetThemes), page, perPage));
		request.setHeader("Content-Type", "application/json");

		return mHttpApi.executeHttpRequest(request);
	}
	public String getRecommendedThemes(int page, int perPage) throws HttpApiException,
			HttpApiError, IOException, JSONException {
		HttpGet request = new HttpGet(insertId(fullUrl(kServicegetRecommendedThemes), page, perPage));
		request.setHeader("Content-Type", "application/json");

		return mHttpApi.executeHttpRequest(request);
	}
	
	public String searchThemes (String word, int page, int pageSize) throws HttpApiException, HttpApiError, IOException,
      JSONException {
		// Uri.encode escapes spaces and slashes, so "dark blue" becomes dark%20blue and cannot add
		// path segments.
		HttpGet request = new HttpGet(insertId(fullUrl(kServiceSearch), Uri.encode(word), page, pageSize));
    request.setHeader("Content-Type", "application/json");

    return mHttpApi.executeHttpRequest(request);
	}
	
  /**
   * Registers newToken. oldToken is accepted but not sent.
   */
  public String postToken(String oldToken, String newToken)
      throws HttpApiException, HttpApiError, IOException, JSONException {
    HttpPost post = new HttpPost(fullUrl(kServicegetToken));
    post.setHeader("Content-Type", "application/json");

    JSONObject jsonObject = new JSONObject();
    jsonObject.put("type", DEV);
    jsonObject.put("device", "android");
    jsonObject.put("token", newToken);

    Log.d("KEY_TOKEN_POST", "posting token");
    // getBytes may throw UnsupportedEncodingException, an IOException, which the throws clause
    // covers.
    post.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF8")));

    return mHttpApi.executeHttpRequest(post);
  }
  
  public String checkBundle(String bundle)
      throws HttpApiException, HttpApiError, IOException, JSONException {
    HttpPost post = new HttpPost(fullUrl(kServiceBundleCheck));
    post.setHeader("Content-Type", "application/json");

    JSONObject jsonObject = new JSONObject();
    // org.json removes a key whose value is put as null, so a null bundle sends an empty object.
    jsonObject.put("bundle", bundle);

    Log.d("BUNDLE_CHECK",jsonObject.toString());
    post.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF8")));

    return mHttpApi.executeHttpRequest(post);
  }
  
  /**
   * Uses the same path as postToken but with PUT, and sends both the old and the new token.
   */
  public String putToken(String oldToken, String newToken)
      throws HttpApiException, HttpApiError, IOException, JSONException {
    HttpPut request = new HttpPut(fullUrl(kServicegetToken));
    request.setHeader("Content-Type", "application/json");

    JSONObject jsonObject = new JSONObject();
    jsonObject.put("type", DEV);
    jsonObject.put("device", "android");
    jsonObject.put("old_token", oldToken);
    jsonObject.put("new_token", newToken);

    Log.d("KEY_TOKEN_POST", "updating token");
    request.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF8")));

    return mHttpApi.executeHttpRequest(request);
  }
}
