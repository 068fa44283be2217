/*
 * Builds a playlist from JSON, registers each URI with Robolectric's media player shadow, and
 * creates the music service with a controller joined to its session token. step performs one tap,
 * settles the main looper and returns a one-line description of the playback state and the posted
 * notification. run repeats this for every tap given in system properties. MusicServiceTest calls
 * start and step directly, so its assertions match this output format.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.obvizo.radiomvv.R;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * The host: starts the app under Robolectric as Android would, plays the user's playlist
 * (-Dplaylist) with the user's taps (-Dtaps) and prints what the notification shows after each.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicRunner {

    /**
     * Package-private so MusicServiceTest can inspect the service and its playback state.
     */
    ServiceController<MusicService> host;
    MediaControllerCompat controller;
    private final ArrayList<MediaMetadataCompat> playlist = new ArrayList<>();

    @Test
    public void run() throws Exception {
        start(new String(Files.readAllBytes(Paths.get(System.getProperty("playlist")))));
        // Taps are comma-separated, for example play:p1,Pause,Next,quit, and each prints as the
        // tap, a colon and its description.
        for (String tap : System.getProperty("taps").split(",")) {
            System.out.println(tap + ": " + step(tap));
        }
    }

    void start(String playlistJson) throws Exception {
        JSONArray items = new JSONArray(playlistJson);
        for (int i = 0; i < items.length(); i++) {
            // The second MediaInfo argument is the preparation delay; 0 lets the prepared listener
            // run on the next looper idle.
            JSONObject item = items.getJSONObject(i);
            // The phone's media: each URI plays for three minutes.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.getString("uri")),
                    new ShadowMediaPlayer.MediaInfo(180000, 0));
            // getString throws when mediaId, title, subtitle, uri, sectionId or playlistId is
            // missing; unformattedId and largeThumbnail default to empty strings, and an empty
            // thumbnail makes play skip the art fetch.
            playlist.add(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.getString("mediaId"))
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.getString("title"))
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getString("subtitle"))
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, item.getString("uri"))
                    .putString("__SECTION_ID__", item.getString("sectionId"))
                    .putString("__PLAYLIST_ID__", item.getString("playlistId"))
                    .putString("__UNFORMATTED_ID__", item.optString("unformattedId"))
                    .putString("__LARGE_THUMBNAIL__", item.optString("largeThumbnail"))
                    .build());
        }
        // create runs only onCreate; the service is never started, and playback begins only with a
        // play: tap.
        host = Robolectric.buildService(MusicService.class).create();
        controller = new MediaControllerCompat(host.get(), host.get().getSessionToken());
    }

    String step(String tap) throws Exception {
        // Read before the tap, so buttons and the content intent come from what was showing
        // beforehand.
        Notification notification = notification();
        String said = "";
        if (tap.startsWith("play:")) {
            Bundle extras = new Bundle();
            // Every play: tap sends the whole playlist, so the service replaces its playlist each
            // time.
            extras.putParcelableArrayList("__PLAYLIST__", playlist);
            controller.getTransportControls().playFromMediaId(tap.substring(5), extras);
        } else if (tap.equals("open") && notification != null) {
            notification.contentIntent.send();
            Intent intent = shadowOf(host.get().getApplication()).getNextStartedActivity();
            // setup creates, starts and resumes the activity that the content intent launched,
            // found by its component's class name.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            said = " | opened " + activity.getClass().getSimpleName() + " with " + activity.getIntent().getData();
        } else if (tap.equals("quit")) {
            host.destroy();
        } else {
            said = " | no " + tap + " button";
            // Every action whose title equals the tap is fired; an unknown title leaves the
            // no-button message.
            for (Notification.Action action : notification != null ? notification.actions : new Notification.Action[0]) {
                if (tap.contentEquals(action.title)) {
                    action.actionIntent.send();
                    said = "";
                }
            }
        }
        settle();
        return describe() + said;
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) host.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only id 103 is checked; a notification posted under any other id counts as none.
        Notification notification = shadowOf(manager).getNotification(103);
        // A phone shows nothing that is posted on a channel of importance none.
        return notification == null || manager.getNotificationChannel(notification.getChannelId()).getImportance()
                == NotificationManager.IMPORTANCE_NONE ? null : notification;
    }

    /** Runs the main looper until the current item's album art, if it has any, has been tried. */
    private void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        MediaMetadataCompat metadata = controller.getMetadata();
        String art = metadata != null ? metadata.getString("__LARGE_THUMBNAIL__") : "";
        // Waits at most 50 rounds of 20 ms, about one second; a failed load never fills the cache,
        // so it then waits the full second.
        for (int i = 0; i < 50 && !art.isEmpty() && AlbumArtCache.getInstance().getBigImage(art) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String describe() {
        int code = controller.getPlaybackState() == null ? 0 : controller.getPlaybackState().getState();
        // Codes 0 to 3 are PlaybackStateCompat's none, stopped, paused and playing; any other,
        // such as 7 for an error, prints as "state 7".
        String state = code < 4 ? new String[] {"none", "stopped", "paused", "playing"}[code] : "state " + code;
        Notification notification = notification();
        if (notification == null) {
            return state + " | no notification";
        }
        StringBuilder buttons = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            // Marks any action drawn with the stop icon, as the live item's Pause is in the tests.
            buttons.append(action.title)
                    .append(action.getIcon().getResId() == R.drawable.ic_stop_white_24dp ? " (stop icon), " : ", ");
        }
        Bitmap icon = notification.getLargeIcon().getBitmap();
        return state + " | " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + buttons
                + "compact " + notification.actions[notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS)[0]].title
                + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " | ongoing" : " | dismissable")
                + (notification.extras.getBoolean(Notification.EXTRA_SHOW_WHEN) ? ", time" : "")
                + (notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER) ? ", chronometer" : "")
                + " | icon " + icon.getWidth() + "x" + icon.getHeight()
                + (shadowOf(host.get()).isForegroundStopped() ? " | background" : " | foreground");
    }
}
