/*
 * Saves the device's audio mode, ringer mode and speakerphone flag in static fields and restores
 * them later. It also switches the mode to in-communication for calls. saveAudioState must run
 * before restoreAudioState, because only saveAudioState assigns the shared audioManager. An
 * instance can hold a MediaPlayer, which stopPlayer stops if one is set.
 */
package com.selsafen.sip.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Build;

import com.selsafen.ui2.MainActivity;

public final class AudioRouteManager {

   static AudioManager audioManager;
   static int savedMode;
   static int savedRingerMode;
   static boolean savedSpeakerphoneOn;
   static ToneGenerator toneGenerator = null;
   public MediaPlayer mediaPlayer = null;

   public AudioRouteManager() {
   }

   public static void saveAudioState() {
      audioManager = (AudioManager) MainActivity.appContext.getSystemService(Context.AUDIO_SERVICE);
      savedMode = audioManager.getMode();
      savedRingerMode = audioManager.getRingerMode();
      savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();

   }

   /**
    * The saved speakerphone flag is cleared first, so the speaker ends up off whatever state was
    * saved.
    */
   public static void restoreAudioState() {
      if (savedSpeakerphoneOn) {
         savedSpeakerphoneOn = false;
      }

      audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
      audioManager.setMode(savedMode);
      audioManager.setRingerMode(savedRingerMode);

   }

   public static void enterCallAudioMode() {

         AudioManager manager = (AudioManager) MainActivity.appContext.getSystemService(Context.AUDIO_SERVICE);
         // The result is discarded, so the mode below is set the same way on every device.
         AudioRouteManager.isSamsungDevice();

     manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
   }

   /**
    * Lower-cases the manufacturer and looks for the substring. Any exception, such as a null
    * manufacturer, yields false.
    */
   private static boolean isSamsungDevice() {
      try {
         if (Build.MANUFACTURER.toLowerCase().indexOf("samsung") != -1) {
            return true;
         }
      } catch (Exception ignored) {
      }

      return false;
   }


   public final void stopPlayer() {
      if (this.mediaPlayer != null) {
         this.mediaPlayer.stop();
      }
   }
}
