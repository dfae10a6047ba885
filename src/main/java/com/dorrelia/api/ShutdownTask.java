package com.dorrelia.api;

/**
 * Runs disconnect on whichever thread executes this task.
 */
final class ShutdownTask implements Runnable {
   final DorreliaVpnService service;

   ShutdownTask(DorreliaVpnService service) {
      this.service = service;
   }

   @Override
   public final void run() {
      this.service.disconnect();
   }
}
