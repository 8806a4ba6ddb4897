/*
 * Gets a push registration id through PushRegistrar and commits it to the service preferences as
 * "gcm_registration_id"; a null id leaves any stored value in place.
 */
package com.elvalio.itelmobiledialer.service;

final class ProvisionHelper {
    final DialerService service;

    ProvisionHelper(DialerService service) {
        super();
        this.service = service;
    }

    void register() {
        String registrationId = PushRegistrar.register(this.service);
        if(registrationId != null) {
            this.service.preferences.edit().putString("gcm_registration_id", registrationId).commit();
        }
    }
}
