package com.dorrelia.xnmvpntrial;

/**
 * Holder of SwitchButton's resource ids, reached as gui.ResourceHolder.switchHolder. No code reads an id through it, so it has no fields.
 */
public final class SwitchResources {
}
