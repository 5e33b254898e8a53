/*
 * Forwards each state change of the loaded cache map to AudioCacheService, first as a status
 * broadcast and then to the service's listener if one is set.
 */
package com.fenviren.juzamma;

/**
 * Listens to a cache map that the loader receiver put in place, as CacheCallback does for the
 * service's first map.
 */
final class LoadCallback implements CacheListener {
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    LoadCallback(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onStateChanged(String srcUri, CacheState state) {
        receiver.service.sendStatusBroadcast(srcUri, state);
        // The listener is optional; when it is null, only the direct call is skipped and the
        // broadcast has already gone out.
        if (receiver.service.listener != null) {
            receiver.service.listener.onStateChanged(srcUri, state);
        }
    }
}
