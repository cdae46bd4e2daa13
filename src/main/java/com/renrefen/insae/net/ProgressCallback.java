/*
 * Adds percentage progress reports to the start, success and failure callbacks.
 */
package com.renrefen.insae.net;

public interface ProgressCallback extends ApiCallback {
    public void onProgress(int progress);
}
