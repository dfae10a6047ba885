/*
 * Five file kinds, told apart only by constant name and ordinal.
 */
package com.dorrelia.api.model;

public enum KeyFileType {
    PRKEY_FILE,
    X509_CERT_FILE,
    PRKEY_X509_CERT_FILE,
    CA_FILE,
    CRL_FILE
}
