package com.fenviren.juzamma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles saver results for the file named in savingFileName only. Every outcome, including
 * CANCELLED and ERROR, clears the saving state and then starts the pending load. A requested
 * switch therefore goes ahead even when the save fails.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
   final AudioCacheService service;

   public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
      super();
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fenviren.juzamma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
         String fileName = intent.getStringExtra("com.fenviren.juzamma.extra.FILENAME");
         if (fileName != null && fileName.equals(this.service.savingFileName)) {
            this.service.sendSavedBroadcast(fileName);
            this.service.saving = false;
            // Saving is cleared before startLoading, which itself skips only a name already being
            // loaded.
            this.service.savingFileName = "";
            if (this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
               this.service.startLoading(this.service.pendingFileName);
               this.service.pendingFileName = "";
            }
         }
      } else if ("com.fenviren.juzamma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
         String fileName = intent.getStringExtra("com.fenviren.juzamma.extra.FILENAME");
         if (fileName != null && fileName.equals(this.service.savingFileName)) {
            this.service.sendCancelledBroadcast(fileName);
            this.service.saving = false;
            this.service.savingFileName = "";
            if (this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
               this.service.startLoading(this.service.pendingFileName);
               this.service.pendingFileName = "";
            }
         }
      } else if ("com.fenviren.juzamma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
         String fileName = intent.getStringExtra("com.fenviren.juzamma.extra.FILENAME");
         if (fileName != null && fileName.equals(this.service.savingFileName)) {
            this.service.sendErrorBroadcast();
            this.service.saving = false;
            this.service.savingFileName = "";
            if (this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
               this.service.startLoading(this.service.pendingFileName);
               this.service.pendingFileName = "";
            }
         }
      }

   }
}
