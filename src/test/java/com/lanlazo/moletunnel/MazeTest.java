/*
 * Robolectric tests of the maze fragment shown by MainActivity: 35 cells in rows of seven, the
 * mole starting in the bottom row, and a hole above the top row at column holeAt. They check the
 * first drawing, moves to open neighbours, blocking obstacles, tile and rotation choice,
 * solvability of generated mazes, the new maze after the hole, and surviving lifecycle changes.
 * The route helper searches the grid the way the mole may move; it checks solvability and drives
 * the mole to the hole. tap and idle advance the main looper so posted work has run before each
 * assertion.
 */
package com.lanlazo.moletunnel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The maze's jobs, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MazeTest {
	ActivityController<MainActivity> controller;
	FragmentHome home;

	@Before
	public void start() {
		// Gives every sound source 100 ms of duration and no preparation delay, so the shadow
		// players the fragment creates can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		home = shownHome();
	}

	FragmentHome shownHome() {
		idle(0);
		return (FragmentHome) controller.get().getFragmentManager().findFragmentById(R.id.gameLayout);
	}

	/**
	 * Runs main-looper tasks due within the given span, advancing the clock; 0 runs only what is
	 * already due.
	 */
	static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Yields 0 for an empty view, otherwise the resource id the drawable came from, so it compares
	 * directly with R.drawable ids.
	 */
	static int shownRes(ImageView view) {
		return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	int sound() {
		return shadowOf(home.effect).getSourceResId();
	}

	/**
	 * Clicks the cell, then lets 300 ms of posted work run so the move has settled.
	 */
	void tap(int cell) {
		home.paths[cell].performClick();
		idle(300);
	}

	/** Cells of a shortest open route from one cell to another, both included; null if none. */
	List<Integer> route(int from, int to) {
		// previous doubles as the visited mark: -1 is unseen, and the start points to itself so it
		// is never queued again.
		int[] previous = new int[home.paths.length];
		Arrays.fill(previous, -1);
		previous[from] = from;
		ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(from));
		while (!queue.isEmpty()) {
			int cell = queue.poll();
			// Up, down, left and right in a seven-wide grid; left is skipped in column 0 and right
			// in column 6 so nothing wraps, e.g. 14 never reaches 13, and -1 or out-of-range
			// values fail the bounds test.
			for (int next : new int[] {cell - 7, cell + 7, cell % 7 == 0 ? -1 : cell - 1, cell % 7 == 6 ? -1 : cell + 1}) {
				if (next >= 0 && next < home.paths.length && previous[next] == -1 && !home.isObstacle(next)) {
					previous[next] = cell;
					queue.add(next);
				}
			}
		}
		if (previous[to] == -1) return null;
		List<Integer> cells = new ArrayList<>();
		// Walks back from the target, prepending each cell: with previous[30]=29 and
		// previous[29]=28, a route from 28 to 30 gives [28, 29, 30].
		for (int cell = to; cell != from; cell = previous[cell]) cells.add(0, cell);
		cells.add(0, from);
		return cells;
	}

	@Test
	public void startShowsTheMaze() {
		RelativeLayout top = controller.get().findViewById(R.id.cleanLayoutTop);
		assertEquals(1 + 35 + 1, top.getChildCount());
		assertTrue(top.getBackground() instanceof BitmapDrawable);
		// The start is always somewhere in the bottom row, cells 28 to 34.
		assertTrue(home.startPosition >= 28 && home.startPosition < 35);
		assertEquals(home.paths[home.startPosition].getX(), home.mole.getX(), 0);
		assertEquals(home.paths[home.startPosition].getY(), home.mole.getY(), 0);
		assertEquals(R.drawable.mole, shownRes(home.mole));
		// Visited cells show a tile; the unvisited cell above stays without a drawable and keeps
		// only a GradientDrawable background.
		assertNotEquals(0, shownRes(home.paths[home.startPosition]));
		assertEquals(0, shownRes(home.paths[home.startPosition - 7]));
		assertTrue(home.paths[0].getBackground() instanceof GradientDrawable);
		assertEquals(R.drawable.kopiec, shownRes(home.hole));
		assertEquals(home.paths[home.holeAt].getX(), home.hole.getX(), 0);
		assertEquals(0, home.hole.getY(), 0);
	}

	@Test
	public void tapOnOpenNeighbourMovesTheMole() {
		int start = home.startPosition;
		// Takes the left neighbour, or the right one when the start is in column 0.
		int next = start == 28 ? 29 : start - 1;
		// A cell two rows up is not a neighbour, so it has no listener and performClick returns
		// false.
		assertFalse(home.paths[start - 14].performClick());
		tap(next);
		assertEquals(home.paths[next].getX(), home.mole.getX(), 0);
		assertEquals(next, home.currentPosition);
		assertEquals(R.raw.move, sound());
		assertTrue(home.effect.isPlaying());
		assertNotEquals(0, shownRes(home.paths[next]));
		// A visited cell loses its background.
		assertNull(home.paths[next].getBackground());
		assertTrue(home.paths[next - 7].hasOnClickListeners());
		assertTrue(home.paths[start].hasOnClickListeners());
		assertEquals(next != 34, home.paths[next + 1].hasOnClickListeners());
		// next-8 is the up-left diagonal, which is never made clickable.
		assertFalse(home.paths[next - 8].hasOnClickListeners());
	}

	@Test
	public void tapOnNeighbouringObstacleBlocks() {
		int start = home.startPosition, rock = start - 7;
		home.obstacles[0] = rock; // slot 0 (cell 0, top row) is always free
		float x = home.mole.getX(), y = home.mole.getY();
		// Tapping a rock leaves the mole and currentPosition alone, plays one of the two block
		// sounds and shows rock_1, and the rock keeps its listener.
		tap(rock);
		assertEquals(x, home.mole.getX(), 0);
		assertEquals(y, home.mole.getY(), 0);
		assertEquals(start, home.currentPosition);
		assertTrue(List.of(R.raw.block_0, R.raw.block_1).contains(sound()));
		assertEquals(R.drawable.rock_1, shownRes(home.paths[rock]));
		assertTrue(home.paths[rock].hasOnClickListeners());
		MediaPlayer first = home.effect;
		// A second tap ends the earlier player, seen in its END state, before the next sound
		// starts.
		tap(rock);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
	}

	ImageView cell;

	/**
	 * Builds a bare cell tagged with cell number nb and lets path choose its drawable and rotation
	 * against the given obstacles.
	 */
	int tile(int nb, int... obstacleCells) {
		home.obstacles = obstacleCells;
		cell = new ImageView(controller.get());
		cell.setTag(nb);
		return home.path(cell);
	}

	void assertTile(int res, float rotation, int nb, int... obstacleCells) {
		assertEquals(res, tile(nb, obstacleCells));
		assertEquals(rotation, cell.getRotation(), 0);
	}

	@Test
	public void pathPicksTileAndTurn() {
		home.holeAt = 3;
		// Cell 17 has neighbours 10 up, 24 down, 16 left and 18 right; with none blocked it gets
		// the four-way tile, and each blocked set below turns a smaller tile.
		assertTile(R.drawable.four, 0, 17);
		assertTile(R.drawable.tri, 90, 17, 10);
		assertTile(R.drawable.up_down, 0, 17, 16, 18);
		assertTile(R.drawable.up_down, 90, 17, 10, 24);
		assertTile(R.drawable.l, 90, 17, 10, 18);
		assertTile(R.drawable.l, 270, 17, 16, 24);
		assertTile(R.drawable.one, 180, 17, 16, 10, 24);
		// A cell that is itself an obstacle gets a rock drawable instead of a path tile.
		assertTile(R.drawable.rock_2, 0, 8, 8);
		assertTile(R.drawable.rock_1, 0, 22, 22);
		// The top cell under the hole is open upward, the others in the top row are not.
		assertTile(R.drawable.tri, 0, 3, 2);
		// The top-left corner with no obstacles is open only right and down.
		assertTile(R.drawable.l, 0, 0);
	}

	@Test
	public void everyMazeHasRouteToTheHole() {
		for (int maze = 0; maze < 300; maze++) {
			home.generateObstacles();
			for (int obstacle : home.obstacles) {
				// Each slot is either unused (-1) or an even cell in rows one to three, 7 to 27.
				assertTrue(obstacle == -1 || (obstacle % 2 == 0 && obstacle >= 7 && obstacle < 28));
			}
			// Over 300 random mazes, every possible bottom-row start must still reach the hole.
			for (int start = 28; start < 35; start++) {
				assertNotNull(route(start, home.holeAt));
			}
		}
	}

	void reachHole() {
		List<Integer> cells = route(home.startPosition, home.holeAt);
		// Skips the first cell, where the mole already stands; a missing route would fail here
		// with a NullPointerException.
		for (int cell : cells.subList(1, cells.size())) tap(cell);
	}

	@Test
	public void moleInHoleStartsNewMaze() {
		reachHole();
		assertEquals(home.hole.getX(), home.mole.getX(), 0);
		// The mole rests blockSize/6 above the top of the hole.
		assertEquals(home.hole.getY() - home.blockSize / 6, home.mole.getY(), 0);
		assertEquals(R.raw.freedom, sound());
		// The old fragment is still shown 800 ms after the last tap's own 300 ms and is replaced
		// within 150 ms more, i.e. 1100 to 1250 ms after that tap.
		idle(800);
		assertSame(home, shownHome());
		idle(150);
		FragmentHome next = shownHome();
		assertNotSame(home, next);
		assertEquals(R.drawable.mole, shownRes(next.mole));
	}

	@Test
	public void leavingRightAfterTheHoleDoesNotCrash() {
		reachHole();
		// The state is saved and the activity stopped before the delayed replacement runs; the
		// test checks this does not crash and that a new maze appears after restart.
		controller.pause().saveInstanceState(new Bundle()).stop();
		idle(1200);
		controller.restart().start().resume();
		FragmentHome next = shownHome();
		assertNotSame(home, next);
		assertEquals(R.drawable.mole, shownRes(next.mole));
		home = next;
		reachHole();
		// Here the activity is destroyed before the delayed replacement runs.
		controller.pause().stop().destroy();
		idle(1200);
	}

	@Test
	public void stopAndResumeBringTheScreenBack() {
		int start = home.startPosition, next = start == 28 ? 29 : start - 1;
		tap(next);
		controller.pause().stop();
		// Stopping drops the background and drawables; resuming restores visited tiles and the
		// hole, while the unvisited cell above stays bare.
		assertNull(home.topGameLayout.getBackground());
		assertEquals(0, shownRes(home.mole));
		assertEquals(0, shownRes(home.paths[next]));
		controller.restart().start().resume();
		idle(0);
		assertTrue(home.topGameLayout.getBackground() instanceof BitmapDrawable);
		assertEquals(R.drawable.mole, shownRes(home.mole));
		assertEquals(R.drawable.kopiec, shownRes(home.hole));
		assertNotEquals(0, shownRes(home.paths[start]));
		assertNotEquals(0, shownRes(home.paths[next]));
		assertNull(home.paths[next].getBackground());
		assertEquals(0, shownRes(home.paths[next - 7]));
		assertTrue(home.paths[next - 7].getBackground() instanceof GradientDrawable);
	}
}
