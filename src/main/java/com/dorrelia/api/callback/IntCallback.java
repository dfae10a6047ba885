/*
 * Abstract listener; subclasses implement onNumber to receive one int value.
 */
package com.dorrelia.api.callback;

public abstract class IntCallback {
    public abstract void onNumber(int value);
}
