package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    @Test
    public void playingAnItemPostsTheNotificationInTheForeground() {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        MediaControllerCompat controller = new MediaControllerCompat(service, service.getSessionToken());
        Bundle extras = new Bundle();
        extras.putParcelableArrayList("__PLAYLIST__", new ArrayList<>(Arrays.asList(item("1"), item("2"))));
        controller.getTransportControls().playFromMediaId("2", extras);
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(103, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Title 2", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, notification.actions.length);
        assertEquals("Previous", notification.actions[0].title);
        assertEquals("Pause", notification.actions[1].title);
    }

    private static MediaMetadataCompat item(String id) {
        String uri = "https://radio.invalid/" + id + ".mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Title " + id)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Artist")
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uri)
                .putString("__SECTION_ID__", "podcast")
                .putString("__PLAYLIST_ID__", "pl")
                .putString("__UNFORMATTED_ID__", "u" + id)
                .build();
    }
}
