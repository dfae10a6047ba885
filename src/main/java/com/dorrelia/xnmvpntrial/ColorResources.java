package com.dorrelia.xnmvpntrial;

/**
 * Holder of R.color resource ids, reached as gui.ResourceHolder.colorHolder. No code reads an id through it, so it has no fields.
 */
public final class ColorResources {
}
