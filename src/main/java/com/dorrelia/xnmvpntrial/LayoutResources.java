package com.dorrelia.xnmvpntrial;

/**
 * Holder of R.layout resource ids, reached as gui.ResourceHolder.layoutHolder. It holds the ids that code reads through it.
 */
public final class LayoutResources {
    public final int activity_splash = R.layout.activity_splash;
}
