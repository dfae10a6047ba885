// Stand-in for the repackaged QuickAction popup library's QuickAction: a popup row of action
// items shown at an anchor view that reports the chosen item and closes.
package com.dorrelia.gui.widgets.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Each added action becomes one view, inflated from the item's layout and filled recursively with
 * its icon and title. A click passes the item's position in adding order and its id to the
 * listener, if one is set, then dismisses the popup, which show drops down from the anchor.
 */
public class QuickAction extends PopupWindow {
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final LinearLayout row;
    private final List<ActionItem> items = new ArrayList<ActionItem>();
    private OnActionItemClickListener listener;

    public QuickAction(Context context) {
        super(context);
        this.context = context;
        row = new LinearLayout(context);
        setContentView(row);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public ActionItem getActionItem(int pos) {
        return items.get(pos);
    }

    public void addActionItem(final ActionItem item) {
        final int pos = items.size();
        items.add(item);
        View view = LayoutInflater.from(context).inflate(item.layoutId, row, false);
        fill(view, item);
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(QuickAction.this, pos, item.actionId);
                }
                dismiss();
            }
        });
        row.addView(view);
    }

    /** Puts the item's icon and title into the image and text views of its layout. */
    private static void fill(View view, ActionItem item) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(item.icon);
        } else if (view instanceof TextView) {
            ((TextView) view).setText(item.title);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            fill(((ViewGroup) view).getChildAt(i), item);
        }
    }

    public void show(View anchor, int yOffset) {
        showAsDropDown(anchor, 0, yOffset);
    }
}
