/*
 * Empty abstract class that declares no members, so subclasses inherit nothing.
 */
package com.dorrelia.api.callback;

public abstract class BaseCallback {

}
