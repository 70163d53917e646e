/*
 * Robolectric tests that open the gifts screen from the started MainActivity and check the grid of
 * twenty boxes, the touch that reveals an app, the click that opens it or its store page, and
 * going back to the maze. Before each test, openGifts builds the activity, clicks the Gifts button
 * and drains the main looper so the fragment transaction has run. Only after that is the fragment
 * read.
 */
package com.lanlazo.moletunnel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The gifts screen's jobs, run from MainActivity through its Gifts button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GiftsTest {
	MainActivity activity;
	FragmentGifts gifts;

	@Before
	public void openGifts() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MazeTest.idle(0);
		activity.findViewById(R.id.giftsButton).performClick();
		// The replace transaction is committed asynchronously; without this idle, findFragmentById
		// would still return the maze fragment and the cast would fail.
		MazeTest.idle(0);
		gifts = (FragmentGifts) activity.getFragmentManager().findFragmentById(R.id.gameLayout);
	}

	/**
	 * Looks up a drawable id from its name, so gift_N ids can be built from indices or package
	 * strings; the lookup yields 0 for an unknown name.
	 */
	int id(String name) {
		return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
	}

	/**
	 * Sends a down and an up event at (1,1) with one timestamp, so the box's touch handling runs
	 * rather than its click listener.
	 */
	void touch(ImageView box) {
		long now = SystemClock.uptimeMillis();
		box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void buttonShowsBoxesAndBackShowsMaze() {
		assertEquals(0xFFA32C28, ((ColorDrawable) gifts.topLayout.getBackground()).getColor());
		assertEquals(20, gifts.topLayout.getChildCount());
		Set<Integer> covers = new HashSet<>();
		// Boxes sit five per row, centred across the width: with screenWidth 1000 and side 150,
		// xOffset is (1000-750)/2 = 125, so box 7 lies at x 125+2*150 = 425 and y 150.
		int side = gifts.elementSide, xOffset = (gifts.screenWidth - 5 * side) / 2;
		for (int i = 0; i < 20; i++) {
			ImageView box = gifts.elements[i];
			assertEquals(xOffset + (i % 5) * side, box.getX(), 0);
			assertEquals((i / 5) * side, box.getY(), 0);
			covers.add(MazeTest.shownRes(box));
		}
		// All twenty covers gift_0 to gift_19 occur among twenty boxes, so each box shows a
		// different cover.
		for (int i = 0; i < 20; i++) assertTrue(covers.contains(id("gift_" + i)));

		// Back, as Activity.onBackPressed does it (Robolectric's shadow of that method only finishes).
		activity.getFragmentManager().popBackStackImmediate();
		MazeTest.idle(0);
		FragmentHome home = (FragmentHome) activity.getFragmentManager().findFragmentById(R.id.gameLayout);
		// The maze is built anew in a fresh fragment, with the same 37 children the maze tests
		// expect.
		assertEquals(37, home.topGameLayout.getChildCount());
		assertEquals(R.drawable.mole, MazeTest.shownRes(home.mole));
		assertEquals(R.drawable.kopiec, MazeTest.shownRes(home.hole));
	}

	@Test
	public void firstTouchRevealsNextApp() {
		// The first touched box, whichever it is, shows packages[0]; touching it again keeps that
		// app, and the next box touched shows packages[1].
		ImageView box = gifts.elements[3];
		touch(box);
		assertEquals(id("gift_" + gifts.packages[0]), MazeTest.shownRes(box));
		assertEquals(gifts.packages[0], box.getTag());
		touch(box);
		assertEquals(gifts.packages[0], box.getTag());
		touch(gifts.elements[7]);
		assertEquals(id("gift_" + gifts.packages[1]), MazeTest.shownRes(gifts.elements[7]));
	}

	@Test
	public void tapOnShownAppOpensItOrItsStorePage() {
		// packages[0] is not installed in the shadow package manager, so the click falls back to a
		// store page view intent.
		touch(gifts.elements[0]);
		gifts.elements[0].performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.lanlazo." + gifts.packages[0], store.getDataString());

		// Registering an activity with a MAIN/LAUNCHER filter makes packages[1] launchable, so the
		// click starts that activity instead of the store.
		touch(gifts.elements[1]);
		ComponentName app = new ComponentName("com.lanlazo." + gifts.packages[1], "Main");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, launcher);
		gifts.elements[1].performClick();
		assertEquals(app, shadowOf(activity).getNextStartedActivity().getComponent());
	}
}
