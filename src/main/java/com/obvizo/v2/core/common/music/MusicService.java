/*
 * Plays a playlist received with a play-from-media-id request and mirrors it into a media session.
 * SessionCallback picks an index and calls play, which publishes the item's metadata, starts
 * loading its album art and prepares the player asynchronously. When preparation ends, the
 * listener starts playback, publishes the playing state and hands the item's section and playlist
 * ids to the notification manager. setState reads the shared mPlaylist and mCurrentIndex to decide
 * which skip actions to offer.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the items of a playlist and keeps the media session and its notification current.
 */
public class MusicService extends Service {

    private MediaSessionCompat mSession;
    private MediaPlayer mPlayer;
    private MusicNotificationManager mMusicNotificationManager;
    private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    /**
     * -1 until the first play; onSkipToNext then starts item 0, because -1 is below size - 1,
     * while onSkipToPrevious does nothing.
     */
    private int mCurrentIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new SessionCallback());
        mSession.setActive(true);

        mPlayer = new MediaPlayer();
        // Registered before mMusicNotificationManager is set, but it can fire only after play
        // calls prepareAsync, and by then both that field and mCurrentIndex are set.
        mPlayer.setOnPreparedListener(player -> {
            player.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
            MediaMetadataCompat item = mPlaylist.get(mCurrentIndex);
            mMusicNotificationManager.startNotification(item.getString("__SECTION_ID__"),
                    item.getString("__PLAYLIST_ID__"));
        });

        try {
            mMusicNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            // A RemoteException from the manager's constructor ends service creation here instead
            // of leaving the field null.
            throw new IllegalStateException("The media session can't be reached", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives no interface; controllers reach the service only through its session
        // token.
        return null;
    }

    @Override
    public void onDestroy() {
        mMusicNotificationManager.stopNotification();
        mPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    public MediaSessionCompat.Token getSessionToken() {
        return mSession.getSessionToken();
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    /**
     * index must be within mPlaylist, or get throws. The metadata is published before preparing,
     * so the new title shows even while the player is still preparing.
     */
    private void play(int index) {
        mCurrentIndex = index;
        final MediaMetadataCompat item = mPlaylist.get(index);
        mSession.setMetadata(item);

        String thumbnail = item.getString("__LARGE_THUMBNAIL__");
        if (!TextUtils.isEmpty(thumbnail) && AlbumArtCache.getInstance().getBigImage(thumbnail) == null) {
            // Setting the metadata again rebuilds the notification, now with the cached art.
            AlbumArtCache.getInstance().fetch(thumbnail, (artUrl, bitmap) -> {
                // Drops a late result: if the user skipped from item 2 to item 3 while item 2's
                // art loaded, indexOf gives 2, not 3, and item 3's metadata stays.
                if (bitmap != null && mPlaylist.indexOf(item) == mCurrentIndex) {
                    mSession.setMetadata(item);
                }
            });
        }

        // reset returns the player to idle, the only state in which setDataSource is allowed,
        // whatever it was doing before.
        mPlayer.reset();
        try {
            mPlayer.setDataSource(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
            mPlayer.prepareAsync();
        } catch (IOException e) {
            // No prepare follows, so the prepared listener never starts playback or the
            // notification.
            setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    private void setState(int state) {
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP;
        // With three items, index 0 offers next only, index 2 offers previous only, and a single
        // item offers neither.
        if (mCurrentIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mCurrentIndex < mPlaylist.size() - 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        // Only playing and paused report the player's position; paused at 10 s gives 10000 ms, and
        // every other state gives PLAYBACK_POSITION_UNKNOWN.
        long position = state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED
                ? mPlayer.getCurrentPosition() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, position, 1f)
                .build());
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // A playlist in extras replaces the current one; without it the id is looked up in the
            // previous playlist.
            if (extras != null && extras.containsKey("__PLAYLIST__")) {
                // The bundle needs this class loader to unparcel the MediaMetadataCompat items.
                extras.setClassLoader(getClassLoader());
                mPlaylist = extras.getParcelableArrayList("__PLAYLIST__");
            }
            // An id that matches no item leaves playback and state unchanged.
            for (int i = 0; i < mPlaylist.size(); i++) {
                if (mPlaylist.get(i).getDescription().getMediaId().equals(mediaId)) {
                    play(i);
                    return;
                }
            }
        }

        @Override
        public void onPause() {
            mPlayer.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onStop() {
            mPlayer.stop();
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onSkipToNext() {
            if (mCurrentIndex < mPlaylist.size() - 1) {
                play(mCurrentIndex + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (mCurrentIndex > 0) {
                play(mCurrentIndex - 1);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Any other custom action is ignored.
            if ("ACTION_RESET".equals(action)) {
                // Drops all that the player holds, so a stopped live stream keeps no buffer.
                mPlayer.reset();
                setState(PlaybackStateCompat.STATE_NONE);
            }
        }
    }
}
