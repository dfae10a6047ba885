/*
 * Binder returned to local clients so they can reach the bound DorreliaVpnService directly through
 * getService.
 */
package com.dorrelia.api;

import android.os.Binder;

public final class LocalBinder extends Binder {
   final DorreliaVpnService service;

   protected LocalBinder(DorreliaVpnService service) {
      this.service = service;
   }

   public final DorreliaVpnService getService() {
      return this.service;
   }
}
