/*
 * Runs the player activity under Robolectric and checks what it shows and does. Each screen test
 * calls start(), which resets the Host's application and the manager's last playlist, builds the
 * activity and runs the looper and started services until every adapter item has a laid-out cell.
 * Tests that need a known playlist call savePlaylist() before start(), because the screen reads
 * that file when it starts; without it the first-start test expects the three shipped sounds. The
 * panel tests inflate or parcel SlidingPanel directly and need no screen.
 */
package com.telrero.dev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * The tests register metadata only for CHIME; fetching info for GONE is expected to fail and
     * be recorded in failedItemName.
     */
    private static final String CHIME = "android.resource://com.telrero.dev2/raw/chime";
    private static final String GONE = "android.resource://com.telrero.dev2/raw/gone";

    /**
     * Both are set by start() and read by cells() and the tests, so a test must call start()
     * before touching them.
     */
    private Audioplayer_1602111847_341680f2b9 screen;
    private RecyclerView grid;

    /** Starts the screen as Android does and waits until its grid shows the playlist. */
    private void start() {
        Host.context(); // a new test's application: the last test's receivers go first
        // The last playlist is held by a static method's class, so it outlives a test; clearing it
        // keeps an earlier test's playlist from reaching this screen.
        Audioplayer_1602111847_341680f2b9_PlaylistManager.setLastPlaylist(null);
        screen = Robolectric.buildActivity(Audioplayer_1602111847_341680f2b9.class).setup().get();
        grid = (RecyclerView) screen.findViewById(R.id.grid);
        // The first clause keeps an empty grid from counting as done, so an empty playlist times
        // out after Host.await's ten seconds instead of passing.
        Host.await(() -> grid.getChildCount() > 0 && grid.getChildCount() == grid.getAdapter().getItemCount());
    }

    /**
     * Reads only laid-out children in layout order; start() has already waited until they match
     * the adapter's item count.
     */
    private List<String> cells() {
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            texts.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * ProgressDialog extends AlertDialog, so the second check is what skips the progress dialog
     * shown while details load.
     */
    private static AlertDialog awaitDetailsDialog() {
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A playlist file of a sound that is there, one that is gone and one with no file. */
    private void savePlaylist() throws Exception {
        // The empty file is the track expected to fail its info lookup, and the description "A
        // bell" is the one the details message shows; the file must exist before start() for the
        // screen to load it.
        new Playlist.PlaylistFile(new Playlist("mine", "Mine", Arrays.asList(CHIME, GONE, ""),
                Arrays.asList("Chime", "Gone", "Silent"), Arrays.asList("A bell", "", ""),
                Arrays.asList("sound", "sound", "sound"), 0, 0, null, null))
                .save(Host.context(), Audioplayer_1602111847_341680f2b9.PLAYLIST_FILE);
    }

    @Test
    public void firstStartExpandsTheShippedSoundsAndSavesThem() {
        // The receiver is registered before start() because the save broadcast can come while the
        // screen starts.
        final List<Intent> saved = Host.broadcasts(Audioplayer_1602111847_341680f2b9_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        start();
        assertEquals(Arrays.asList("Chime", "Drum", "Horn"), cells());
        Host.awaitAction(saved, Audioplayer_1602111847_341680f2b9_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        assertTrue(screen.getFileStreamPath(Audioplayer_1602111847_341680f2b9.PLAYLIST_FILE).exists());
    }

    @Test
    public void secondStartLoadsTheSavedFile() throws Exception {
        savePlaylist();
        start();
        assertEquals(Arrays.asList("Chime", "Gone", "Silent"), cells());
        // FRESH shows that the saved file was loaded rather than replaced by the shipped sounds.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1602111847_341680f2b9_PlaylistManager.readStatus(screen));
    }

    @Test
    public void trackInfoIsAppliedAndAMissingFileRecorded() throws Exception {
        // A duration of 1500 ms is registered, and the first cell is then expected to read "Chime
        // 2s", so 1.5 seconds shows as 2s.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(CHIME)), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        savePlaylist();
        start();
        Host.await(() -> "Chime 2s".equals(cells().get(0)) && "Silent".equals(screen.failedItemName));
        // Cleared so that the next wait can pass only on a new failure, not on the earlier
        // "Silent".
        screen.failedItemName = null;
        final AudioItem gone = new AudioItem("Gone", GONE);
        // Fetches info for an item with no registered metadata, outside the grid, to check that
        // the listener records the failure.
        FetchCallbacks.fetchInfo(screen, gone, new Audioplayer_1602111847_341680f2b9.ItemInfoListener(screen, gone));
        Host.await(() -> "Gone".equals(screen.failedItemName));
    }

    @Test
    public void longPressShowsTheFetchedDetails() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(CHIME)), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        savePlaylist();
        start();
        grid.getChildAt(0).performLongClick();
        final AlertDialog dialog = awaitDetailsDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Chime", shadowOf(dialog).getTitle().toString());
        // The expected message is artist, description and file URI, one per line.
        assertEquals("The Band\nA bell\n" + CHIME, shadowOf(dialog).getMessage().toString());
        assertTrue(screen.detailsReady);
    }

    @Test
    public void detailsDialogWithoutDetailsOrAfterATimeOut() throws Exception {
        savePlaylist();
        start();
        // The third cell has no file, so its dialog comes at once; after DETAILS_TIMEOUT no toast
        // is expected because no fetch is pending.
        grid.getChildAt(2).performLongClick();
        assertEquals("Silent", shadowOf(awaitDetailsDialog()).getTitle().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1602111847_341680f2b9.DETAILS_TIMEOUT));
        assertEquals(0, ShadowToast.shownToastCount());

        // The second cell's file has no metadata, so a progress dialog is expected first and the
        // timeout then ends it with a toast.
        grid.getChildAt(1).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1602111847_341680f2b9.DETAILS_TIMEOUT));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapPlaysTheSound() {
        start();
        grid.getChildAt(0).performClick();
        // The queued intent is read without Host.runServices, so the service never runs and only
        // the intent is checked.
        final Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.telrero.dev2.soundboard.action.PLAY", play.getAction());
        assertEquals(SoundboardService.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.parse(CHIME), play.getData());
        assertEquals("Chime", play.getStringExtra(AudioService.EXTRA_TITLE));
    }

    @Test
    public void gridHasMoreColumnsOnALargeScreenAndKeepsThem() {
        start();
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // start() builds a new activity under the new qualifiers, and the large screen then gets 6
        // columns instead of 3.
        RuntimeEnvironment.setQualifiers("xlarge-port-xhdpi");
        start();
        assertEquals(6, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        final ViewGroup parent = (ViewGroup) grid.getParent();
        // Detaching and reattaching the grid checks that the span count chosen for the screen
        // isn't reset when the view is attached again.
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(6, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void panelFadesForItsDurationThenHides() {
        final SlidingPanel panel = (SlidingPanel) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.player, null).findViewById(R.id.panel);
        panel.hide();
        assertEquals(250, panel.getAnimation().getDuration());
        // Advancing the looper clock by the animation's 250 ms lets it end, after which the panel
        // is expected to be GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void panelStateSurvivesAParcel() {
        final Parcel parcel = Parcel.obtain();
        // The parcel is built by hand as the superclass state followed by one int, the layout
        // SavedState's CREATOR is expected to read.
        new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(parcel, 0);
        parcel.writeInt(7);
        // Rewinds to the start; reading without it would begin at the end of what was written.
        parcel.setDataPosition(0);
        final Parcel copy = Parcel.obtain();
        // Reading and writing again, then reading the copy, checks that the value 7 survives a
        // full round trip.
        SlidingPanel.SavedState.CREATOR.createFromParcel(parcel).writeToParcel(copy, 0);
        copy.setDataPosition(0);
        assertEquals(7, SlidingPanel.SavedState.CREATOR.createFromParcel(copy).value);
    }
}
