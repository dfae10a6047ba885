/*
 * Abstract class that declares no members; subclasses inherit nothing beyond Object.
 */
package com.dorrelia.api.callback;

public abstract class MarkerCallback {
}
