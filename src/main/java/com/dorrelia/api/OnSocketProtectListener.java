/*
 * Callback whose single onPostExecute takes a success flag and detail string.
 */
package com.dorrelia.api;

public abstract class OnSocketProtectListener {
	public abstract void onPostExecute(boolean isSuccess,String detail);
}
