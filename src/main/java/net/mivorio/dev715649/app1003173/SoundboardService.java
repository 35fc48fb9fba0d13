/*
 * Runs a soundboard on top of AudioService: onStartCommand maps each soundboard action string to a
 * playback method, and the get…Action methods return those same strings so intents built from them
 * come back here. Audio focus is requested and released through focusListener, using a cached
 * AudioFocusRequest on API 26 and up and a stream type below it, and focusState records the
 * outcome. A receiver registered in onCreate and removed in onDestroy turns headphone
 * disconnection into a PAUSE dispatch. Most playback lifecycle hooks are left empty.
 */
package net.mivorio.dev715649.app1003173;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

@SuppressWarnings("WeakerAccess")
public class SoundboardService extends AudioService {
    /**
     * Built lazily by buildAudioFocusRequest and then kept, so requesting and abandoning focus
     * pass the same instance; null until first needed.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, so onDestroy must unregister from that same
            // context; a failure here only loses pause-on-unplug.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignored) {
            //If pause for headphone disconnection isn't working, just gracefully fail
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ignored) {
            //Shouldn't really happen, but if registerReceiver is failing unregisterReceiver will also most likely fail
        }
    }

    // Dispatch the actions sent to this service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing to handle without an intent
        if (intent == null) return Service.START_NOT_STICKY;

        // Handle all the possible actions of this service
        String action = intent.getAction();
        // These strings must match the get…Action values below; an action that matches none of
        // them falls through and does nothing.
        if ("net.mivorio.dev715649.app1003173.soundboard.action.PLAY".equals(action)) {
            play(intent);
        } else if ("net.mivorio.dev715649.app1003173.soundboard.action.PAUSE".equals(action)) {
            pause(true);
        } else if ("net.mivorio.dev715649.app1003173.soundboard.action.SKIP".equals(action)) {
            skip();
        } else if ("net.mivorio.dev715649.app1003173.soundboard.action.STOP".equals(action)) {
            stop();
        } else if ("net.mivorio.dev715649.app1003173.soundboard.action.REWIND".equals(action)) {
            rewind();
        } else if ("net.mivorio.dev715649.app1003173.soundboard.action.URL".equals(action)) {
            playUrl(intent);
        } else if ("net.mivorio.dev715649.app1003173.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            pauseIfPlaying();
        } else if ("net.mivorio.dev715649.app1003173.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            playIfPaused(intent);
        }

        //Return relevant service state
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a binder built around this instance, so they can work with the
        // service object directly instead of sending intents.
        return new LocalBinder<>(this);
    }

    @Override
    final void play(Intent intent) {
        //Restart the current sound from the beginning if it is already playing
        if (playerState == PlayerState.Playing && mediaControl != null && mediaControl.supports(MediaControl.MediaCommand.SEEK_TO))
            mediaControl.execute(0);

        // The base play still runs after the optional restart, with the same intent.
        super.play(intent);
    }

    @Override
    protected final void onTrackEvent(String source, long duration) {
        //Not implemented for SoundboardService
    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getStopRequestCode() {
        return 2;
    }

    //
    // Audio Focus handling
    //
    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        // Only reached from the API 26+ branches of the focus methods, since
        // AudioFocusRequest.Builder needs that level; delayed gain is accepted, and with
        // setWillPauseWhenDucked the listener, not the system, handles ducking.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    /**
     * This requests audio focus when the audio needs to be played
     */

    @Override
    final void requestAudioFocus() {
        boolean focusGranted = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Skips the request when focusState is already Focused or there is no listener; a
            // refused request leaves focusState unchanged, so the next call tries again.
            if (focusState != FocusState.Focused &&
                    focusListener != null &&
                    focusListener.requestFocus(buildAudioFocusRequest())) {
                focusGranted = true;
            }
        } else {
            if (focusState != FocusState.Focused &&
                    focusListener != null &&
                    focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusGranted = true;
            }
        }

        //Set the focus state, and we can continue on
        if (focusGranted) {
            focusState = FocusState.Focused;
        }
    }

    /**
     * This abandons audio focus when the audio stops playing
     */

    @Override
    final void abandonAudioFocus() {
        boolean focusAbandoned = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Mirrors requestAudioFocus: only abandons while Focused, passing the same cached
            // request that was granted earlier.
            if (focusState == FocusState.Focused &&
                    focusListener != null &&
                    focusListener.abandonFocus(buildAudioFocusRequest())) {
                focusAbandoned = true;
            }
        } else {
            if (focusState == FocusState.Focused &&
                    focusListener != null &&
                    focusListener.abandonFocus()) {
                focusAbandoned = true;
            }
        }

        //Set the focus state, and we can continue on
        if (focusAbandoned) {
            // If abandoning fails, focusState stays Focused, so a later call can try again.
            focusState = FocusState.NoFocus;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Runs once the player is prepared: marks the state Playing and shows a notification whose
        // text is the track name followed by the playing label in parentheses, so a track named
        // Bell shows as Bell, a space, then the label in brackets.
        setPlayerState(PlayerState.Playing);
        updateNotification(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    /**
     * These lifecycle hooks do nothing for the soundboard, and being final they cannot be given
     * behaviour by a subclass.
     */
    @Override
    final protected void onPlayStarted() {

    }

    @Override
    final protected void onPlayPaused() {

    }

    @Override
    final protected void onPlayStopped() {

    }

    @Override
    final protected void onPlayCompleted() {

    }

    @Override
    final protected void onSourceChanged(String string) {

    }

    @Override
    public final String getPlayAction() {
        // Must equal the PLAY string compared in onStartCommand, or intents built from it will be
        // ignored.
        return "net.mivorio.dev715649.app1003173.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "net.mivorio.dev715649.app1003173.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "net.mivorio.dev715649.app1003173.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "net.mivorio.dev715649.app1003173.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "net.mivorio.dev715649.app1003173.soundboard.action.REWIND";
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        final public void onReceive(Context context, Intent intent) {
            // The receiver is only registered for this action, so this check just guards the
            // dispatch.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The pause is routed by calling onStartCommand directly rather than by starting a
                // service, so the class named in the intent is not used to deliver it; the PAUSE
                // action leads to pause(true).
                Intent pauseIntent = new Intent("net.mivorio.dev715649.app1003173.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("net.mivorio.dev715649.app1003173.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };
}
