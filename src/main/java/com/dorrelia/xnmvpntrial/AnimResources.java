package com.dorrelia.xnmvpntrial;

/**
 * Holder of R.anim resource ids, reached as gui.ResourceHolder.animHolder. No code reads an id through it, so it has no fields.
 */
public final class AnimResources {
}
