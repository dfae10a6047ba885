/*
 * Turns connection state changes into one reply on the "CONNECT" request channel: a failure reply
 * carrying the error text, or a success reply once connected. Exceptions from sending are printed
 * and swallowed, so a failed reply never reaches the caller of the state callback.
 */
package com.dorrelia.api;

import android.content.Context;

import com.dorrelia.api.callback.StateCallback;
import com.dorrelia.api.model.ConnectionState;

final class ConnectResultListener extends StateCallback {

    final RequestReceiver receiver;
    final Context context;

    ConnectResultListener(RequestReceiver receiver, Context context)
    {
        this.receiver = receiver;
        this.context = context;
    }
    @Override
    public final void onStateChange(ConnectionState state, String msg) {


        // ERROR with a null or empty message sends nothing, and so does every state other than
        // ERROR and CONNECTED.
        if (state == ConnectionState.ERROR && msg != null && !msg.isEmpty())
        {
            try {
                RequestReceiver.sendResponse(context, "CONNECT", false, "Fail to connect because " + msg, null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (state == ConnectionState.CONNECTED)
        {
            try {
                RequestReceiver.sendResponse(context, "CONNECT", true, "OK", null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
