/*
 * Checks the music service end to end through MusicRunner: each test starts the example playlist
 * or a one-item playlist, performs taps and compares the returned descriptions. The example is
 * read from example/playlist.json relative to the working directory, and several expectations
 * depend on its item order, art and URIs. Reflection reaches the service's private notification
 * manager for tests that call it directly.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    /**
     * JUnit makes a new instance for each test, so each test starts from a fresh runner.
     */
    private MusicRunner app = new MusicRunner();

    private void startExample() throws Exception {
        app.start(new String(Files.readAllBytes(Paths.get("example/playlist.json"))));
    }

    private void startOne(String fields) throws Exception {
        // A runner's playlist only grows, so a one-item playlist needs a new runner after the old
        // service quits.
        if (app.host != null) {
            app.step("quit");
            app = new MusicRunner();
        }
        // org.json accepts these unquoted keys and values; fields must supply sectionId, which
        // start requires.
        app.start("[{mediaId:x,title:X,subtitle:S,playlistId:y,uri:x," + fields + "}]");
    }

    private MusicNotificationManager manager() throws Exception {
        // Bound to the field name; renaming mMusicNotificationManager breaks these tests.
        Field field = MusicService.class.getDeclaredField("mMusicNotificationManager");
        field.setAccessible(true);
        return (MusicNotificationManager) field.get(app.host.get());
    }

    @Test
    public void playingAnItemPostsTheNotificationInTheForeground() throws Exception {
        startExample();
        assertEquals("playing | Episode 2 / Morning Show | Previous, Pause, Next, compact Pause"
                + " | dismissable, time, chronometer | icon 48x48 | foreground", app.step("play:p2"));
    }

    @Test
    public void largeIconIsTheCachedArtElseTheTrackPlaceholder() throws Exception {
        startExample();
        // The example's p1 art loads and the icon takes its 40x40 size; the missing file fails to
        // load, so the icon is expected at 24x24.
        assertTrue(app.step("play:p1").contains("| icon 40x40 |"));
        startOne("sectionId:podcast,largeThumbnail:'file:missing.png'");
        assertTrue(app.step("play:x").contains("| icon 24x24 |"));
    }

    @Test
    public void sectionWithTheNotificationPlayerDisabledPlaysWithoutNotification() throws Exception {
        startOne("sectionId:no_player");
        assertEquals("playing | no notification", app.step("play:x"));
    }

    @Test
    public void pauseThenPlayRestartsTheItem() throws Exception {
        startExample();
        app.step("play:p1");
        // Advancing the clock 10 s gives the position 10000 that pausing records.
        shadowOf(app.host.get().getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("paused | Episode 1 / Morning Show | Play, Next, compact Play | dismissable | icon 40x40"
                + " | foreground", app.step("Pause"));
        assertEquals(10000, app.controller.getPlaybackState().getPosition());
        assertTrue(app.step("Play").startsWith("playing | Episode 1 / Morning Show | Pause, Next"));
        // Position 0 after Play shows the item was prepared again rather than resumed at 10 s.
        assertEquals(0, app.controller.getPlaybackState().getPosition());
    }

    @Test
    public void nextAndPreviousPlayTheAdjacentItems() throws Exception {
        startExample();
        app.step("play:p1");
        assertTrue(app.step("Next").startsWith("playing | Episode 2 /"));
        assertTrue(app.step("Previous").startsWith("playing | Episode 1 /"));
    }

    @Test
    public void newMetadataRebuildsTheNotification() throws Exception {
        startExample();
        app.step("play:p1");
        // Episode 2 stays preparing, so only its metadata reaches the notification.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://radio.invalid/ep2.mp3"),
                new ShadowMediaPlayer.MediaInfo(180000, 1000));
        // The URI must match Episode 2's in the example. settle never advances the clock, so the
        // 1000 ms delay is never reached, and the state still reads playing, left from Episode 1.
        assertTrue(app.step("Next").startsWith("playing | Episode 2 / Morning Show | Pause, Next"));
    }

    @Test
    public void liveStreamStopsOrResetsBySectionSetting() throws Exception {
        startExample();
        // l1 offers no Next, so it is the example's last item, and the live notification shows no
        // chronometer.
        assertEquals("playing | Radio Live / On air | Previous, Pause (stop icon), compact Pause | dismissable, time"
                + " | icon 48x48 | foreground", app.step("play:l1"));
        assertTrue(app.step("Pause").matches("stopped .* background"));
        startOne("sectionId:live_nobuffer");
        app.step("play:x");
        // none after Pause comes only from the ACTION_RESET custom action, the one place
        // MusicService sets STATE_NONE.
        assertTrue(app.step("Pause").matches("none .* background"));
    }

    @Test
    public void sectionMissingFromTheSettingsPlaysAsPodcast() throws Exception {
        startOne("sectionId:elsewhere");
        // A missing section gives an empty settings object, so the type is null and both flags are
        // false.
        assertTrue(app.step("play:x").matches("playing .* Pause, compact Pause \\| dismissable, time, chronometer .*"));
    }

    @Test
    public void openingTheNotificationStartsTheSplashscreenWithItsDeepLink() throws Exception {
        startExample();
        app.step("play:p1");
        assertTrue(app.step("open").endsWith("opened SplashscreenActivity with radiomvv://#!section=p1&item=ep-1"));
        startOne("sectionId:podcast");
        app.step("play:x");
        // For this item the opened intent's data must print as empty text.
        assertTrue(app.step("open").endsWith("opened SplashscreenActivity with "));
    }

    @Test
    public void endingTheServiceRemovesTheNotificationOnce() throws Exception {
        startExample();
        app.step("play:p1");
        assertEquals("none | no notification", app.step("quit"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        // A second stopNotification after quit must not throw.
        manager().stopNotification();
    }

    @Test
    public void setStartedMarksShownWithoutRegistering() throws Exception {
        startExample();
        // Marked as shown without playing: no receiver is registered, yet stopNotification must
        // still take the service out of the foreground.
        manager().setStarted(true);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        manager().stopNotification();
        assertTrue(shadowOf(app.host.get()).isForegroundStopped());
    }

    @Test
    public void broadcastWithoutActionIsIgnored() throws Exception {
        startExample();
        app.step("play:p1");
        // Delivers an Intent with no action straight to the first registered receiver; the state
        // must stay 3, playing.
        shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().get(0).broadcastReceiver
                .onReceive(app.host.get(), new Intent());
        assertEquals(3, app.controller.getPlaybackState().getState());
    }
}
