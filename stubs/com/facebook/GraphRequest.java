package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Facebook's GraphRequest: sends the request over HTTP to the Graph host that the
 * system property "facebook.graph.host" names (such as http://127.0.0.1:8080), and hands the
 * response built from its JSON to the callback on the main thread. With no host set, or none
 * answering, the response carries an error.
 */
public class GraphRequest {
    public static final String GRAPH_HOST_PROPERTY = "facebook.graph.host";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /**
     * Returns nothing, where the real executeAsync returns the GraphRequestAsyncTask it runs on.
     */
    public void executeAsync() {
        new Thread(() -> {
            GraphResponse response = execute();
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
        }).start();
    }

    private GraphResponse execute() {
        String host = System.getProperty(GRAPH_HOST_PROPERTY);
        if (host == null || host.isEmpty())
            return new GraphResponse(null, null, new FacebookRequestError(-1, "no graph host set"));
        try {
            Uri.Builder uri = Uri.parse(host).buildUpon().appendEncodedPath(graphPath);
            // Every parameter goes into the query string whatever the method. The real request
            // sends POST parameters in the body.
            for (String key : parameters.keySet())
                uri.appendQueryParameter(key, parameters.getString(key));
            if (accessToken != null)
                uri.appendQueryParameter("access_token", accessToken.getToken());
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            connection.setRequestMethod(httpMethod.name());
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String raw = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject json = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            JSONObject error = json.optJSONObject("error");
            if (error != null || status >= 400) {
                return new GraphResponse(raw, json, new FacebookRequestError(
                        error != null ? error.optInt("code", status) : status,
                        error != null ? error.optString("message") : "HTTP " + status));
            }
            return new GraphResponse(raw, json, null);
        } catch (Exception ex) {
            return new GraphResponse(null, null, new FacebookRequestError(-1, ex.toString()));
        }
    }
}
