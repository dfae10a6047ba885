/*
 * Animation listener that, once an animation on the profile form finishes, empties the host's
 * profile layout and lets it shrink to fit.
 */
package com.dorrelia.gui;

import android.view.ViewGroup;
import android.view.animation.Animation;

final class AnimationEndClearListener implements Animation.AnimationListener {
    final VpnProfileForm host;

    AnimationEndClearListener(final VpnProfileForm host) {
        this.host = host;
    }

    @Override
    public final void onAnimationStart(final Animation animation) {
    }

    @Override
    public final void onAnimationEnd(final Animation animation) {
        this.host.profileLayout.removeAllViews();
        // The emptied layout shrinks to fit its contents instead of keeping
        // a fixed height.
        this.host.profileLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Changing the layout params alone does not remeasure the view, so a layout pass is
        // requested to apply the new height.
        this.host.profileLayout.requestLayout();
    }

    @Override
    public final void onAnimationRepeat(final Animation animation) {
    }
}
