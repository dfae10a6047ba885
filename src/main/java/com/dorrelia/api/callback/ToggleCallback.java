/*
 * Abstract listener; subclasses implement onToggle to receive an enabled flag.
 */
package com.dorrelia.api.callback;

public abstract class ToggleCallback {
    public abstract void onToggle(boolean enabled);
}
