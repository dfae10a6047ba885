// Stand-in for the repackaged switch-button library's SwitchButton: a CompoundButton drawn as a
// track with a thumb that sits right when checked; a tap toggles it and calls its listener.
package com.dorrelia.gui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class SwitchButton extends CompoundButton {
    private GradientDrawable thumb;
    private GradientDrawable track;
    private OnCheckedChangeListener listener;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
        applyDefaults();
    }

    public void applyStyle() {
        setBackground(null);
        setButtonDrawable(null);
        setupThumb();
        setupTrack();
    }

    public void applyDefaults() {
        setClickable(true);
        setFocusable(true);
        setSwitchState(false);
    }

    public void setupThumb() {
        thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(Color.WHITE);
        thumb.setStroke(1, Color.LTGRAY);
        invalidate();
    }

    public void setupTrack() {
        track = new GradientDrawable();
        track.setCornerRadius(1000);
        invalidate();
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    /** Shows a stored state without calling the listener. */
    public void setSwitchState(boolean checked) {
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec), resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        int w = getWidth();
        track.setColor(isChecked() ? Color.rgb(111, 193, 44) : Color.rgb(176, 176, 176));
        track.setBounds(0, 0, w, h);
        track.draw(canvas);
        int inset = h / 10;
        // The thumb jumps straight to its checked or unchecked end, where the library's switch
        // slides it there with an animation.
        int left = isChecked() ? w - h + inset : inset;
        thumb.setBounds(left, inset, left + h - 2 * inset, h - inset);
        thumb.draw(canvas);
    }
}
