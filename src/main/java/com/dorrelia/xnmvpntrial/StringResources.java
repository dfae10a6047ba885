package com.dorrelia.xnmvpntrial;

/**
 * Holder of R.string resource ids, reached as gui.ResourceHolder.stringHolder. No code reads an id through it, so it has no fields.
 */
public final class StringResources {
}
