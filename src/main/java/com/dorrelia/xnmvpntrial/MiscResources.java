package com.dorrelia.xnmvpntrial;

/**
 * Holder of the other R resource ids, reached as gui.ResourceHolder.miscHolder. No code reads an id through it, so it has no fields.
 */
public final class MiscResources {
}
