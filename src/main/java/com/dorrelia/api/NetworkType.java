/*
 * Network path values returned by ConnectionController.getNetworkType() and stored by name.
 */
package com.dorrelia.api;

public enum NetworkType {
    NONE, LTE, WIFI, HIPRI
}
