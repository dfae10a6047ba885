/*
 * BaseCallback subclass that only keeps a reference to its DorreliaVpnService.
 */
package com.dorrelia.api;

import com.dorrelia.api.callback.BaseCallback;

final class TunCallback extends BaseCallback
{
    final DorreliaVpnService service;

    TunCallback(DorreliaVpnService service)
    {
        this.service = service;
    }
}
