/*
 * Passes each state change of the service's cache map on twice: first as a broadcast from the
 * service, then to the listener set on the service, if any.
 */
package com.fenviren.juzamma;

/**
 * Listens to the service's own cache map: each state change goes out as a STATUS_CHANGE broadcast
 * and to the listener set on the service.
 */
final class CacheCallback implements CacheListener {
    final AudioCacheService service;

    CacheCallback(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public final void onStateChanged(String srcUri, CacheState state) {
        service.sendStatusBroadcast(srcUri, state);
        // The listener is read on every call, so setting or clearing it takes effect at once.
        if (service.listener != null) {
            service.listener.onStateChanged(srcUri, state);
        }
    }
}
