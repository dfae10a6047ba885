/*
 * Callback whose onPostExecute receives a success flag, detail text and a LicenseStatus.
 */
package com.dorrelia.api;

import com.dorrelia.api.models.LicenseStatus;

public abstract class OnLicenseVerifyListener {
	
	public abstract void onPostExecute(final boolean isSuccess, final String detail, final LicenseStatus status);
	
}
