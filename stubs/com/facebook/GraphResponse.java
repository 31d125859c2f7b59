package com.facebook;

import org.json.JSONObject;

/** Stand-in for Facebook's GraphResponse: the answer's text and JSON, or its error. */
public final class GraphResponse {
    private final String rawResponse;
    private final JSONObject json;
    private final FacebookRequestError error;

    GraphResponse(String rawResponse, JSONObject json, FacebookRequestError error) {
        this.rawResponse = rawResponse;
        this.json = json;
        this.error = error;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
