/*
 * Checks that SetRingtoneService, started with a track, its folder and a ringtone type, copies the
 * track into the media store and makes it the default sound for that type. It also checks that a
 * track that can't be read produces an error broadcast. Before each test, listen registers a local
 * receiver that records each result action without its prefix. setSound starts the service, then
 * lets SystemServices deliver the start intent and idle the main looper until the first result
 * arrives.
 */
package nl.talrimex.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

  /**
   * Extras and broadcast actions share this prefix; stripping it turns PREFIX + "RINGTONE_SET"
   * into "RINGTONE_SET".
   */
  private static final String PREFIX = "nl.talrimex.apps.SetRingtoneService.";

  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> results = new ArrayList<>();
  /**
   * Building SystemServices resets the LocalBroadcastManager singleton, and field initializers run
   * before listen, so the receiver is registered on the fresh manager.
   */
  private final SystemServices system = new SystemServices();

  @Before
  public void listen() {
    IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
    filter.addAction(PREFIX + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        results.add(intent.getAction().substring(PREFIX.length()));
      }
    }, filter);
  }

  /** Starts the service as a screen does for the row's track. */
  private String setSound(AudioItem item, int type) throws Exception {
    // The loop in eachKindOfSoundBecomesTheDefault calls this three times, so results from the
    // earlier call must not be returned.
    results.clear();
    context.startService(new Intent(context, SetRingtoneService.class)
      .putExtra(PREFIX + "AUDIO_ITEM", item)
      .putExtra(PREFIX + "AUDIO_FOLDER", "Audio434379")
      .putExtra(PREFIX + "RINGTONE_TYPE", type));
    // Robolectric doesn't run started services itself; runUntil hands the intent to onStartCommand
    // and fails with "timed out" after ten seconds.
    system.runUntil(() -> !results.isEmpty());
    return results.get(0);
  }

  @Test
  public void eachKindOfSoundBecomesTheDefault() throws Exception {
    AudioItem chime = new AudioItem("chime.wav", "Chime", "", AudioItem.Type.ASSET);
    // These three arrays are parallel by index: for i = 1, TYPE_NOTIFICATION must land in the
    // Notifications folder with IS_NOTIFICATION set.
    String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
    String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
    int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
    byte[] asset;
    try (InputStream in = context.getAssets().open("Audio434379/chime.wav")) {
      asset = in.readAllBytes();
    }
    for (int i = 0; i < 3; i++) {
      assertEquals("RINGTONE_SET", setSound(chime, types[i]));
      Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
      try (Cursor row = context.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.RELATIVE_PATH, flags[i] }, null, null, null)) {
        assertTrue(row.moveToFirst());
        // RELATIVE_PATH carries a trailing slash, such as "Ringtones/", which is removed before
        // comparing.
        assertEquals(folders[i], row.getString(0).replace("/", ""));
        assertEquals(1, row.getInt(1));
      }
      try (InputStream copy = context.getContentResolver().openInputStream(sound)) {
        // The stored sound must match the asset byte for byte.
        assertArrayEquals(asset, copy.readAllBytes());
      }
    }
  }

  @Test
  public void aTrackThatCannotBeReadIsAnError() throws Exception {
    AudioItem gone = new AudioItem("http://localhost:8765/gone.wav", "Gone", "", AudioItem.Type.FILE);
    assertEquals("ERROR", setSound(gone, RingtoneManager.TYPE_ALARM));
  }
}
