/*
 * Drives the game through Robolectric by launching MainActivity, taking its Formen view out of the
 * content frame, and drawing frames onto an off-screen canvas that records every text and bitmap
 * drawn. Tests set the view's fields directly, tap through dispatched touch events, and then check
 * the fields, the recorded draws and the stored preferences. Game state advances while drawing, so
 * a change takes effect only once frame() runs. The texts and bitmaps lists hold only the latest
 * frame.
 */
package com.elvidor.bongi;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The game as MainActivity starts it, on a screen wide enough that a step in px equals the speed factor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1600dp-h900dp")
public class FormenTest {

	ActivityController<MainActivity> controller;
	Formen formen;
	List<String> texts = new ArrayList<>();
	List<Bitmap> bitmaps = new ArrayList<>();

	@Before
	public void launch() {
		// Gives every media source a duration of 1000 ms and no preparation delay, so that
		// MediaPlayer.create in onCreate can prepare the raw sound under the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// setup() runs the activity through create, start and resume and makes it visible, so the
		// view has its size before any frame is drawn.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// setContentView put the Formen view in as the only child of the content frame.
		formen = (Formen) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		frame();
	}

	/** Draws one frame onto a bitmap, noting the texts and bitmaps that it draws. */
	void frame() {
		texts.clear();
		bitmaps.clear();
		// The canvas is exactly the view's size, and both overrides still call super so the bitmap
		// really gets drawn.
		formen.draw(new Canvas(Bitmap.createBitmap(formen.getWidth(), formen.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
				super.drawText(text, x, y, paint);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				bitmaps.add(bitmap);
				super.drawBitmap(bitmap, left, top, paint);
			}
		});
	}

	void tap(int x, int y) {
		// A down event followed by an up event at the same point makes one tap.
		formen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		formen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps the start area, then lines the monkeys up apart from each other, so that a tap hits one alone. */
	void startRound() {
		// The bottom-right corner lies inside the start area that onlyTheStartAreaStartsARound
		// checks.
		tap(formen.getWidth() - 10, formen.getHeight() - 10);
		for (int i = 0; i < 5; i++) {
			formen.x[i] = i * formen.getWidth() / 5;
			formen.y[i] = formen.getHeight() / 2;
		}
	}

	SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(formen.getContext());
	}

	@Test
	public void launchShowsMenuAndLoopsSound() {
		MainActivity activity = controller.get();
		assertTrue(activity.player.isPlaying());
		assertTrue(activity.player.isLooping());
		// The menu draws these five bitmaps in this order, and the start button is scaled to half
		// the width minus 40.
		assertEquals(asList(formen.back, formen.logo, formen.affe2, formen.starten, formen.descript), bitmaps);
		assertEquals(formen.getWidth() / 2 - 40, formen.starten.getWidth());

		Locale.setDefault(Locale.GERMAN);
		frame();
		// Under a German default locale, beschreiben takes the place of descript as the fifth
		// bitmap.
		assertSame(formen.beschreiben, bitmaps.get(4));

		// Destroying the activity reaches onDestroy, whose release leaves the shadow player in
		// END.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.player).getState());
	}

	@Test
	public void onlyTheStartAreaStartsARound() {
		// A tap in the left half at the bottom and a tap on the right edge at three fifths of the
		// height both leave start at 0.
		tap(formen.getWidth() / 2 - 10, formen.getHeight() - 10);
		tap(formen.getWidth() - 10, formen.getHeight() * 3 / 5);
		assertEquals(0, formen.start);

		tap(formen.getWidth() - 10, formen.getHeight() - 10);
		assertTrue(formen.start > 0);
		int[] x = formen.x.clone();
		int[] y = formen.y.clone();
		for (int i = 0; i < 5; i++) {
			// The start places every x below width minus width/8 and every y below height minus
			// height/5, both starting from 0.
			assertTrue(x[i] >= 0 && x[i] < formen.getWidth() - formen.getWidth() / 8);
			assertTrue(y[i] >= 0 && y[i] < formen.getHeight() - formen.getHeight() / 5);
		}
		frame();
		// The clock may already have ticked from 60 to 59 between the start tap and this frame.
		assertTrue(texts.get(0), texts.get(0).matches("Time: (60|59)"));
		assertEquals("Score: 0", texts.get(1));
		for (int i = 0; i < 5; i++) {
			// On this wide screen, one frame changes each coordinate by exactly its xp or yp.
			assertEquals(formen.xp[i], Math.abs(formen.x[i] - x[i]));
			assertEquals(formen.yp[i], Math.abs(formen.y[i] - y[i]));
		}

		Locale.setDefault(Locale.GERMAN);
		frame();
		assertTrue(texts.get(0), texts.get(0).matches("Zeit: (60|59)"));
		assertEquals("Punkte: 0", texts.get(1));

		// At width 720 the speed factors 1 and 2 give steps below one pixel, and still move.
		formen.layout(0, 0, 720, 400);
		formen.x[0] = formen.y[0] = 100;
		formen.xp[0] = 1;
		formen.yp[0] = 2;
		frame();
		// With xp 1 and yp 2, each coordinate still moves by exactly one pixel at width 720.
		assertEquals(1, Math.abs(formen.x[0] - 100));
		assertEquals(1, Math.abs(formen.y[0] - 100));
	}

	@Test
	public void hitScoresAndShowsMarkerForNineFrames() {
		startRound();
		// The tap lands 5 px inside item 1's corner, and only item 1 sits there.
		tap(formen.x[1] + 5, formen.y[1] + 5);
		assertEquals(1, formen.punkte);
		assertEquals(formen.getWidth() / 5, formen.boomx[1]);
		assertEquals(formen.getHeight() / 2, formen.boomy[1]);
		// The marker stays at the hit point while the hit item is moved away from it.
		assertNotEquals(asList(formen.getWidth() / 5, formen.getHeight() / 2), asList(formen.x[1], formen.y[1]));

		int shown = 0;
		for (int frame = 0; frame < 10; frame++) {
			frame();
			shown += bitmaps.contains(formen.boomplus) ? 1 : 0;
		}
		assertEquals(9, shown);
	}

	@Test
	public void escapeCostsTenPointsOnce() {
		startRound();
		// Pushing x[2] one pixel past the right edge makes the next frame charge 10 points, wrap
		// x[2] to minus the width, and put the marker at width + 1 - width/8.
		formen.x[2] = formen.getWidth() + 1;
		frame();
		assertEquals(-10, formen.punkte);
		assertEquals(-formen.getWidth(), formen.x[2]);
		assertEquals(formen.getWidth() + 1 - formen.getWidth() / 8, formen.boomx[2]);
		assertTrue(bitmaps.contains(formen.boomminus));

		frame();
		assertEquals(-10, formen.punkte);
	}

	@Test
	public void bananaBringsEscapedMonkeyBack() {
		startRound();
		// The escape is repeated up to 20 times, because no single escape is relied on to raise
		// bananeda above zero.
		for (int tries = 0; tries < 20 && formen.bananeda <= 0; tries++) {
			formen.x[1] = formen.getWidth() + 1;
			frame();
		}
		assertTrue(formen.bananeda > 0);
		assertTrue(formen.bananex >= 0 && formen.bananex < formen.getWidth() - formen.getWidth() / 8);
		assertTrue(formen.bananey >= 0 && formen.bananey < formen.getHeight() - formen.getHeight() / 5);

		formen.bananex = 10;
		formen.bananey = 10;
		int[] x = formen.x.clone();
		int[] y = formen.y.clone();
		// A tap inside the banana moves item 1 to the banana's corner at (10, 10) and leaves every
		// other position as it was.
		tap(15, 15);
		x[1] = 10;
		y[1] = 10;
		assertArrayEquals(x, formen.x);
		assertArrayEquals(y, formen.y);
		frame();
		assertEquals(0, formen.anz);
	}

	@Test
	public void timeUpShowsScoreAndStoresRecord() {
		startRound();
		formen.punkte = 5;
		// Moving start back by 61 s takes the round past its 60 s, so this frame draws the score
		// screen.
		formen.start -= 61000;
		frame();
		assertEquals(asList("Score:", "5", "Highscore: ", "5"), texts);
		assertEquals("5", preferences().getString("daten", ""));
		// The record is kept as the string "5" under "daten", and a new view reads it back with
		// loadGame.
		assertEquals(5, new Formen(controller.get()).loadGame());

		Locale.setDefault(Locale.GERMAN);
		frame();
		assertEquals(asList("Punkte:", "5", "Rekord: ", "5"), texts);
	}

	@Test
	public void allEscapedEndsRoundAndKeepsHigherRecord() {
		preferences().edit().putString("daten", "5").commit();
		startRound();
		for (int i = 0; i < 5; i++) {
			formen.y[i] = formen.getHeight() + 1;
		}
		// The first frame charges five escapes, giving -50, and the second draws the score screen,
		// where the stored 5 stays because it is higher.
		frame();
		frame();
		assertEquals(asList("Score:", "-50", "Highscore: ", "5"), texts);
		assertEquals("5", preferences().getString("daten", ""));
	}

	@Test
	public void scoreScreenTapReturnsToMenuAfterOneSecond() {
		startRound();
		// A tap right after the round ends is ignored, and a tap once 1.5 s more has passed
		// returns to the menu.
		formen.start = System.currentTimeMillis() - 60000;
		frame();
		tap(10, 10);
		assertTrue(formen.start > 0);

		formen.start -= 1500;
		tap(10, 10);
		assertEquals(0, formen.start);
		frame();
		assertTrue(bitmaps.contains(formen.starten));

		startRound();
		assertTrue(formen.start > 0);
	}
}
