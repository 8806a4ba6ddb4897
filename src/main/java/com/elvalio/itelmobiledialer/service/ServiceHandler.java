/*
 * Plain Handler bound to the looper it is given; it adds no message handling.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.Handler;
import android.os.Looper;

final class ServiceHandler extends Handler {
    ServiceHandler(Looper looper) {
        super(looper);
    }
}
