/*
 * Carries a cache entry's source address and file path from the deletion request to its result,
 * then updates AudioCacheService's entry and broadcasts the outcome.
 */
package com.fenviren.juzamma;

/**
 * Ends a deletion that FileCheckTask ran for one cache entry: when the file is gone the entry is
 * marked not downloaded and READY, and DELETED is broadcast; otherwise an error is broadcast.
 */
final class DeleteCallback {
    final AudioCacheService service;
    final String srcUri;
    final String filePath;

    DeleteCallback(AudioCacheService service, String srcUri, String filePath) {
        this.service = service;
        this.srcUri = srcUri;
        this.filePath = filePath;
    }

    /**
     * Clears the downloaded flag before setting READY, then broadcasts with both the source
     * address and the file path.
     */
    final void onFileChecked(boolean deleted) {
        if (deleted) {
            service.setDownloaded(srcUri, false);
            service.setState(srcUri, CacheState.READY);
            service.sendDeletedBroadcast(srcUri, filePath);
        } else {
            // On failure the entry's state is left as it was, and the error is keyed by the file
            // path rather than by srcUri.
            service.sendErrorMessageBroadcast(filePath, "could not delete " + filePath);
        }
    }
}
