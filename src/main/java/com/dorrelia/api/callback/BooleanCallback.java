/*
 * Abstract listener; subclasses implement onBoolean to receive a single boolean value.
 */
package com.dorrelia.api.callback;

public abstract class BooleanCallback {
    public abstract void onBoolean(boolean value);
}
