package com.telrero.dev2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Wraps a MediaPlayer and tells which of its controls may be used in the state it is in.
 */
final class MediaControls
{
	enum PlaybackFeature
	{
		SEEK_TO
	}

	private final MediaPlayer mediaPlayer;
	private boolean prepared = false;

	/**
	 * The listener is told when the player has prepared; until then the player cannot seek.
	 */
	MediaControls(MediaPlayer mediaPlayer, final MediaPlayer.OnPreparedListener listener)
	{
		this.mediaPlayer = mediaPlayer;
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			public final void onPrepared(MediaPlayer mp)
			{
				prepared = true;
				listener.onPrepared(mp);
			}
		});
	}

	final boolean supports(PlaybackFeature feature)
	{
		// MediaPlayer may seek only once it is prepared (also when paused or completed).
		return feature == PlaybackFeature.SEEK_TO && prepared;
	}

	/**
	 * Drops the current source and starts preparing the new one; the listener is told when it is
	 * ready to start.
	 */
	final void open(Context context, Uri uri, AudioAttributes attributes) throws IOException
	{
		stop();
		mediaPlayer.setAudioAttributes(attributes);
		mediaPlayer.setDataSource(context, uri);
		mediaPlayer.prepareAsync();
	}

	final void start()
	{
		mediaPlayer.start();
	}

	final void pause()
	{
		mediaPlayer.pause();
	}

	/**
	 * Returns the player to its idle state, without a source.
	 */
	final void stop()
	{
		prepared = false;
		mediaPlayer.reset();
	}

	final void seekTo(int msec)
	{
		mediaPlayer.seekTo(msec);
	}

	final int getDuration()
	{
		return mediaPlayer.getDuration();
	}

	final void release()
	{
		prepared = false;
		mediaPlayer.release();
	}
}
