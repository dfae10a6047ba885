/*
 * Declares a check, keyed by user ID, that answers with an int code.
 */
package com.dorrelia.api.google.licensing;

public interface DeviceLimiter
{
    int isDeviceAllowed(String userId);
}
