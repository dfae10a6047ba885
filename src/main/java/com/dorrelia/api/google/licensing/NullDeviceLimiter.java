/*
 * Device limiter that allows every user by always returning Policy.LICENSED.
 */
package com.dorrelia.api.google.licensing;

public class NullDeviceLimiter implements DeviceLimiter
{
    @Override
    public int isDeviceAllowed(String userId)
    {
        return Policy.LICENSED;
    }
}
