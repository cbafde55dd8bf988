/*
 * Checks the Playlist rules the managers and screens depend on: a write and read of the JSON file
 * keeps every field, and advance and previous move the current index in sequential and shuffled
 * order under each repeat mode. walk records the index after each call as a short text, so a whole
 * walk is checked with one string comparison. The playlists come from
 * PlaylistManagerTest.playlist.
 */
package com.mivorio.dev413647.app993348;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules the playlist jobs rest on: the JSON file, advance and previous. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** The indexes visited by n calls of advance (reason), then of previous, from none. */
    private static String walk(Playlist pl, Playlist.AdvanceReason reason, int advances, int previouses) {
        // Starts from whatever index pl has; the tests set -1 so the first advance goes to track
        // 0.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < advances; i++) {
            // Each step writes the index after the advance, with "!" in front when advance
            // returned false.
            text.append(pl.advance(reason) ? "" : "!").append(pl.getCurrentIndex()).append(' ');
        }
        for (int i = 0; i < previouses; i++) {
            // Each previous is written as "<" and the index it leaves.
            pl.previous();
            text.append('<').append(pl.getCurrentIndex()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void jsonRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist pl = PlaylistManagerTest.playlist("round", 4);
        pl.getItem(1).artist = "Artist";
        pl.getItem(1).album = "Album";
        pl.getItem(1).year = "1999";
        pl.getItem(2).trackType = AudioItem.TrackType.LIVE_STREAM;
        pl.getItem(2).uri = "http://localhost:18093/stream";
        pl.imageUrl = "http://localhost:18093/cover.png";
        pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        pl.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        pl.setCurrentIndex(2);
        pl.shuffle();
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(pl).writePlaylist(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readHeader(context, "round.json");
        Playlist read = loader.readPlaylist(context);

        // The read header carries the time of the write, which lies between the time taken before
        // writing and now.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(pl.isEqualTo(read));
        AudioItem item = read.getItem(1);
        assertEquals("Track 1 Track 1 Artist Album 1999 t1.wav ASSET",
                item.title + " " + item.description + " " + item.artist + " " + item.album + " " + item.year + " " + item.uri + " " + item.trackType);
        // The folder is the name "Folder/round" cut at the slash, and the id is read back
        // unchanged.
        assertEquals("Folder http://localhost:18093/cover.png round", read.folder + " " + read.imageUrl + " " + read.id);
    }

    @Test
    public void advanceAndPreviousInSequence() {
        Playlist pl = PlaylistManagerTest.playlist("seq", 3);
        // Sequential with repeat off: 0, 1, 2, then a fourth advance returns false and stays on 2;
        // previous goes 1, 0 and stays on 0 at the start.
        assertEquals("0 1 2 !2 <1 <0 <0", walk(pl, Playlist.AdvanceReason.COMPLETED, 4, 3));

        pl.setCurrentIndex(-1);
        pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS the fourth advance wraps from 2 to 0 and returns true, and previous from
        // 0 wraps back to 2.
        assertEquals("0 1 2 0 <2 <1", walk(pl, Playlist.AdvanceReason.COMPLETED, 4, 2));

        pl.setCurrentIndex(-1);
        pl.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the same track when it completes but not when skipped manually: MANUAL
        // moves 1, 2 and wraps to 0, and previous wraps to 2.
        assertEquals("0 0 0", walk(pl, Playlist.AdvanceReason.COMPLETED, 3, 0));
        assertEquals("1 2 0 <2", walk(pl, Playlist.AdvanceReason.MANUAL, 3, 1));
    }

    @Test
    public void advanceAndPreviousShuffled() {
        Playlist pl = PlaylistManagerTest.playlist("shuffled", 6);
        pl.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        pl.setCurrentIndex(4);
        // Shuffling with a current index keeps that track first in the order, as the check below
        // shows.
        pl.shuffle();
        List<Integer> order = new ArrayList<>();
        order.add(pl.getCurrentIndex());
        // Loops until advance returns false; under repeat off that happens after the sixth track.
        while (pl.advance(Playlist.AdvanceReason.MANUAL)) {
            order.add(pl.getCurrentIndex());
        }
        // each track once, from the current one, then the end under OFF
        assertEquals(6, order.size());
        assertEquals(4, (int) order.get(0));
        for (int i = 0; i < 6; i++) {
            assertTrue(order.contains(i));
        }
        pl.previous();
        // After the failed advance the current track is order[5], so previous goes to order[4].
        assertEquals(order.get(4), (Integer) pl.getCurrentIndex());

        pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        pl.advance(Playlist.AdvanceReason.MANUAL);
        // Order[5] is reached by the manual step, and the completed one wraps to the start of the
        // shuffled order, which is track 4.
        pl.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(4, pl.getCurrentIndex());
        pl.previous();
        // Previous from the start of the order wraps to its end under ALL_TRACKS.
        assertEquals(order.get(5), (Integer) pl.getCurrentIndex());

        Playlist same = PlaylistManagerTest.playlist("shuffled", 6);
        assertFalse(pl.hasSameTracks(same)); // the same tracks in another playing order
        pl.playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        // Switching to SEQUENTIAL alone makes the tracks compare equal, so hasSameTracks takes the
        // playback order into account.
        assertTrue(pl.hasSameTracks(same));
    }
}
