/*
 * Filters edits to a text field: an insertion is dropped whole if any of its characters is outside
 * the allowed set or if the text would grow past 100 characters. Returning null keeps the edit as
 * made, and returning the empty string inserts nothing.
 */
package com.dorrelia.gui;

import android.text.InputFilter;
import android.text.Spanned;

final class FieldInputFilter implements InputFilter {
   final LicenseDialog dialog;

   FieldInputFilter(LicenseDialog dialog) {
      this.dialog = dialog;
   }

   public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int destStart, int destEnd) {
      String result;
      String current;
      // When end is not above start nothing is inserted, as in a deletion, so the edit passes
      // untouched.
      if(end > start) {
         boolean allAllowed = true;

         for(int index = start; index < end; ++index) {
            char ch = source.charAt(index);
            boolean allowed;
            // Allowed are 65 to 90, 97 to 122 and 48 to 57, the ASCII capitals, small letters and
            // digits, plus the fifteen single codes below; anything else, a space included,
            // rejects the whole insertion.
            if(ch >= 65 && ch <= 90) {
               allowed = true;
            } else if(ch >= 97 && ch <= 122) {
               allowed = true;
            } else if(ch >= 48 && ch <= 57) {
               allowed = true;
            } else if(ch == 33) {
               allowed = true;
            } else if(ch == 64) {
               allowed = true;
            } else if(ch == 35) {
               allowed = true;
            } else if(ch == 36) {
               allowed = true;
            } else if(ch == 37) {
               allowed = true;
            } else if(ch == 94) {
               allowed = true;
            } else if(ch == 38) {
               allowed = true;
            } else if(ch == 42) {
               allowed = true;
            } else if(ch == 58) {
               allowed = true;
            } else if(ch == 61) {
               allowed = true;
            } else if(ch == 44) {
               allowed = true;
            } else if(ch == 46) {
               allowed = true;
            } else if(ch == 95) {
               allowed = true;
            } else if(ch == 43) {
               allowed = true;
            } else if(ch == 45) {
               allowed = true;
            } else {
               allowed = false;
            }

            if(!allowed) {
               allAllowed = false;
               break;
            }
         }

         if(!allAllowed) {
            result = "";
         } else {
            // The length is checked on the text as it would be after the edit: the part before
            // destStart, then the insertion, then the part from destEnd on.
            current = dest.toString();
            String prefix = current.substring(0, destStart);
            CharSequence inserted = source.subSequence(start, end);
            String withInsert = prefix + inserted;
            String suffix = current.substring(destEnd);
            String combined = withInsert + suffix;
            // Example: 98 characters with nothing selected plus a 3-character paste gives 101, so
            // the paste is dropped entirely rather than cut to 2; exactly 100 passes.
            if(combined.length() > 100) {
               result = "";
            } else {
               result = null;
            }
         }
      } else {
         result = null;
      }

      return result;
   }
}
