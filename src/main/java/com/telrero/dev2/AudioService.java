package com.telrero.dev2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;

import java.io.IOException;

/**
 * Plays one sound at a time with a MediaPlayer, holding audio focus while it plays and a
 * foreground notification whose actions come back to the service as start commands.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
	public static final String EXTRA_TITLE = "com.telrero.dev2.extra.TITLE";

	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	enum FocusState
	{
		Focused, NoFocus
	}

	enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	/**
	 * Handed over by the playlist managers from their worker threads; SKIP plays its tracks.
	 */
	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}

	protected FocusHelper focusHelper;
	protected FocusState focusState = FocusState.NoFocus;
	protected PlaybackState playbackState = PlaybackState.Stopped;
	protected MediaControls player;

	private Uri source;
	private String title;
	private String notificationText;

	abstract void requestFocus();

	abstract void releaseFocus();

	abstract int getAudioType();

	abstract int getServiceType();

	abstract AudioFocusRequest getFocusRequest();

	protected abstract void onBufferingStarted();

	protected abstract void onBufferingEnded();

	protected abstract void onSourceChanged(String playbackUri);

	protected abstract void onTrackUpdate(String track, long duration);

	protected abstract void onPlaybackComplete();

	protected abstract void onPlaybackError();

	public abstract String getPlayAction();

	public abstract String getPauseAction();

	public abstract String getStopAction();

	public abstract String getSkipAction();

	public abstract String getRewindAction();

	@Override
	public void onCreate()
	{
		super.onCreate();

		focusHelper = new FocusHelper((AudioManager) getSystemService(AUDIO_SERVICE));

		final MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public final void onCompletion(MediaPlayer mp)
			{
				stop();
				onPlaybackComplete();
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			public final boolean onError(MediaPlayer mp, int what, int extra)
			{
				stop();
				onPlaybackError();
				return true;
			}
		});
		mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener()
		{
			public final boolean onInfo(MediaPlayer mp, int what, int extra)
			{
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
				{
					onBufferingStarted();
				}
				else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
				{
					onBufferingEnded();
				}
				return false;
			}
		});
		// The player tells onPrepared when a sound is ready to start.
		player = new MediaControls(mediaPlayer, this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		player.release();
	}

	final AudioAttributes getAudioAttributes()
	{
		return new AudioAttributes.Builder().setUsage(getAudioType()).build();
	}

	/**
	 * Starts the intent's sound (its data, titled by EXTRA_TITLE) unless it is the one already
	 * loaded; with the loaded sound, or no data, a paused sound resumes. Nothing plays while the
	 * focus is refused.
	 */
	void play(Intent intent)
	{
		final Uri uri = intent.getData();
		final boolean newSource = uri != null && !uri.equals(source);

		if (newSource || playbackState == PlaybackState.Paused)
		{
			requestFocus();
			if (focusState == FocusState.Focused)
			{
				if (newSource)
				{
					source = uri;
					title = intent.getStringExtra(EXTRA_TITLE);
					setPlaybackState(PlaybackState.Preparing);
					try
					{
						player.open(this, uri, getAudioAttributes());
						onSourceChanged(uri.toString());
					}
					catch (IOException e)
					{
						stop();
						onPlaybackError();
					}
				}
				else
				{
					setPlaybackState(PlaybackState.Playing);
				}
			}
		}
	}

	/**
	 * A pause asked for by the user gives up the focus too; one caused by a focus loss keeps it,
	 * so that the gain that follows resumes.
	 */
	final void pause(boolean abandonFocus)
	{
		if (playbackState == PlaybackState.Playing)
		{
			setPlaybackState(PlaybackState.Paused);
			if (abandonFocus)
			{
				releaseFocus();
			}
		}
	}

	/**
	 * Plays the playlist's track after the current sound (the first one if the sound is not in
	 * it); after the last track there is nothing to skip to.
	 */
	final void skip()
	{
		final Playlist list = playlist;
		if (list != null)
		{
			final int next = list.files.indexOf(String.valueOf(source)) + 1;
			if (next < list.files.size())
			{
				final Intent intent = new Intent(getPlayAction(), Uri.parse(list.files.get(next)));
				intent.putExtra(EXTRA_TITLE, list.titles.get(next));
				play(intent);
			}
		}
	}

	final void stop()
	{
		setPlaybackState(PlaybackState.Stopped);
		source = null;
		releaseFocus();
		stopForeground(true);
		stopSelf();
	}

	final void rewind()
	{
		if (player.supports(MediaControls.PlaybackFeature.SEEK_TO))
		{
			player.seekTo(0);
		}
	}

	final void openUrl(Intent intent)
	{
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW, intent.getData());
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(browserIntent);
	}

	final void pauseIfPlaying()
	{
		pause(true);
	}

	final void playIfPaused(Intent intent)
	{
		if (playbackState == PlaybackState.Paused)
		{
			play(intent);
		}
	}

	/**
	 * Moves the player along: Playing starts it (a sound that was preparing is announced through
	 * onTrackUpdate), Paused pauses it and Stopped drops its source.
	 */
	final void setPlaybackState(PlaybackState state)
	{
		if (state == PlaybackState.Playing)
		{
			player.start();
			if (playbackState == PlaybackState.Preparing)
			{
				onTrackUpdate(getSoundTitle(), player.getDuration());
			}
		}
		else if (state == PlaybackState.Paused)
		{
			player.pause();
		}
		else if (state == PlaybackState.Stopped)
		{
			player.stop();
		}
		playbackState = state;
	}

	final String getSoundTitle()
	{
		return title;
	}

	final void setNotificationText(String text)
	{
		notificationText = text;
	}

	final void showNotification()
	{
		final Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(notificationText)
				.setCategory(Notification.CATEGORY_TRANSPORT)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOngoing(true)
				.setShowWhen(false)
				.addAction(android.R.drawable.ic_media_rew, "Rewind", actionIntent(getRewindAction()))
				.addAction(android.R.drawable.ic_media_play, "Play", actionIntent(getPlayAction()))
				.addAction(android.R.drawable.ic_media_pause, "Pause", actionIntent(getPauseAction()))
				.addAction(android.R.drawable.ic_media_next, "Skip", actionIntent(getSkipAction()))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", actionIntent(getStopAction()))
				.setStyle(new MediaStyle())
				.build();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			startForeground(NOTIFICATION_ID, notification, getServiceType());
		}
		else
		{
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	private PendingIntent actionIntent(String action)
	{
		return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Asks AudioManager for the focus and gives it back, each call telling whether it was granted
	 * or succeeded; it is also the listener of the requests.
	 */
	final class FocusHelper implements AudioManager.OnAudioFocusChangeListener
	{
		private final AudioManager audioManager;

		FocusHelper(AudioManager audioManager)
		{
			this.audioManager = audioManager;
		}

		final boolean requestFocus(AudioFocusRequest request)
		{
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		final boolean requestFocus(int durationHint)
		{
			return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		final boolean abandonFocus(AudioFocusRequest request)
		{
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		final boolean abandonFocus()
		{
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		/**
		 * Gains are positive, losses negative. A permanent loss ends the focus; after a transient
		 * one the system gives it back with a gain.
		 */
		@Override
		public final void onAudioFocusChange(int focusChange)
		{
			if (focusChange > 0)
			{
				focusState = FocusState.Focused;
				if (playbackState == PlaybackState.Paused)
				{
					setPlaybackState(PlaybackState.Playing);
				}
			}
			else
			{
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
				{
					focusState = FocusState.NoFocus;
				}
				pause(false);
			}
		}
	}
}
