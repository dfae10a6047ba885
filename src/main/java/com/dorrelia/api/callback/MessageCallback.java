/*
 * Abstract listener; subclasses implement onMessage to receive one String message.
 */
package com.dorrelia.api.callback;

public abstract class MessageCallback {
    public abstract void onMessage(String msg);
}
