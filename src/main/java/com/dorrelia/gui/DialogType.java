/*
 * The three license dialog modes that ConfirmClickListener branches on.
 */
package com.dorrelia.gui;

public enum DialogType {
   EVALUATE,
   PURCHASE,
   ACTIVATE;
}
