/*
 * Drives a two-stage slide for the profile form: as the first animation starts it hides the menu
 * and fills, labels and checks the form from the host's profile. When it ends, the form content is
 * moved into the profile layout, which then slides in from the right.
 */
package com.dorrelia.gui;

import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

final class SlideInAnimationListener implements Animation.AnimationListener {
    final VpnProfileForm host;

    SlideInAnimationListener(final VpnProfileForm host) {
        this.host = host;
    }

    @Override
    public final void onAnimationStart(final Animation animation) {
        this.host.activity.setMenuVisible(false);
        this.host.showForm();
        this.host.fillForm(this.host.profile);
        this.host.applyLabels();
        this.host.updateSaveButton();
    }

    @Override
    public final void onAnimationEnd(final Animation animation) {
        // Starts one parent width to the right (x 1.0 to 0.0, y fixed) and runs 300 ms with
        // acceleration.
        final Animation inAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inAnim.setDuration(300L);
        inAnim.setInterpolator(new AccelerateInterpolator());
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        ((ViewGroup) this.host.profileLayout.getParent()).removeView(this.host.profileContent);
        this.host.profileLayout.addView(this.host.profileContent, params);
        this.host.profileLayout.startAnimation(inAnim);
        MainActivity.findEditText(this.host.nameRow).requestFocus();
    }

    @Override
    public final void onAnimationRepeat(final Animation animation) {
    }
}
