package com.dorrelia.xnmvpntrial;

/**
 * Holder of R.menu resource ids, reached as gui.ResourceHolder.menuHolder. No code reads an id through it, so it has no fields.
 */
public final class MenuResources {
}
