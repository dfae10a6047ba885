/*
 * Abstract listener whose onMessage receives one String, shaped like MessageCallback.
 */
package com.dorrelia.api.callback;

public abstract class StringCallback {
    public abstract void onMessage(String text);
}
