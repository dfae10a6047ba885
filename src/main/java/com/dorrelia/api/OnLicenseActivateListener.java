/*
 * Callback whose onPostExecute receives a success flag and detail text.
 */
package com.dorrelia.api;

public abstract class OnLicenseActivateListener {
	public abstract void onPostExecute(boolean isSuccess,String detail);
}
