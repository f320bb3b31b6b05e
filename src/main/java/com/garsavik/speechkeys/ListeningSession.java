/*
 * Base class that turns a headset's hook or play/pause button into start and stop requests,
 * through a MediaSession made active at construction. While started, it also reports Bluetooth SCO
 * audio connecting and disconnecting. The running flag, changed only by start and stop, decides
 * which request a button press sends; subclasses decide what the requests do.
 */
package com.garsavik.speechkeys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.view.KeyEvent;

public abstract class ListeningSession {
  private final Context context;
  final MediaSession mediaSession;
  private boolean running = false;

  private final BroadcastReceiver scoReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent intent) {
      int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
      if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
        onConnected();
      } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
        onDisconnected();
      }
    }
  };

  public ListeningSession(Context context) {
    this.context = context;
    mediaSession = new MediaSession(context, "ListeningSession");
    mediaSession.setCallback(new MediaSession.Callback() {
      @Override
      public boolean onMediaButtonEvent(Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A missing key event gives code 0 and falls through to the default handling, like any
        // other key.
        int code = event == null ? 0 : event.getKeyCode();
        if (code != KeyEvent.KEYCODE_HEADSETHOOK && code != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
          return super.onMediaButtonEvent(intent);
        }
        // Only the first down event toggles, so a held button or its up event does not fire twice.
        // Returning true still consumes both.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
          if (running) {
            onStopRequested();
          } else {
            onStartRequested();
          }
        }
        return true;
      }
    });
    setState(PlaybackState.STATE_PAUSED);
    mediaSession.setActive(true);
  }

  public void start() {
    // The guards keep the receiver registered at most once; unregistering one that is not
    // registered would throw.
    if (running) return;
    running = true;
    context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
    setState(PlaybackState.STATE_PLAYING);
  }

  public void stop() {
    if (!running) return;
    running = false;
    context.unregisterReceiver(scoReceiver);
    setState(PlaybackState.STATE_PAUSED);
  }

  private void setState(int state) {
    mediaSession.setPlaybackState(new PlaybackState.Builder()
        .setActions(PlaybackState.ACTION_PLAY_PAUSE).setState(state, 0, 1f).build());
  }

  public abstract void onStartRequested();

  public abstract void onStopRequested();

  public abstract void onConnected();

  public abstract void onDisconnected();
}
