/*
 * Builds and keeps up to date a media-style notification for the music service, and turns taps on
 * its buttons back into commands on the service's media session. The constructor takes a
 * controller for the session token via updateSessionToken and prepares one broadcast PendingIntent
 * per button. startNotification reads the controller's current metadata and playback state, builds
 * the notification, registers the controller callback and this receiver, and puts the service in
 * the foreground under id 103. After that, the callback rebuilds and re-posts the notification on
 * each state or metadata change, and onReceive maps button broadcasts to transport controls.
 * stopNotification undoes the registrations and removes the notification.
 */
package com.obvizo.v2.core.common.music;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.radiomvv.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Keeps track of a notification and updates it automatically for a given
 * MediaSession.
 */
public class MusicNotificationManager extends BroadcastReceiver {


    /**
     * Fixed dark grey, set in the constructor and applied by createNotification together with
     * setColorized.
     */
    private final int mNotificationColor;

    private NotificationManagerCompat mNotificationManager;

    /**
     * Each intent carries one action string, limited to this app's package; onReceive and the
     * filter in startNotification match the same strings, so all three places must change
     * together.
     */
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;
    private final PendingIntent mStopIntent;

    /**
     * Replaced by updateSessionToken whenever the session token changes; mTransportControls is
     * always taken from the current controller.
     */
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;
    private MusicService mMusicService;
    /**
     * Last known values; createNotification returns null until both are non-null.
     */
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;
    private MediaSessionCompat.Token mSessionToken;

    // Whether the notification is currently shown
    private boolean mNotificationDisplayed;

    /**
     * Refreshed from metadata extras on every createNotification; onReceive reads mSectionId to
     * pick how stop behaves.
     */
    private String mSectionId;
    private String mPlaylistId;
    // The playlist of the last registration; mPlaylistId can't tell, as every build refreshes it.
    private String mRegisteredPlaylistId;
    /**
     * Derived in createNotification from the section type; it picks stop instead of pause for the
     * main button and for the receiver filter.
     */
    private boolean mIsLiveStream;

    /**
     * Registered on the controller only while the notification is shown, so rebuilds happen only
     * then.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull final PlaybackStateCompat state) {
            mPlaybackState = state;
            // A stopped or empty state takes the service out of the foreground without reposting;
            // any other state, such as paused or buffering, rebuilds the notification.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                // If no track is playing, the service no longer needs to stay in the foreground
                mMusicService.stopForegroundForMusicService(false);
            } else {
                final Notification notification = createNotification();
                if (notification != null) {
                    // Uses the same id 103 as startForegroundForMusicService, so the foreground
                    // notification is replaced instead of a second one being added.
                    mNotificationManager.notify(103, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(final MediaMetadataCompat metadata) {
            mMetadata = metadata;
            // If the new metadata is null, createNotification returns null, nothing is posted and
            // the previous notification stays.
            final Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(103, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // The service may hand out a new token; the RemoteException is swallowed so the
                // callback itself never throws.
                updateSessionToken();
            } catch (RemoteException ignored) {
            }
        }
    };

    public MusicNotificationManager(@NonNull MusicService service) throws RemoteException {
        mMusicService = service;
        // Must run first: it sets mController and mTransportControls, which startNotification and
        // onReceive use.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        // All five share request code 100 but differ in action, so they are distinct
        // PendingIntents; FLAG_CANCEL_CURRENT drops any earlier one with the same action.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.radiomvv.pause").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.radiomvv.play").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.radiomvv.stop").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.radiomvv.prev").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.radiomvv.next").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Clear any leftover notifications.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.

     * @param sectionId id of the section where the chapter is
     * @param playlistId id of the playlist the chapter belongs to
     */
    public void startNotification(String sectionId, String playlistId) {

        // A section with the notification player disabled gets no notification and no
        // registration.
        if(Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) {
            return;
        }

        // Read directly because the callback may not be registered yet and so has not filled these
        // fields.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        // The notification can only be created once metadata and playback state are known
        final Notification notification = createNotification();

        // Register the callback and the receiver only for a new notification or a new playlist
        if (!mNotificationDisplayed || !playlistId.equals(mRegisteredPlaylistId)) {
            // Example: the same playlist while the notification is already shown skips
            // re-registration and only re-posts in the foreground below. mRegisteredPlaylistId
            // changes only when a notification was built.
            if(notification != null) {
                mRegisteredPlaylistId = playlistId;
                mController.registerCallback(mCb);

                IntentFilter filter = new IntentFilter();
                filter.addAction("com.obvizo.radiomvv.next");
                // mIsLiveStream was just set by createNotification for this metadata, so the
                // filter matches the button that addPlayPauseAction chose: stop for live streams,
                // pause otherwise.
                filter.addAction(mIsLiveStream ? "com.obvizo.radiomvv.stop" : "com.obvizo.radiomvv.pause");
                filter.addAction("com.obvizo.radiomvv.play");
                filter.addAction("com.obvizo.radiomvv.prev");

                try {
                    // A new playlist replaces the earlier registration, so no tap arrives twice.
                    mMusicService.unregisterReceiver(this);
                } catch (IllegalArgumentException ex) {
                    // ignore if the receiver is not registered.
                }
                // The filter is built fresh each time, so the live-stream choice follows the
                // current playlist.
                mMusicService.registerReceiver(this, filter);
            }
        }

        // Runs on every call with a built notification, even when registration was skipped.
        if(notification != null) {
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(103, notification);
        }
    }

    @SuppressLint("InlinedApi")
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName) {
        // Called on every build; recreating an existing channel id does not override settings the
        // user has changed for that channel. IMPORTANCE_LOW keeps updates silent.
        NotificationChannel chan = new NotificationChannel(
                channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager service = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        // The flag makes repeated calls no-ops.
        if(mNotificationDisplayed) {
            mNotificationDisplayed = false;

            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);

            // unregisterReceiver throws IllegalArgumentException if the receiver was never
            // registered, for example when setStarted(true) set the flag without
            // startNotification.
            try {
                mNotificationManager.cancel(103);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }


    /**
     * Only flips the flag; it posts and registers nothing, but startNotification,
     * updateSessionToken and setNotificationPlaybackState all read it.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Intents with no action are dropped, and unknown actions fall through the switch.
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.obvizo.radiomvv.pause":
                mTransportControls.pause();
                break;
            case "com.obvizo.radiomvv.play":
                // Restarts the item whose media id is in the current metadata, rather than sending
                // a plain play.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case "com.obvizo.radiomvv.next":
                mTransportControls.skipToNext();
                break;
            case "com.obvizo.radiomvv.prev":
                mTransportControls.skipToPrevious();
                break;
            case "com.obvizo.radiomvv.stop":
                // The section setting chooses between the custom ACTION_RESET action and a plain
                // stop.
                if(Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId))
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                else
                    mTransportControls.stop();
                break;
        }
    }

    /**
     * Null to a token creates a controller; the same token does nothing; a different token first
     * unregisters the callback from the old controller. A null fresh token clears mSessionToken
     * but keeps the old controller.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        if (mSessionToken == null && freshToken != null ||
                mSessionToken != null && !mSessionToken.equals(freshToken)) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // A new controller starts with no callback, so it is registered again only while
                // the notification is shown.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    /**
     * Tapping the notification opens the splash activity with the deep link as data; SINGLE_TOP
     * reuses an instance already on top.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, 100, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Example: media id "5" and unformatted id "42" give the custom scheme followed by
     * "#!section=5&item=42"; if either is empty, the result is "", which parses to an empty Uri.
     */
    private String createInternalLink(MediaDescriptionCompat description){
        String mediaId = description.getMediaId();
        String unformattedId = mMetadata.getString("__UNFORMATTED_ID__");

        if(TextUtils.isEmpty(mediaId) || TextUtils.isEmpty(unformattedId))
            return "";

        return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", mediaId, unformattedId);
    }

    private Notification createNotification()  {

        // Either value missing yields null, and every caller then skips posting.
        if(mMetadata == null || mPlaybackState == null)
            return null;

        // Side effect: these three fields are refreshed on every build. String.valueOf turns a
        // null section id into "null" for the lookup.
        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        mIsLiveStream = (Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE);

        String NOTIFICATION_DEFAULT_CHANNEL_ID = "media_channel";
        // Channels exist only on Android O and later; older versions ignore the channel id passed
        // to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NOTIFICATION_DEFAULT_CHANNEL_ID  = this.createNotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID, "gb_media_channel");
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mMusicService, NOTIFICATION_DEFAULT_CHANNEL_ID);

        final MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap art;
        String largeThumbnail = mMetadata.getString("__LARGE_THUMBNAIL__");

        if (largeThumbnail != null && !largeThumbnail.isEmpty()) {

            // get the album art icon, or a placeholder when it is not cached
            Bitmap newArt = AlbumArtCache.getInstance().getBigImage(largeThumbnail);
            // A large thumbnail that is not in the cache falls back to the audiotrack drawable.
            if (newArt != null) {
                art = newArt;
            }
            else {
                art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            // No thumbnail: use the app icon
            art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }

        // Example: with previous enabled the actions are previous, play/pause, next, so the index
        // is 1; without it, play/pause is first at 0.
        int playPauseButtonPosition = 0;

        // If skip to previous action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            builder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);

            // If there is a "skip to previous" button, the play/pause button will
            // be the second one. We need to keep track of it, because the MediaStyle notification
            // requires to specify the index of the buttons (actions) that should be visible
            // when in compact view.
            playPauseButtonPosition = 1;
        }

        addPlayPauseAction(builder);

        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        builder.setColorized(true);

        // Only the play/pause action shows in compact view; the cancel button sends the stop-key
        // broadcast from createActionIntent.
        MediaStyle mediaStyle = new MediaStyle();
        mediaStyle.setShowActionsInCompactView(playPauseButtonPosition);
        mediaStyle.setMediaSession(mSessionToken);
        mediaStyle.setShowCancelButton(true);
        mediaStyle.setCancelButtonIntent(createActionIntent());

        builder
                .setStyle(mediaStyle)
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art);

        // Non-live items start with a chronometer; setNotificationPlaybackState may turn it off
        // again.
        if (!mIsLiveStream)
            builder.setUsesChronometer(true);

        // Must come after the other builder calls because it overrides when, chronometer and
        // ongoing.
        setNotificationPlaybackState(builder);

        return builder.build();
    }

    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        // The cancel button sends a media button broadcast with a key-down event of the stop key to
        // this package.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));

        // Request code 0 and no flags, unlike the button intents.
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // Playing shows pause, or stop with the stop intent for live streams; any other state
        // shows play.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // During the first startNotification call the flag is still false, so that notification
        // gets no timestamp or ongoing flag; the next callback rebuild adds them.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // Example: a position of 90000 ms sets when to 90 s ago, so the chronometer starts at
            // 1:30.
            builder
                    .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);

            if (!mIsLiveStream)
                builder.setUsesChronometer(true);
        } else {
            // Not playing, or an unknown (negative) position, hides the time and stops the
            // chronometer.
            builder
                    .setWhen(0)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
