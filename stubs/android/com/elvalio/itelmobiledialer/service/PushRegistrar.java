// Plain stand-in for the push (GCM) registration service: it hands out a locally made id, no network.
package com.elvalio.itelmobiledialer.service;

import android.content.Context;

import java.util.UUID;

final class PushRegistrar {
    private PushRegistrar() {
    }

    static String register(Context context) {
        return "local-" + UUID.randomUUID().toString();
    }
}
