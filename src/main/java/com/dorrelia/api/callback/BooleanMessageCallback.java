/*
 * Abstract listener that receives a success flag together with a text message.
 */
package com.dorrelia.api.callback;

public abstract class BooleanMessageCallback {
    public abstract void onResult(boolean success, String msg);
}
