/*
 * Drives playback from Audio501372 against the real AudioService and checks both the service's
 * state and what the screen shows. A receiver records the service's broadcasts, so tests can check
 * their order. Host time is moved forward explicitly, so track positions, the paused clock's
 * blinking and finished tracks can be checked at exact times. The last tests check Playlist's
 * wrap-around and shuffled order and TimeFormatter's hour format directly, with no service.
 */
package com.fenviro.soolking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback from the audio screen with the real AudioService, then the rules it rests
 * on: Playlist's ends and shuffled order, TimeFormatter's hours.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private ServiceHost host;
	/**
	 * Every screen a test builds is kept here, so tearDown can destroy each one.
	 */
	private final List<ActivityController<Audio501372>> screens = new ArrayList<>();
	private Audio501372 activity;
	private AudioService service;
	/** The service's broadcasts: name after broadcast., then the state or error message */
	private final List<String> events = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String extra = "com.fenviro.soolking.extra.";
			String value = intent.getStringExtra(extra + "STATE");
			value = value != null ? value : intent.getStringExtra(extra + "ERROR_MESSAGE");
			// substring(31) drops "com.fenviro.soolking.broadcast.", which is 31 characters long;
			// a state change to Playing is recorded as "STATE_CHANGED Playing".
			events.add(intent.getAction().substring(31) + (value != null ? " " + value : ""));
		}
	};

	@Before
	public void setUp()
	{
		host = new ServiceHost(RuntimeEnvironment.getApplication());
		activity = screen();
		service = host.service(AudioService.class);
		IntentFilter filter = new IntentFilter();
		for(String a : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
		{
			filter.addAction("com.fenviro.soolking.broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered after the first screen has settled, so start-up broadcasts are never recorded
		// and events starts empty.
		LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		// the local broadcast manager outlives the test: its receivers must go
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
		for(ActivityController<Audio501372> screen : screens)
		{
			screen.pause().stop().destroy();
		}
		host.destroy();
	}

	@Test
	public void tapOnRowPlaysTrack()
	{
		tapRow(1);
		// The full broadcast order of a tap: the track change and its text first, then Preparing,
		// then Playing.
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("City Lights", text(R.id.track_title));
		// "3:05" is 185 whole seconds, the length of the test track.
		assertEquals("3:05", text(R.id.time_total));
		assertEquals(ServiceHost.TRACK_MS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		host.play(Duration.ofMillis(2100));
		// After 2100 ms, whole seconds are shown, so 2 s reads "0:02".
		assertEquals("0:02", text(R.id.time_current));
		assertShown(R.id.pause, R.id.play);
		// The playing row's title is shown in bold, and no other row's is.
		assertTrue(bold(1));
		assertFalse(bold(0));
	}

	@Test
	public void trackThatCannotBeOpenedEndsInError()
	{
		// Points row 2 at a file that can't be opened, so the attempt to play it fails.
		adapterPlaylist().items.get(2).url = "missing.mp3";
		tapRow(2);
		assertEquals("ERROR Unable to play Last Dance", events.get(events.size() - 1));
		assertEquals("Unable to play Last Dance", text(R.id.track_title));
		assertEquals(AudioService.State.Stopped, service.getState());
		assertShown(R.id.play, R.id.pause);
	}

	@Test
	public void pauseStopsClockAndPlayResumes()
	{
		tapRow(0);
		host.play(Duration.ofMillis(3100));
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		assertShown(R.id.play, R.id.pause);
		View time = activity.findViewById(R.id.time_current);
		List<Integer> seen = visibilities(time);
		// While paused, the time blinks, so four half-second samples see it both visible and
		// invisible.
		assertTrue(seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
		assertEquals("0:03", text(R.id.time_current));
		// Leaving the screen ends the blinking; coming back starts it again
		screens.get(0).pause().stop();
		// A stopped screen stops blinking, and the time is left visible.
		assertFalse(visibilities(time).contains(View.INVISIBLE));
		screens.get(0).restart().resume();
		seen = visibilities(time);
		assertTrue(seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
		click(R.id.play);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Morning Walk", service.getCurrentItem().title);
		// Resuming keeps the paused position of at least 3000 ms, not a restart from zero.
		assertTrue(service.getCurrentPosition() >= 3000);
		host.play(Duration.ofMillis(1000));
		// 3100 ms before the pause plus 1000 ms now is 4100 ms, shown as "0:04".
		assertEquals("0:04", text(R.id.time_current));
		assertEquals(View.VISIBLE, time.getVisibility());

		// Paused and left, the system stops the services; on return the screen binds a new one
		click(R.id.pause);
		screens.get(0).pause().stop();
		// Replaces the host, as the system does when it stops the services; the screen that comes
		// back must bind a new service, which has no track.
		host.destroy();
		host = new ServiceHost(RuntimeEnvironment.getApplication());
		screens.get(0).restart().resume();
		host.settle();
		assertShown(R.id.play, R.id.pause);
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void stopFromMenu()
	{
		tapRow(0);
		host.play(Duration.ofMillis(2100));
		// Selecting the menu item directly needs a settle before its effect can be checked.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.settle();
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("0:00", text(R.id.time_current));
		assertShown(R.id.play, R.id.pause);
	}

	@Test
	public void nextAndPrevious()
	{
		tapRow(0);
		click(R.id.next);
		// 200 ms gives the next track time to reach Playing.
		host.play(Duration.ofMillis(200));
		assertEquals("City Lights", service.getCurrentItem().title);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("City Lights", text(R.id.track_title));
		click(R.id.prev);
		host.play(Duration.ofMillis(200));
		assertEquals("Morning Walk", service.getCurrentItem().title);
		assertEquals(AudioService.State.Playing, service.getState());
	}

	@Test
	public void nextWithoutActiveServiceOnlyMovesCursor()
	{
		Playlist other = new Playlist.Builder(activity).setTracks(new String[] {"a.mp3"}, null, null, null).build();
		// The service now holds a different playlist from the one the screen's adapter shows.
		service.setPlaylist(other);
		click(R.id.next);
		// next and prev then move only the adapter's cursor, from 0 to 1 and back, with no
		// playback and no broadcast.
		assertEquals(1, adapterPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(0, adapterPlaylist().getCurrentIndex());
		assertEquals(AudioService.State.Stopped, service.getState());
		assertTrue(events.isEmpty());
	}

	@Test
	public void seekBarDragMovesPlayback()
	{
		tapRow(0);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// fromUser is true, as for a drag; 60000 ms is shown as "1:00".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
		host.settle();
		assertTrue(events.contains("POSITION_CHANGED"));
		assertEquals(60000, service.getCurrentPosition());
		assertEquals("1:00", text(R.id.time_current));
	}

	@Test
	public void shuffleButtonAndMenu()
	{
		ImageView button = (ImageView) activity.findViewById(R.id.indicator_shuffle);
		// The off colour is kept, so the test can check the button's tint changes and comes back.
		Object offColour = button.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(offColour, button.getColorFilter());
		assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
		Playlist p = adapterPlaylist();
		List<Integer> order = new ArrayList<>(p.shuffleOrder);
		List<Integer> sorted = new ArrayList<>(order);
		sorted.sort(null);
		// The shuffled order is a permutation of the three rows.
		assertEquals(Arrays.asList(0, 1, 2), sorted);
		tapRow(order.get(0));
		List<Integer> played = new ArrayList<>();
		played.add(p.getCurrentIndex());
		for(int i = 0; i < 2; i++)
		{
			click(R.id.next);
			played.add(service.getPlaylist().getCurrentIndex());
		}
		// Starting at the first shuffled row and pressing next twice must play the rows in exactly
		// the shuffled order.
		assertEquals(order, played);
		// A screen opened later reads the shuffle mode from the service, both in its menu and in
		// its button tint.
		Audio501372 second = screen();
		assertTrue(menu(second).findItem(R.id.shuffle_mode_on).isChecked());
		assertEquals(button.getColorFilter(), ((ImageView) second.findViewById(R.id.indicator_shuffle)).getColorFilter());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(offColour, button.getColorFilter());
		assertTrue(menu(activity).findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void repeatButtonCyclesAndMenu()
	{
		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		// Each click moves to the next mode in this cycle, starting from OFF: ONE_TRACK, then
		// ALL_TRACKS, then back to OFF.
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		ImageView button = (ImageView) activity.findViewById(R.id.indicator_repeat);
		Object offColour = button.getColorFilter();
		for(int i = 0; i < 3; i++)
		{
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service.getRepeatMode());
			assertEquals(icons[i], shadowOf(button.getDrawable()).getCreatedFromResId());
			// Only when the mode is back to OFF (i == 2) is the button tinted with its off colour
			// again.
			assertEquals(i == 2, offColour.equals(button.getColorFilter()));
		}
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertTrue(menu(activity).findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void finishedTrackFollowsRepeatMode()
	{
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		// Repeating one track, row 1 replays itself at both ends.
		assertEquals(Arrays.asList(1, 1), finish(1, 2));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		// Repeating all tracks, the end of row 2 wraps to row 0, then row 0 moves on to row 1.
		assertEquals(Arrays.asList(0, 1), finish(2, 2));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
		// With repeat off, row 1 goes on to row 2, and row 2's end stops playback, so the second
		// pass adds nothing.
		assertEquals(Arrays.asList(2), finish(1, 2));
		assertEquals(AudioService.State.Stopped, service.getState());
	}

	/** Plays row and lets times tracks finish; the tracks played after it */
	private List<Integer> finish(int row, int times)
	{
		tapRow(row);
		List<Integer> played = new ArrayList<>();
		for(int i = 0; i < times; i++)
		{
			// Waits one second past the track's length, so the track has surely finished.
			host.play(Duration.ofMillis(ServiceHost.TRACK_MS + 1000));
			if(service.isPlaying())
			{
				played.add(service.getPlaylist().getCurrentIndex());
			}
		}
		return played;
	}

	@Test
	public void playlistEndsAndShuffle()
	{
		// Built with a null context, as only the order and index rules are checked here.
		Playlist p = new Playlist.Builder(null).setTracks(new String[] {"a", "b", "c"}, null, null, null).build();
		for(Playlist.RepeatMode mode : Playlist.RepeatMode.values())
		{
			p.repeatMode = mode;
			p.setCurrentIndex(2);
			// At the last track, a manual next wraps to 0 only under ALL_TRACKS.
			assertEquals(mode == Playlist.RepeatMode.ALL_TRACKS, p.next(Playlist.AdvanceMode.MANUAL));
			assertEquals(mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 2, p.getCurrentIndex());
			p.setCurrentIndex(2);
			// An automatic next succeeds under ONE_TRACK as well, but the index stays at 2.
			assertEquals(mode != Playlist.RepeatMode.OFF, p.next(Playlist.AdvanceMode.AUTOMATIC));
			assertEquals(mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 2, p.getCurrentIndex());
			p.setCurrentIndex(0);
			// At the first track, previous wraps to 2 only under ALL_TRACKS.
			assertEquals(mode == Playlist.RepeatMode.ALL_TRACKS, p.previous());
			assertEquals(mode == Playlist.RepeatMode.ALL_TRACKS ? 2 : 0, p.getCurrentIndex());
		}
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.OFF;
		// Shuffle order 2, 0, 1: index 2 plays first and index 1 plays last.
		p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		p.setCurrentIndex(2);
		assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		// Index 2 comes first in the shuffled order, so previous fails with repeat off.
		assertFalse(p.previous());
		p.setCurrentIndex(1);
		// Index 1 comes last in the shuffled order, so next fails with repeat off.
		assertFalse(p.next(Playlist.AdvanceMode.MANUAL));
		p.shuffle();
		List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
		sorted.sort(null);
		assertEquals(Arrays.asList(0, 1, 2), sorted);
	}

	@Test
	public void timeFormatter()
	{
		assertEquals("0:00", TimeFormatter.format(0));
		// 185999 ms truncates to 185 s, which is 3 min 5 s, not rounded up to 3:06.
		assertEquals("3:05", TimeFormatter.format(185999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		// A full hour switches to the h:mm:ss form.
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		// 36125 s is 10 h (36000 s), 2 min (120 s) and 5 s.
		assertEquals("10:02:05", TimeFormatter.format(36125000));
	}

	private Audio501372 screen()
	{
		screens.add(Robolectric.buildActivity(Audio501372.class).setup());
		host.settle();
		return screens.get(screens.size() - 1).get();
	}

	private Menu menu(Audio501372 screen)
	{
		// Rebuilding the menu and then settling makes the checked items reflect the service's
		// current modes.
		screen.invalidateOptionsMenu();
		host.settle();
		return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	private void tapRow(int row)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.getChildAt(row).performClick();
		// 200 ms after the tap gives the service time to go from Preparing to Playing.
		host.play(Duration.ofMillis(200));
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		host.settle();
	}

	/** The view's visibility after each of four half-second steps */
	private List<Integer> visibilities(View view)
	{
		List<Integer> seen = new ArrayList<>();
		for(int i = 0; i < 4; i++)
		{
			// Four 500 ms steps span two seconds, enough to see the paused clock blink both ways.
			host.play(Duration.ofMillis(500));
			seen.add(view.getVisibility());
		}
		return seen;
	}

	private Playlist adapterPlaylist()
	{
		return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	private boolean bold(int row)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		Typeface face = ((TextView) list.getChildAt(row).findViewById(R.id.audio_item_title)).getTypeface();
		// A null typeface counts as not bold.
		return face != null && face.getStyle() == Typeface.BOLD;
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void assertShown(int shown, int gone)
	{
		assertEquals(View.VISIBLE, activity.findViewById(shown).getVisibility());
		assertEquals(View.GONE, activity.findViewById(gone).getVisibility());
	}
}
