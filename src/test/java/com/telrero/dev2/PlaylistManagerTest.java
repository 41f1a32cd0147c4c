/*
 * Runs the same tests against two playlist managers whose static methods have different names.
 * managers() gives one row per manager with its action and broadcast prefix and method references
 * for setting and reading its static playlist, reading its stored status and its three busy
 * checks. The constructor registers one receiver for the manager's five broadcasts. Each test
 * starts the manager by an explicit intent through the Host context, then waits for a broadcast
 * while Host.await runs the queued services. The static playlist set before SAVE or EXPAND is the
 * input, and the one read after LOAD or EXPAND is the result.
 */
package com.telrero.dev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Each test runs through both playlist managers, started by intent as Android starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Unlike actions and broadcasts, the extras' keys share one prefix for both managers.
     */
    private static final String EXTRA = "com.telrero.dev2.PlaylistManager.extra.";

    /**
     * "{0}" names each run after its manager class. In the dc55 row, loading and saving map to the
     * combined checks, which the status-reader test holds to the same truth table as the other
     * manager's isLoading and isSaving.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1602111847_341680f2b9_PlaylistManager.class,
                        Audioplayer_1602111847_341680f2b9_PlaylistManager.getPrefix(),
                        (Consumer<Playlist>) Audioplayer_1602111847_341680f2b9_PlaylistManager::setLastPlaylist,
                        (Supplier<Playlist>) Audioplayer_1602111847_341680f2b9_PlaylistManager::getLastPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1602111847_341680f2b9_PlaylistManager::readStatus,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1602111847_341680f2b9_PlaylistManager::isLoading,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1602111847_341680f2b9_PlaylistManager::isSaving,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1602111847_341680f2b9_PlaylistManager::isExpanding},
                {Audioplayer_1602110927_dc55c9a3e0_PlaylistManager.class,
                        Audioplayer_1602110927_dc55c9a3e0_PlaylistManager.getPrefix(),
                        (Consumer<Playlist>) Audioplayer_1602110927_dc55c9a3e0_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1602110927_dc55c9a3e0_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1602110927_dc55c9a3e0_PlaylistManager::readStatus,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1602110927_dc55c9a3e0_PlaylistManager::isLoadingOrExpanding,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1602110927_dc55c9a3e0_PlaylistManager::isSavingOrExpanding,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1602110927_dc55c9a3e0_PlaylistManager::isExpanding}});
    }

    private final Class<?> manager;
    private final String prefix;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> playlist;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Function<ContextWrapper, Boolean> loading;
    private final Function<ContextWrapper, Boolean> saving;
    private final Function<ContextWrapper, Boolean> expanding;
    /**
     * Collects every matching broadcast for the whole test; tests clear it between steps so that a
     * wait can't return an earlier broadcast with the same action.
     */
    private final List<Intent> received;

    public PlaylistManagerTest(Class<?> manager, String prefix, Consumer<Playlist> setPlaylist,
                               Supplier<Playlist> playlist, Function<ContextWrapper, PlaylistStatus> status,
                               Function<ContextWrapper, Boolean> loading, Function<ContextWrapper, Boolean> saving,
                               Function<ContextWrapper, Boolean> expanding) {
        this.manager = manager;
        this.prefix = prefix;
        this.setPlaylist = setPlaylist;
        this.playlist = playlist;
        this.status = status;
        this.loading = loading;
        this.saving = saving;
        this.expanding = expanding;
        // Host.broadcasts goes through Host.context(), which drops the receivers of a previous
        // test's application.
        received = Host.broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
    }

    /**
     * The intent names the manager class, which Host.runServices needs to find the class to build;
     * the filename may be null, as for CANCEL.
     */
    private Intent intent(String action, String filename) {
        return new Intent(prefix + "action." + action, null, Host.context(), manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private void start(String action, String filename) {
        start(intent(action, filename));
    }

    /**
     * This only queues the intent; the manager runs when a later wait calls Host.runServices.
     */
    private void start(Intent intent) {
        Host.context().startService(intent);
    }

    private Intent await(String broadcast) {
        return Host.awaitAction(received, prefix + "broadcast." + broadcast);
    }

    private PlaylistStatus status() {
        return status.apply((ContextWrapper) Host.context());
    }

    /**
     * For a count of 2 the playlist has files "0.wav" and "1.wav" and "T0" and "T1" as titles,
     * descriptions and types, with depth 2, limit 10, mode "shuffle" and "loop" as its last
     * argument. Clearing the static playlist after saving makes a later LOAD's result show what
     * was read back rather than the object set here.
     */
    private void saveTracks(String filename, int count) {
        final List<String> files = new ArrayList<>();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            files.add(i + ".wav");
            titles.add("T" + i);
        }
        setPlaylist.accept(new Playlist("mine", "Mine", files, titles, titles, titles, 2, 10, "shuffle", "loop"));
        start("SAVE", filename);
        await("PLAYLIST_SAVED");
        setPlaylist.accept(null);
    }

    @Test
    public void saveWritesTheLastPlaylist() {
        saveTracks("mine.playlist", 2);
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(Host.context().getFileStreamPath("mine.playlist").exists());
    }

    @Test
    public void loadReadsAFreshFileBack() {
        saveTracks("mine.playlist", 2);
        // The file was just written, so it is younger than the 60000 ms allowed and loads as
        // FRESH.
        start(intent("LOAD", "mine.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals("mine", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        final Playlist loaded = playlist.get();
        assertEquals(Arrays.asList("T0", "T1"), loaded.titles);
        assertEquals("shuffle", loaded.mode);
        assertEquals(10, loaded.limit);
    }

    @Test
    public void expandAppendsTheResourceArraysAndSaves() {
        // One seed track "A" with depth 3; the three shipped sounds are appended to it.
        setPlaylist.accept(new Playlist("sounds", "Sounds", Arrays.asList("a.wav"), Arrays.asList("A"),
                Arrays.asList("first"), Arrays.asList("sound"), 3, 0, "order", null));
        start(intent("EXPAND", "sounds.playlist")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.sound_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.sound_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sound_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sound_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        await("PLAYLIST_EXPANDED");
        final Playlist expanded = playlist.get();
        // The same object, not an equal copy, is expected in AudioService's static field.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        // The 341680 manager seeds the expansion with the playlist's tracks, dc55 with its settings.
        final boolean seeded = manager == Audioplayer_1602111847_341680f2b9_PlaylistManager.class;
        assertEquals(seeded ? Arrays.asList("A", "Chime", "Drum", "Horn") : Arrays.asList("Chime", "Drum", "Horn"),
                expanded.titles);
        assertEquals(seeded ? 0 : 3, expanded.depth);
        // SAVE_AFTER_EXPANDING is what makes a SAVED broadcast follow EXPANDED.
        await("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void cancelStopsARunningLoadOrExpansion() {
        // A 20000-track file gives the load enough work to still be running when CANCEL, sent next
        // to the same instance, arrives.
        saveTracks("big.playlist", 20000);
        // The service is built directly rather than through Host so that both commands reach one
        // instance in a set order.
        ServiceController<?> service = Robolectric.buildService((Class) manager).create();
        service.withIntent(intent("LOAD", "big.playlist")).startCommand(0, 1);
        service.withIntent(intent("CANCEL", null)).startCommand(0, 2);
        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        // Cleared so the second wait for ERROR returns the expansion's error, not the load's.
        received.clear();
        // EXPAND needs a playlist, as saveAndExpandNeedAPlaylistAndAName shows, or it would fail
        // for that reason instead of being cancelled.
        setPlaylist.accept(new Playlist("sounds", "Sounds"));
        service = Robolectric.buildService((Class) manager).create();
        // Cancelled first, so the expansion can't pass its check before the cancel comes.
        service.withIntent(intent("CANCEL", null)).startCommand(0, 1);
        service.withIntent(intent("EXPAND", null)).startCommand(0, 2);
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void statusReadersFollowTheStoredStatus() {
        final ContextWrapper context = (ContextWrapper) Host.context();
        // Before anything is stored the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        // The preferences file is named after the prefix without its final character.
        final String prefs = prefix.substring(0, prefix.length() - 1);
        for (PlaylistStatus stored : PlaylistStatus.values()) {
            // commit() writes at once, so the readers see each stored status before the checks.
            context.getSharedPreferences(prefs, 0).edit().putString("STATUS", stored.name()).commit();
            assertEquals(stored, status());
            final boolean isExpanding = stored == PlaylistStatus.EXPANDING;
            assertEquals(isExpanding, expanding.apply(context));
            // Loading holds for LOADING and EXPANDING only, and saving for SAVING and EXPANDING
            // only; every other status gives false for all three.
            assertEquals(isExpanding || stored == PlaylistStatus.LOADING, loading.apply(context));
            assertEquals(isExpanding || stored == PlaylistStatus.SAVING, saving.apply(context));
        }
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws InterruptedException {
        saveTracks("old.playlist", 2);
        // Sleeping 20 ms makes the file older than the 10 ms allowed below, so it is reported
        // STALE.
        Thread.sleep(20);
        start(intent("LOAD", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        received.clear();
        // A missing file is a NOT_LOADED broadcast, while an empty name is an ERROR broadcast, so
        // no clear is needed between these two waits.
        start("LOAD", "none.playlist");
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        start("LOAD", "");
        assertEquals("ERROR_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        // The failed loads must not leave LOADING stored.
        assertFalse(loading.apply((ContextWrapper) Host.context()));
    }

    @Test
    public void saveAndExpandNeedAPlaylistAndAName() {
        // With no playlist, SAVE and EXPAND each fail; with a playlist but no filename, SAVE fails
        // and no file is written.
        setPlaylist.accept(null);
        start("SAVE", "mine.playlist");
        assertEquals("ERROR_SAVING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        received.clear();
        start("EXPAND", "mine.playlist");
        assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        received.clear();
        setPlaylist.accept(new Playlist("sounds", "Sounds"));
        start("SAVE", null);
        assertEquals("ERROR_SAVING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(Host.context().getFileStreamPath("mine.playlist").exists());
    }
}
