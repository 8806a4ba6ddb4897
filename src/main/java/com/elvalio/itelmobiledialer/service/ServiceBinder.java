/*
 * Binder holding a reference to the service; it declares no methods of its own.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.Binder;

final class ServiceBinder extends Binder {
    private final DialerService service;

    ServiceBinder(DialerService service) {
        super();
        this.service = service;
    }
}
