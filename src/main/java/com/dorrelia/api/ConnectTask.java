/*
 * Runs one connection attempt: it broadcasts CONNECTING, clears the service's stopping flag and
 * calls connect. Any exception is logged, broadcast as an error and followed by cleanup.
 */
package com.dorrelia.api;

import android.util.Log;

import com.dorrelia.api.model.ConnectionState;

final class ConnectTask implements Runnable {
   final DorreliaVpnService service;

   ConnectTask(DorreliaVpnService service) {
      this.service = service;
   }

   @Override
   public final void run() {
      try {
         this.service.broadcastStateOnly(ConnectionState.CONNECTING);
         this.service.setStopping(false);
         this.service.connect();
      } catch (Exception e) {
          Log.e("xnvpn","Connection Failed because " + e.toString());
         this.service.broadcastError("Connection Failed because " + e.getMessage());
         this.service.cleanup();
      }

   }
}
