package com.jalvomex.nadadering.mobilelegends;

import android.app.IntentService;
import android.content.Intent;

/**
 * Makes a track the phone's ringtone, notification sound or alarm.
 */
public class SetRingtoneService extends IntentService {
  public static final String AUDIO_ITEM = "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM";
  public static final String AUDIO_FOLDER = "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER";
  public static final String RINGTONE_TYPE = "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE";
  public static final String RINGTONE_SET = "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET";
  public static final String ERROR = "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException("TODO(playback)"); }
}
