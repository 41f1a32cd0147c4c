/*
 * Drives SoundboardService directly, without Host. setUp registers a 1000 ms sound for each URI,
 * captures each MediaPlayer Robolectric creates and builds a created service. send() hands the
 * service an action intent and runs the main looper so posted work finishes before the checks.
 * assertState checks the playback state, the focus state and whether the player is playing
 * together, and the tests walk the playback actions, focus changes, notifications, noisy-audio and
 * completion or error stops, binding and the declared intent receiver.
 */
package com.telrero.dev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.telrero.dev2.soundboard.action.";
    private static final Uri CHIME = Uri.parse("android.resource://com.telrero.dev2/raw/chime");
    private static final Uri DRUM = Uri.parse("android.resource://com.telrero.dev2/raw/drum");

    private Context context;
    private ShadowAudioManager audio;
    /**
     * The latest player created; SKIP is checked through it too.
     */
    private MediaPlayer mediaPlayer;
    private SoundboardService service;

    @Before
    public void setUp() {
        context = Host.context();
        audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        for (Uri uri : new Uri[] {CHIME, DRUM}) {
            // A 1000 ms duration with no preparation delay, so playing for 1100 ms runs past the
            // end in completionAndErrorStop.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Set before the service is built so that any player it creates is captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    private void send(String action, Uri data) {
        final Intent intent = new Intent(ACTION + action, data, context, SoundboardService.class);
        // Any data other than CHIME, null included, gets "Drum", which the notification title
        // checks depend on.
        intent.putExtra(AudioService.EXTRA_TITLE, CHIME.equals(data) ? "Chime" : "Drum");
        // Calling onStartCommand directly keeps the test on this one instance, whose fields it
        // reads.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advancing the looper clock moves playback, so after 400 ms the position is at least 400.
     */
    private void playFor(int millis) {
        send("PLAY", CHIME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String notificationTitle() {
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private void assertState(AudioService.PlaybackState playback, AudioService.FocusState focus) {
        assertEquals(playback, service.playbackState);
        assertEquals(focus, service.focusState);
        // Paused and Stopped both require that the player is not playing.
        assertEquals(playback == AudioService.PlaybackState.Playing, mediaPlayer.isPlaying());
    }

    @Test
    public void playStartsTheSoundWithFocusAndNotification() {
        send("PLAY", CHIME);

        assertState(AudioService.PlaybackState.Playing, AudioService.FocusState.Focused);
        // The request the service exposes must be the very one handed to AudioManager.
        assertSame(service.getFocusRequest(), audio.getLastAudioFocusRequest().audioFocusRequest);
        assertEquals("Chime (playing)", notificationTitle());
    }

    @Test
    public void playAgainRestartsFromTheStart() {
        playFor(400);
        assertTrue(mediaPlayer.getCurrentPosition() >= 400);

        send("PLAY", CHIME);

        assertEquals(0, mediaPlayer.getCurrentPosition());
        assertState(AudioService.PlaybackState.Playing, AudioService.FocusState.Focused);
    }

    @Test
    public void pausePausesAndGivesUpFocus() {
        playFor(400);

        send("PAUSE", null);

        assertState(AudioService.PlaybackState.Paused, AudioService.FocusState.NoFocus);
        assertSame(service.getFocusRequest(), audio.getLastAbandonedAudioFocusRequest());
        // Pausing keeps the position, so playIfPausedResumes expects playback to go on from 400.
        assertEquals(400, mediaPlayer.getCurrentPosition());
    }

    @Test
    public void playIfPausedResumes() {
        playFor(400);
        send("PAUSE", null);

        send("PLAY_IF_PAUSED", null);

        assertState(AudioService.PlaybackState.Playing, AudioService.FocusState.Focused);
        assertEquals(400, mediaPlayer.getCurrentPosition());
    }

    @Test
    public void pauseIfPlayingPauses() {
        send("PLAY", CHIME);

        send("PAUSE_IF_PLAYING", null);

        assertState(AudioService.PlaybackState.Paused, AudioService.FocusState.NoFocus);
    }

    @Test
    public void stopReleasesFocusAndRemovesNotification() {
        send("PLAY", CHIME);

        send("STOP", null);

        assertState(AudioService.PlaybackState.Stopped, AudioService.FocusState.NoFocus);
        // Stop is expected to leave the foreground, remove the notification and stop the service
        // itself.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void rewindSeeksToTheStart() {
        playFor(400);

        send("REWIND", null);

        assertEquals(0, mediaPlayer.getCurrentPosition());
        assertState(AudioService.PlaybackState.Playing, AudioService.FocusState.Focused);
    }

    @Test
    public void skipPlaysTheNextTrackOfThePlaylist() {
        // With CHIME then DRUM loaded, SKIP after CHIME is expected to play the next entry, DRUM.
        AudioService.onPlaylistLoaded(new Playlist("p", "Sounds", Arrays.asList(CHIME.toString(), DRUM.toString()),
                Arrays.asList("Chime", "Drum"), Arrays.asList("", ""), Arrays.asList("", ""), 0, 0, null, null));
        send("PLAY", CHIME);

        send("SKIP", null);

        assertEquals(DRUM, shadowOf(mediaPlayer).getSourceUri());
        assertState(AudioService.PlaybackState.Playing, AudioService.FocusState.Focused);
        assertEquals("Drum (playing)", notificationTitle());
    }

    @Test
    public void urlOpensABrowser() {
        send("URL", Uri.parse("https://example.com/sounds"));

        final Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/sounds"), started.getData());
        // An activity started from a service needs FLAG_ACTIVITY_NEW_TASK, since it has no task of
        // its own.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void audioBecomingNoisyPauses() {
        send("PLAY", CHIME);

        // An ordinary broadcast, so the pause depends on a receiver the service registered itself.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();

        assertState(AudioService.PlaybackState.Paused, AudioService.FocusState.NoFocus);
    }

    @Test
    public void refusedFocusLeavesTheStateUnchanged() {
        // A refused focus request must leave the service stopped and the player without a data
        // source.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);

        send("PLAY", CHIME);

        assertState(AudioService.PlaybackState.Stopped, AudioService.FocusState.NoFocus);
        assertEquals(null, shadowOf(mediaPlayer).getDataSource());
    }

    @Test
    public void bindHandsOverTheService() {
        final ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(context, SoundboardService.class));

        assertSame(service, binder.getService());
    }

    @Test
    public void focusLossPausesAndGainResumes() {
        send("PLAY", CHIME);
        final AudioManager.OnAudioFocusChangeListener listener = service.getFocusRequest().getOnAudioFocusChangeListener();

        // A transient loss pauses but keeps focus, so a gain resumes; a full loss drops focus, and
        // PLAY_IF_PAUSED must then ask for it again.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertState(AudioService.PlaybackState.Paused, AudioService.FocusState.Focused);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertState(AudioService.PlaybackState.Playing, AudioService.FocusState.Focused);

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertState(AudioService.PlaybackState.Paused, AudioService.FocusState.NoFocus);
        send("PLAY_IF_PAUSED", null);
        assertState(AudioService.PlaybackState.Playing, AudioService.FocusState.Focused);
    }

    @Test
    public void completionAndErrorStop() {
        // 1100 ms passes the 1000 ms duration, so the completion stops playback.
        playFor(1100);
        assertState(AudioService.PlaybackState.Stopped, AudioService.FocusState.NoFocus);
        assertTrue(shadowOf(service).isForegroundStopped());

        send("PLAY", CHIME);
        shadowOf(mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertState(AudioService.PlaybackState.Stopped, AudioService.FocusState.NoFocus);
    }

    @Test
    public void intentReceiverIsRegisteredAndIgnoresIntents() throws Exception {
        final ComponentName receiver = new ComponentName(context, SoundboardIntentReceiver.class);
        // getReceiverInfo throws if the receiver is not declared, which fails this test.
        context.getPackageManager().getReceiverInfo(receiver, 0);
        context.sendBroadcast(new Intent(ACTION + "PLAY", CHIME).setComponent(receiver));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        // A PLAY sent straight to the receiver must neither start playback nor start any service.
        assertEquals(null, shadowOf((Application) context).getNextStartedService());
    }
}
