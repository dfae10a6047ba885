/*
 * Marks a CaCrlRecord as a trusted CA or a CRL; it is stored by name.
 */
package com.dorrelia.api.model;

public enum CertListType {
    TrustedCA, CRL
}
