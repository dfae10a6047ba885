package com.dorrelia.api.google.licensing;

/**
 * Interface for LicenseCheckers policies. These policies will get a chance to look at incoming
 * response data and from that decide if a user should be allowed to access a resource.
 */
public interface Policy
{       
    /** Provide results from contact with the license server.
     * @param response the result from validating the server response
     * @param rawData  the raw server response data
     */
    void processServerResponse(int response, ResponseData rawData);

    /**
     * Check if the user should be allowed access to the application.
     */
    boolean allowAccess();

    //Server responses
    public static final int LICENSED = 256;
    /**
     * These codes are compared by value only; StrictPolicy grants access on LICENSED alone, so any
     * other int, including an unknown one, denies access.
     */
    public static final int NOT_LICENSED = 561;
    public static final int RETRY = 291;
}
