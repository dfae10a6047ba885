/*
 * Spinner adapter over a fixed string array that draws both the closed spinner and its drop-down
 * rows in the given typeface and one text color. The closed view uses textSize, which is 18 unless
 * changed. Drop-down rows use 16, a colored background and a fixed 40 dp height with the text
 * centered vertically.
 */
package com.dorrelia.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class TextSpinnerAdapter extends ArrayAdapter {
   /**
    * The same array is handed to ArrayAdapter, so its count and the positions used here agree.
    */
   String[] items;
   Context context;
   private Typeface typeface;
   /**
    * Passed to setTextSize as an int, which widens to the float overload and so counts in scaled
    * pixels.
    */
   int textSize;

   public TextSpinnerAdapter(Context context, String[] items, Typeface typeface) {
      super(context, android.R.layout.simple_spinner_dropdown_item, items);
      this.items = items;
      this.context = context;
      this.textSize = 18;
      this.typeface = typeface;
   }

   public final View getDropDownView(int position, View convertView, ViewGroup parent) {
      // Both views inflate the same plain spinner item layout and reuse any convertView they are
      // given, styling it again on every call.
      if(convertView == null) {
         LayoutInflater inflater = LayoutInflater.from(this.context);
         convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
      }

      TextView textView = convertView.findViewById(android.R.id.text1);
      textView.setText(this.items[position]);
      textView.setTextColor(Color.parseColor("#2d3e54"));
      float dropDownTextSize = 16.0F;
      textView.setTextSize(dropDownTextSize);
      textView.setTypeface(this.typeface);
      textView.setBackgroundColor(Color.parseColor("#e8eff2"));
      // Example: 40 dp at density 2.0 gives 80 px, and the cast truncates any
      // fraction.
      float heightDp = 40.0F;
      int heightPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, this.context.getResources().getDisplayMetrics());
      AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, heightPx);
      textView.setGravity(Gravity.CENTER_VERTICAL);
      textView.setLayoutParams(params);
      return convertView;
   }

   public final View getView(int position, View convertView, ViewGroup parent) {
      if(convertView == null) {
         LayoutInflater inflater = LayoutInflater.from(this.context);
         convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
      }

      TextView textView = convertView.findViewById(android.R.id.text1);
      textView.setText(this.items[position]);
      textView.setTextColor(Color.parseColor("#2d3e54"));
      textView.setTextSize(this.textSize);
      textView.setTypeface(this.typeface);
      return convertView;
   }
}
