package com.dorrelia.api.google.licensing;

/**
 * The raw licence server response handed to a Policy beside the checked response code. The
 * policies here decide on the code alone, so it carries nothing they read.
 */
public class ResponseData
{
}
