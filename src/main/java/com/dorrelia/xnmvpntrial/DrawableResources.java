package com.dorrelia.xnmvpntrial;

/**
 * Holder of R.drawable resource ids, reached as gui.ResourceHolder.drawableHolder. It holds the ids that code reads through it.
 */
public final class DrawableResources {
    public final int my_checkbox_checked = R.drawable.my_checkbox_checked;
    public final int my_checkbox_unchecked = R.drawable.my_checkbox_unchecked;
}
