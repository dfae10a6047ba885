/*
 * Abstract listener that is told of a ConnectionState change along with a message.
 */
package com.dorrelia.api.callback;

import com.dorrelia.api.model.ConnectionState;

public abstract class StateCallback {
    public abstract void onStateChange(ConnectionState state, String msg);
}
