/*
 * Specialises the shared audio service for the soundboard by supplying its action strings, its
 * media usage and foreground type, and its audio focus handling. Intents reach onStartCommand,
 * which maps each known action string to a playback method inherited from the base service. Focus
 * is requested as transient with ducking; on API 26 and later it goes through one lazily built
 * AudioFocusRequest that is reused for both gaining and abandoning. A receiver registered in
 * onCreate and unregistered in onDestroy turns "becoming noisy" broadcasts into a PAUSE command.
 */
package com.telrero.dev2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	protected AudioFocusRequest focusRequest = null;

	@Override
	final void requestFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// focusState becomes Focused only when the helper reports success, so a null helper or
			// a refused request leaves the state as it was and a later call tries again.
			if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(getFocusRequest())) {
				focusState = FocusState.Focused;
			}
		} else {
			if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
				focusState = FocusState.Focused;
			}
		}
	}

	@Override
	final void releaseFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Abandons with the same cached request object that was used to gain focus, because on
			// API 26 and later the abandon call must match the original request.
			if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandonFocus(getFocusRequest())) {
				focusState = FocusState.NoFocus;
			}
		} else {
			if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandonFocus()) {
				focusState = FocusState.NoFocus;
			}
		}
	}

	/**
	 * The buffering, source, track, completion and error hooks take no action for this service.
	 */
	@Override
	protected final void onBufferingStarted() {
	}

	@Override
	protected final void onBufferingEnded() {
	}

	@Override
	protected final void onSourceChanged(String playbackUri) {
	}

	@Override
	protected final void onTrackUpdate(String track, long duration)
	{
	}

	@Override
	protected final void onPlaybackComplete() {
	}

	@Override
	protected final void onPlaybackError() {
	}

	/**
	 * Media usage and the media-playback foreground type present this service to the system as
	 * ordinary media playback.
	 */
	@Override
	final int getAudioType() {
		return AudioAttributes.USAGE_MEDIA;
	}

	@Override
	final int getServiceType() {
		return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
	}

	@Override
	public final String getPlayAction() {
		return "com.telrero.dev2.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.telrero.dev2.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.telrero.dev2.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.telrero.dev2.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.telrero.dev2.soundboard.action.REWIND";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a binder wrapping this instance, which lets them call the service
		// directly.
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// A failed registration is swallowed, so the service still starts but will not pause on
		// noisy output.
		try
		{
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch (Exception ignored)
		{
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try
		{
			// Unregistering a receiver that was never registered throws, which is ignored here.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception ignored)
		{
		}
	}

	// ----------------------------------------

	@Override
	final AudioFocusRequest getFocusRequest() {
		// Built on first use and cached; the request accepts delayed focus gain and asks to pause
		// rather than duck.
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusHelper)
					.build();
		}
		return focusRequest;
	}

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		public final void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				// Pause playback when the audio output is about to become noisy (e.g. headphones unplugged)
				Intent localIntent = new Intent("com.telrero.dev2.soundboard.action.PAUSE", null, context, AudioService.class);
				localIntent.putExtra("com.telrero.dev2.extra.IGNORE_PAUSE_IF_STOPPED", true);
				// Dispatched in-process through onStartCommand rather than sent to the system, so
				// the pause runs right away on the receiver's thread.
				onStartCommand(localIntent, 0, 0);
			}
		}
	};

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent is ignored, and so is any action not listed below; the service is still
		// returned as not sticky.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.telrero.dev2.soundboard.action.PLAY".equals(action))
			{
				play(intent);
			}
			else if ("com.telrero.dev2.soundboard.action.PAUSE".equals(action))
			{
				pause(true);
			}
			else if ("com.telrero.dev2.soundboard.action.SKIP".equals(action))
			{
				skip();
			}
			else if ("com.telrero.dev2.soundboard.action.STOP".equals(action))
			{
				stop();
			}
			else if ("com.telrero.dev2.soundboard.action.REWIND".equals(action))
			{
				rewind();
			}
			else if ("com.telrero.dev2.soundboard.action.URL".equals(action))
			{
				openUrl(intent);
			}
			else if ("com.telrero.dev2.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				pauseIfPlaying();
			}
			else if ("com.telrero.dev2.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				playIfPaused(intent);
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Called once the player has finished preparing, so only at this point is the state set to
		// Playing and the notification shown.
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getSoundTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

		showNotification();
	}

	/**
	 * Seeks back to the start first if a sound is already playing and the
	 * player supports seeking.
	 */
	@Override
	final void play(Intent intent)
	{
		// When a sound is already playing and the player supports seeking, it restarts from zero
		// before the base play handles the new intent.
		if (playbackState == PlaybackState.Playing && player != null && player.supports(MediaControls.PlaybackFeature.SEEK_TO))
		{
			player.seekTo(0);
		}

		super.play(intent);
	}
}
