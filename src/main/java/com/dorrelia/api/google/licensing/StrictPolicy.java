package com.dorrelia.api.google.licensing;

/**
 * Access depends only on the most recent response. Starting at RETRY means no access until a
 * LICENSED response arrives, and a later non-LICENSED response takes access away again.
 */
public class StrictPolicy implements Policy
{

    private int mLastResponse;

    /**
     * Provides a policy that will not allow access if it cannot verify the
     * response.
     */
    public StrictPolicy()
    {
        // Set default policy.
        mLastResponse = Policy.RETRY;
    }

    /**
     * Records the response from validating the server response.
     */
    @Override
    public void processServerResponse(int response, ResponseData rawData)
    {
        // Update last response.
        mLastResponse = response;
    }

    /**
     * Allow access if the last response was <code>LICENSED</code>.
     */
    @Override
    public boolean allowAccess()
    {
        return (mLastResponse == Policy.LICENSED);
    }
}
