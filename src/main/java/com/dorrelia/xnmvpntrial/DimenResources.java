package com.dorrelia.xnmvpntrial;

/**
 * Holder of R.dimen resource ids, reached as gui.ResourceHolder.dimenHolder. No code reads an id through it, so it has no fields.
 */
public final class DimenResources {
}
