package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles loader results, but only for the file named in loadingFileName; results for any other
 * name are dropped.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
   final AudioCacheService service;

   public  AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
      super();
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fenviren.juzamma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
         String fileName = intent.getStringExtra("com.fenviren.juzamma.extra.FILENAME");
         if (fileName != null && fileName.equals(this.service.loadingFileName)) {
            this.service.loadedFileName = fileName;
            // The whole cache is replaced by the map from the broadcast. loadedFileName is updated
            // so that later requestLoad calls compare against this file.
            this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.fenviren.juzamma.extra.AUDIO_CACHE");
            if (fileName.equals(this.service.pendingFileName)) {
               this.service.pendingFileName = "";
            }

            // The new map needs its own listener; the one on the replaced map does not carry over.
            this.service.cache.setListener(new LoadCallback(this));
            this.service.sendLoadedBroadcast(fileName);
            this.service.loading = false;
            this.service.loadingFileName = "";
         }
      } else if ("com.fenviren.juzamma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
         String fileName = intent.getStringExtra("com.fenviren.juzamma.extra.FILENAME");
         // On CANCELLED or ERROR, loadedFileName and the existing cache stay unchanged.
         if (fileName != null && fileName.equals(this.service.loadingFileName)) {
            this.service.sendCancelledBroadcast(fileName);
            this.service.loading = false;
            this.service.loadingFileName = "";
         }
      } else if ("com.fenviren.juzamma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
         String fileName = intent.getStringExtra("com.fenviren.juzamma.extra.FILENAME");
         if (fileName != null && fileName.equals(this.service.loadingFileName)) {
            this.service.sendErrorBroadcast();
            this.service.loading = false;
            this.service.loadingFileName = "";
         }
      }

   }
}
