// Stand-in for the repackaged charting library (MPAndroidChart style, names as called):
// what both charts share: the description, the legend and the animation phase.
package com.dorrelia.gui.widgets.charting.charts;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dorrelia.gui.widgets.charting.components.Component;

import java.util.List;

public abstract class Chart extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Component legend = new Component();
    protected String description = "";
    protected float phase = 1;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    public Component getLegend() {
        return legend;
    }

    public void s() {
    }

    protected float sp(float size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
    }

    protected void animateWith(TimeInterpolator easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(1000);
        animator.setInterpolator(easing);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        phase = 0;
        animator.start();
    }

    /** Draws the description at the bottom right and, when on, the legend at the bottom left. */
    protected void drawDecorations(Canvas canvas, List<String> labels, List<Integer> colors) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(sp(10));
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(Color.BLACK);
        canvas.drawText(description, getWidth() - sp(4), getHeight() - sp(4), paint);
        paint.setTextAlign(Paint.Align.LEFT);
        float x = sp(4);
        for (int i = 0; legend.enabled && i < labels.size(); i++) {
            paint.setColor(colors.get(i % colors.size()));
            canvas.drawRect(x, getHeight() - sp(12), x + sp(8), getHeight() - sp(4), paint);
            paint.setColor(legend.textColor);
            canvas.drawText(labels.get(i), x + sp(10), getHeight() - sp(4), paint);
            x += sp(18) + paint.measureText(labels.get(i));
        }
    }
}
