package com.dorrelia.xnmvpntrial;

/**
 * Holder of R.style resource ids, reached as gui.ResourceHolder.styleHolder. No code reads an id through it, so it has no fields.
 */
public final class StyleResources {
}
