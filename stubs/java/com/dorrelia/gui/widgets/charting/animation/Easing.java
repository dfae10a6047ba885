// Stand-in for the repackaged charting library (MPAndroidChart style, names as called):
// the easing of an animation.
package com.dorrelia.gui.widgets.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {
    public enum EasingOption implements TimeInterpolator {
        EaseInOutQuad;

        @Override
        public float getInterpolation(float t) {
            return t < 0.5f ? 2 * t * t : 1 - 2 * (1 - t) * (1 - t);
        }
    }
}
