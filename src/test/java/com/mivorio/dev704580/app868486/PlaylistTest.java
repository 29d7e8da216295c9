/*
 * Checks how Playlist moves its current index: what next and previous do at the first and last
 * track under each repeat mode, and that shuffle plays every track once before next reports the
 * end, with previous then stepping back along the shuffled order.
 */
package com.mivorio.dev704580.app868486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivorio.dev704580.app868486.AudioItem.StreamType;
import com.mivorio.dev704580.app868486.Playlist.AdvanceReason;
import com.mivorio.dev704580.app868486.Playlist.RepeatMode;
import com.mivorio.dev704580.app868486.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The play order rules of next and previous under the repeat and shuffle modes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds n ASSET items titled t0 to t(n-1), so an index and its title match: playlist(3) gives
	 * t0, t1 and t2.
	 */
	private static Playlist playlist(int n) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < n; i++)
			items.add(new AudioItem("t" + i, "", "t" + i + ".mp3", StreamType.ASSET));
		return new Playlist("id", "title", items);
	}

	@Test
	public void repeatModesAtTheEnds() {
		Playlist p = playlist(3);
		p.setCurrentIndex(2);
		// With repeat off, END_OF_TRACK on the last track returns false and leaves the index at 2.
		assertFalse(p.next(AdvanceReason.END_OF_TRACK));
		assertEquals(2, p.getCurrentIndex());
		// Three steps back from 2 end at 0, because the third call, made on the first track, does
		// not move.
		p.previous();
		p.previous();
		p.previous();
		assertEquals(0, p.getCurrentIndex());

		p.repeatMode = RepeatMode.ALL_TRACKS;
		// Under ALL_TRACKS, previous from 0 wraps to 2, and next from 2 wraps back to 0.
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.next(AdvanceReason.END_OF_TRACK));
		assertEquals(0, p.getCurrentIndex());

		p.repeatMode = RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats only on END_OF_TRACK; a MANUAL next still moves from 0 to 1.
		assertTrue(p.next(AdvanceReason.END_OF_TRACK));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.next(AdvanceReason.MANUAL));
		assertEquals(1, p.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEachTrackOnceFromTheCurrentOne() {
		Playlist p = playlist(20);
		p.setCurrentIndex(7);
		p.shuffleMode = ShuffleMode.SHUFFLE;
		p.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(p.getCurrentIndex());
		List<Integer> order = new ArrayList<Integer>();
		// The loop ends when next returns false. The track current after shuffle() is counted
		// apart, so with 20 tracks order holds 19 entries.
		while (p.next(AdvanceReason.END_OF_TRACK)) {
			order.add(p.getCurrentIndex());
			assertTrue(played.add(p.getCurrentIndex()));
		}
		assertEquals(20, played.size());
		p.previous();
		// Previous follows the shuffled order rather than list order, landing on order.get(17),
		// the entry before the last one played.
		assertEquals(order.get(order.size() - 2).intValue(), p.getCurrentIndex());
	}
}
