package com.talnerix.keyboardplussamsung.http;

import com.talnerix.keyboardplussamsung.exceptions.HttpApiError;
import com.talnerix.keyboardplussamsung.utils.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Runs the themes server's requests and hands back the bodies of the answers.
 */
@SuppressWarnings("deprecation")
public class HttpApi {
    private static final String TAG = "KPlus_HttpApi";

    private final DefaultHttpClient mHttpClient = new DefaultHttpClient();
    private final String mClientVersion;

    /**
     * @param clientVersion this client's version, sent in the User-Agent header
     */
    public HttpApi(String clientVersion) {
        mClientVersion = clientVersion;
    }

    /**
     * Runs the request and returns the body of a 2xx answer; any other status throws HttpApiError.
     */
    public String executeHttpRequest(HttpRequestBase request) throws HttpApiError, IOException {
        request.setHeader("User-Agent", "KPlus/" + mClientVersion);
        Log.d(TAG, request.getMethod() + " " + request.getURI());
        HttpResponse response = mHttpClient.execute(request);
        int status = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        if (status < 200 || status >= 300) {
            // the connection is freed for the next request
            EntityUtils.consume(entity);
            throw new HttpApiError(request.getMethod() + " " + request.getURI() + ": " + response.getStatusLine());
        }
        return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
    }
}
