// Stand-in for the repackaged float-label library's FloatLabeledEditText: a layout around its
// EditText child whose label floats above the field once the field holds text.
package com.dorrelia.gui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrelia.api.callback.MessageCallback;

public class FloatLabeledEditText extends LinearLayout {
    private final TextView label;
    private EditText editText;
    private int maxLength = Integer.MAX_VALUE;
    private MessageCallback callback;

    public FloatLabeledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        label = new TextView(context);
        label.setTextSize(12);
        label.setVisibility(INVISIBLE);
        addView(label, 0);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (editText == null && child instanceof EditText) {
            editText = (EditText) child;
            editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    if (s.length() > maxLength) {
                        s.delete(maxLength, s.length());
                        return;
                    }
                    label.setVisibility(s.length() > 0 ? VISIBLE : INVISIBLE);
                    if (callback != null) {
                        callback.onMessage(s.toString());
                    }
                }
            });
        }
    }

    /** Limits the length of the field's text. */
    public void setMaxLength(int length) {
        maxLength = length;
        if (editText != null && editText.length() > length) {
            editText.getText().delete(length, editText.length());
        }
    }

    public TextView getLabel() {
        return label;
    }

    public void setHint(String text, Typeface typeface) {
        label.setText(text);
        label.setTypeface(typeface);
        if (editText != null) {
            editText.setHint(text);
        }
    }

    /** Hands on the field's text after each change. */
    public void setTextChangedCallback(MessageCallback callback) {
        this.callback = callback;
    }
}
