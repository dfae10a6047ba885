/*
 * Abstract listener; subclasses implement onFlag to receive an enabled boolean.
 */
package com.dorrelia.api.callback;

public abstract class FlagCallback {
    public abstract void onFlag(boolean enabled);
}
