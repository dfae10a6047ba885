/*
 * Abstract listener; subclasses implement onAction to react with no arguments.
 */
package com.dorrelia.api.callback;

public abstract class ActionCallback {
    public abstract void onAction();
}
