package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates entries from downloader broadcasts. Only URIs that already have an entry in the
 * service's current cache are touched, and others are ignored.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
   final AudioCacheService service;

   public  AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
      super();
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // This is a separate if, not an else-if. The actions are distinct, so at most one branch
      // still runs per broadcast.
      if ("com.fenviren.juzamma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
         String srcUri = intent.getStringExtra("com.fenviren.juzamma.extra.FROM_URI");
         if (srcUri != null && srcUri.length() > 0 && this.service.cache.hasItem(srcUri)) {
            String destPath = intent.getStringExtra("com.fenviren.juzamma.extra.TO_PATH");
            this.service.cache.setState(srcUri, CacheState.DOWNLOADING);
            this.service.sendDownloadingBroadcast(srcUri, destPath);
         }
      }

      if ("com.fenviren.juzamma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
         String srcUri = intent.getStringExtra("com.fenviren.juzamma.extra.FROM_URI");
         if (srcUri != null && srcUri.length() > 0 && this.service.cache.hasItem(srcUri)) {
            String destPath = intent.getStringExtra("com.fenviren.juzamma.extra.TO_PATH");
            // Marking the entry as downloaded comes before the DOWNLOADED state and the broadcast,
            // so listeners see a complete entry.
            this.service.cache.setDownloaded(srcUri, true);
            this.service.cache.setState(srcUri, CacheState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.fenviren.juzamma.extra.AUTOPLAY", false);
            this.service.sendDownloadedBroadcast(srcUri, destPath, autoplay);
         }
      } else if ("com.fenviren.juzamma.FileDownloader.broadcast.CANCELLED".equals(action)) {
         String srcUri = intent.getStringExtra("com.fenviren.juzamma.extra.FROM_URI");
         if (srcUri != null && srcUri.length() > 0 && this.service.cache.hasItem(srcUri)) {
            // A cancelled download only changes the state; no broadcast is sent.
            this.service.cache.setState(srcUri, CacheState.CANCELLED);
         }
      } else if ("com.fenviren.juzamma.FileDownloader.broadcast.ERROR".equals(action)) {
         String srcUri = intent.getStringExtra("com.fenviren.juzamma.extra.FROM_URI");
         if (srcUri != null && srcUri.length() > 0 && this.service.cache.hasItem(srcUri)) {
            this.service.cache.setState(srcUri, CacheState.ERROR);
            String errorMessage = intent.getStringExtra("com.fenviren.juzamma.extra.ERROR_MESSAGE");
            // A non-empty error message is forwarded; otherwise a plain error broadcast with an
            // empty EXTRA_FILE is sent.
            if (errorMessage != null && errorMessage.length() > 0) {
               this.service.sendFileErrorBroadcast(errorMessage);
            } else {
               this.service.sendErrorBroadcast();
            }
         }
      }

   }
}
