/*
 * Builds the URL-encoded body of a signed API request from values set through the setters.
 * buildEncodedRequest puts the method, action, params and options into one JSON object. It signs
 * the action, a fixed app id and the params with a hash, wraps the result under the key "_" and
 * URL-encodes it.
 */
package ru.quavinia.android.api.rest;

import java.net.URLEncoder;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavinia.android.cache.cman.CManUtils;
import ru.quavinia.android.utils.JsonHelper;
import ru.quavinia.android.utils.network.URLBuilder;

public class RequestObject {
    private String method;
    private Object action;
    private List<Object> options = null;
    private Map<String, Object> params = null;

    public String buildEncodedRequest() {
        // A TreeMap keeps the signed keys in ascending string order, so the same values give the
        // same query string and hash whatever order the params were put in.
        Map<String, Object> sigParams = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareTo(s2);
            }
        });

        JSONObject post = null;
        String encodedRequest = null;
        try {
            JSONObject json = new JSONObject();
            json.put("method", method);
            if (action != null) {
                json.put("action", action);
                sigParams.put("action", action);
            } else {
                json.put("action", JSONObject.NULL);
                // A null action is sent as JSON null but signed as an empty string.
                sigParams.put("action", "");
            }
            json.put("app_id", "1");
            sigParams.put("app_id", "1");

            if (params != null) {
                JSONObject jsonParams = new JSONObject(params);
                json.put("params", jsonParams);

                // Params are signed through the map JsonHelper.toMap builds from them; options are
                // sent but never signed.
                sigParams.putAll(JsonHelper.toMap(jsonParams));
            } else {
                json.put("params", JSONObject.NULL);
            }

            if (options != null) {
                json.put("options", options);
            }

            // Example: action "load" with params {id: 5} orders the keys action, app_id, id; the
            // hash then covers the method name, a slash and that query.
            String sig = URLBuilder.buildQuery(sigParams);
            cacheRequest(CManUtils.hash(method + '/' + sig));
            json.put("sig", CManUtils.hash(method + '/' + sig));

            post = new JSONObject();
            post.put("_", json);
            encodedRequest = URLEncoder.encode(post.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return encodedRequest;
    }

    public void setAction(Object action) {
        this.action = action;
    }

    public void setTag(String tag) {
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setOptions(List<Object> options) {
        this.options = options;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void cacheRequest(String sig) {
    }
}
