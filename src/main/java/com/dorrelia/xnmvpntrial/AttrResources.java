package com.dorrelia.xnmvpntrial;

/**
 * Holder of R.attr resource ids, reached as gui.ResourceHolder.attrHolder. No code reads an id through it, so it has no fields.
 */
public final class AttrResources {
}
