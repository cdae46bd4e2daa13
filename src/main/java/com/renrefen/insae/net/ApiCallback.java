/*
 * Receives the start, the parsed JSON result or the failure of an asynchronous request.
 */
package com.renrefen.insae.net;

import org.json.JSONObject;

public interface ApiCallback {
    public void onSuccess(JSONObject json);
    public void onFailure();
    public void onStart();
}
