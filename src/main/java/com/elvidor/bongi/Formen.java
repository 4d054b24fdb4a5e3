/*
 * A single custom view runs a timed touch game with a menu, a play phase and a score screen,
 * picked in onDraw from start and the seconds left of zeit. onDraw redraws itself through
 * invalidate, so each frame moves five monkeys one step along a diagonal and turns any that leave
 * the view into a 10-point loss. onTouchEvent works on the same fields: it starts a round from the
 * menu, scores +1 for each monkey hit and moves it, lets a banana tap bring back an escaped
 * monkey, and returns to the menu after the round. The best score is kept as text in the default
 * shared preferences.
 */
package com.elvidor.bongi;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

public class Formen extends View {

	/**
	 * Top-left corner of each monkey sprite in pixels; all five stay 0 until a round starts.
	 */
	int[] x = new int[5];
	int[] y = new int[5];
	/**
	 * The speed factors are 1 to 4. richtung (0 to 3) picks one of four diagonal directions and is
	 * only set here.
	 */
	int[] xp = { (int) (Math.random() * 4) + 1, (int) (Math.random() * 4) + 1,
			(int) (Math.random() * 4) + 1, (int) (Math.random() * 4) + 1,
			(int) (Math.random() * 4) + 1 };
	int[] yp = { (int) (Math.random() * 4) + 1, (int) (Math.random() * 4) + 1,
			(int) (Math.random() * 4) + 1, (int) (Math.random() * 4) + 1,
			(int) (Math.random() * 4) + 1 };
	int[] richtung = { (int) (Math.random() * 4), (int) (Math.random() * 4),
			(int) (Math.random() * 4), (int) (Math.random() * 4),
			(int) (Math.random() * 4) };
	int punkte = 0;
	int dauer = 60;
	int zeit = dauer;
	/**
	 * Start time of the round in milliseconds; 0 means the menu is showing, and each phase test
	 * checks start > 0.
	 */
	long start = 0;
	/**
	 * Number of monkeys found off screen in the current frame, counted again from zero in each
	 * play frame.
	 */
	int anz = 0;
	int bananex = 0;
	int bananey = 0;
	/**
	 * Countdown for the banana; it drops once per visible monkey per frame, so with five monkeys
	 * on screen a value of 100 lasts about 20 frames.
	 */
	int bananeda = 0;

	int[] boomx = new int[5];
	int[] boomy = new int[5];
	/**
	 * Frames left to show a +1 or -10 marker at boomx/boomy for each monkey, set to 9 on a hit or
	 * an escape.
	 */
	int[] boomtime = new int[5];

	public Formen(Context context) {
		super(context);
		setFocusable(true);
	}

	/**
	 * Returns the stored high score, or 0 when nothing has been saved yet.
	 */
	public int loadGame() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		String daten = settings.getString("daten", "");
		int score = 0;
		if (!daten.equalsIgnoreCase("")) {
			score = Integer.parseInt(daten);
		}

		return score;
	}

	/**
	 * Stores the score as text under the key that loadGame reads, written at once through commit.
	 */
	public void saveGame(int score) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("daten", score + "");
		editor.commit();
	}

	Bitmap affe;
	Bitmap affe2;
	Bitmap boomplus;
	Bitmap boomminus;
	Bitmap back;
	Bitmap banane;
	Bitmap logo;
	Bitmap starten;
	Bitmap beschreiben;
	Bitmap descript;

	/**
	 * All sizes come from the view size, so this runs on the first draw, after layout, not in the
	 * constructor. Monkey, banana and marker sprites are width/8 by height/5, the box also used
	 * for hit tests and the off-screen check; on a 1080x1920 view that is 135x384.
	 */
	public void neu() {
		Bitmap bmpaffe = BitmapFactory.decodeResource(getResources(),
				R.drawable.affe);
		affe = Bitmap.createScaledBitmap(bmpaffe, getWidth() / 8,
				getHeight() / 5, true);
		bmpaffe.recycle();

		Bitmap bmpp1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.p1);
		boomplus = Bitmap.createScaledBitmap(bmpp1, getWidth() / 8,
				getHeight() / 5, true);
		bmpp1.recycle();

		Bitmap bmpm10 = BitmapFactory.decodeResource(getResources(),
				R.drawable.m10);
		boomminus = Bitmap.createScaledBitmap(bmpm10, getWidth() / 8,
				getHeight() / 5, true);
		bmpm10.recycle();

		Bitmap bmpbanane = BitmapFactory.decodeResource(getResources(),
				R.drawable.banane);
		banane = Bitmap.createScaledBitmap(bmpbanane, getWidth() / 8,
				getHeight() / 5, true);
		bmpbanane.recycle();

		Bitmap bmpbg = BitmapFactory.decodeResource(getResources(),
				R.drawable.mbg);
		back = Bitmap.createScaledBitmap(bmpbg, getWidth(), getHeight(), true);
		bmpbg.recycle();

		Bitmap bmplogo = BitmapFactory.decodeResource(getResources(),
				R.drawable.logo);
		logo = Bitmap.createScaledBitmap(bmplogo, getWidth() / 2 - 20,
				getHeight() / 4, true);
		bmplogo.recycle();

		Bitmap bmpaffe2 = BitmapFactory.decodeResource(getResources(),
				R.drawable.affe);
		affe2 = Bitmap.createScaledBitmap(bmpaffe2, getWidth() / 4,
				getHeight() / 4 * 3 - 30, true);
		bmpaffe2.recycle();

		Bitmap bmpstarten = BitmapFactory.decodeResource(getResources(),
				R.drawable.starten);
		starten = Bitmap.createScaledBitmap(bmpstarten, getWidth() / 2 - 40,
				getHeight() / 5, true);
		bmpstarten.recycle();

		Bitmap bmpbeschreiben = BitmapFactory.decodeResource(getResources(),
				R.drawable.beschreiben);
		beschreiben = Bitmap.createScaledBitmap(bmpbeschreiben,
				getWidth() / 2 - 40, getHeight() / 3, true);
		bmpbeschreiben.recycle();

		Bitmap bmpdes = BitmapFactory.decodeResource(getResources(),
				R.drawable.descript);
		descript = Bitmap.createScaledBitmap(bmpdes, getWidth() / 2 - 40,
				getHeight() / 3, true);
		bmpdes.recycle();
	}

	/**
	 * Cleared on the first draw so the bitmaps are loaded only once.
	 */
	boolean neu = true;

	@Override
	protected void onDraw(Canvas canvas) {
		if (neu) {
			neu = false;
			neu();
		}

		canvas.drawBitmap(back, 0, 0, null);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);

		paint.setTextSize(getWidth() / 12);

		// Play phase: the seconds left are zeit minus whole elapsed seconds, so 12.7 s after start
		// shows 60 - 12 = 48.
		if (zeit - (System.currentTimeMillis() - start) / 1000 > 0 && start > 0) {

			anz = 0;
			for (int i = 0; i < x.length; i++) {

				// A monkey counts as on screen until its sprite box lies wholly outside the view
				// on some side.
				if (x[i] >= getWidth() * -1 / 8 && y[i] >= getHeight() * -1 / 5
						&& x[i] <= getWidth() && y[i] <= getHeight()) {

					if (boomtime[i] > 0) {
						canvas.drawBitmap(boomplus, boomx[i], boomy[i], null);

						boomtime[i]--;
					}

					if (bananeda > 0) {
						canvas.drawBitmap(banane, bananex, bananey, null);
					}
					bananeda--;

					canvas.drawBitmap(affe, x[i], y[i], null);

					// The step per frame scales with screen width, and is at least 1 px. At width 1500
					// and xp 4 the monkey moves 4 px; at width 1080 it moves int(2.88) = 2 px.
					int schrittx = Math.max(1, (int) (getWidth() / 1500f * xp[i]));
					int schritty = Math.max(1, (int) (getWidth() / 1500f * yp[i]));

					if (richtung[i] == 0) {
						x[i] += schrittx;
						y[i] += schritty;
					}

					if (richtung[i] == 1) {
						x[i] -= schrittx;
						y[i] += schritty;
					}

					if (richtung[i] == 2) {
						x[i] += schrittx;
						y[i] -= schritty;
					}

					if (richtung[i] == 3) {
						x[i] -= schrittx;
						y[i] -= schritty;
					}
				} else {
					anz++;

					// Escaped monkeys are parked at x = -width, which fails the on-screen test in
					// every frame; this check makes the penalty, the marker and the banana chance
					// happen once per escape.
					if (x[i] != getWidth() * -1) {

						boomx[i] = x[i];
						boomy[i] = y[i];
						if (x[i] < 0) {
							boomx[i] = 0;
						}
						if (y[i] < 0) {
							boomy[i] = 0;
						}
						// Keeps the -10 marker next to the edge that was crossed: at width 1080 a
						// monkey at x = 1081 gets its marker at 1081 - 135 = 946.
						if (x[i] > getWidth() - getWidth() / 8) {
							boomx[i] = x[i] - getWidth() / 8;
						}

						if (y[i] > getHeight() - getHeight() / 5) {
							boomy[i] = y[i] - getHeight() / 5;
						}

						boomtime[i] = 9;

						x[i] = getWidth() * -1;

						punkte = punkte - 10;
						// Math.round of a value in [0,1) is 1 about half the time, so roughly half
						// of the escapes place a banana fully inside the view.
						if (Math.round(Math.random()) == 1) {
							bananeda = 100;
							bananex = (int) (Math.random() * (getWidth() - getWidth() / 8));
							bananey = (int) (Math.random() * (getHeight() - getHeight() / 5));
						}
					}

					// Once all five are out, start is moved back by dauer seconds, so the time
					// left becomes 0 and the next frame shows the score screen.
					if (anz == x.length) {
						start = System.currentTimeMillis() - dauer * 1000;
					}

					if (boomtime[i] > 0) {
						canvas.drawBitmap(boomminus, boomx[i], boomy[i], null);

						boomtime[i]--;
					}

				}

			}

			if (Locale.getDefault().getLanguage().equals("de")) {
				canvas.drawText("Zeit: "
						+ (zeit - (System.currentTimeMillis() - start) / 1000),
						20, getWidth() / 12 + 10, paint);
				canvas.drawText("Punkte: " + punkte, 20, getWidth() / 6 + 20,
						paint);
			} else {
				canvas.drawText("Time: "
						+ (zeit - (System.currentTimeMillis() - start) / 1000),
						20, getWidth() / 12 + 10, paint);
				canvas.drawText("Score: " + punkte, 20, getWidth() / 6 + 20,
						paint);
			}
			
		} else {
			// Score screen after a round; when start is 0 the menu is shown instead.
			if (start > 0) {
				paint.setTextSize(getHeight() / 4);
				if (Locale.getDefault().getLanguage().equals("de")) {
					canvas.drawText("Punkte:", 20, getHeight() / 4, paint);
				} else {
					canvas.drawText("Score:", 20, getHeight() / 4, paint);
				}
				canvas.drawText(punkte + "", 20, getHeight() / 2, paint);

				// With no stored score loadGame returns 0, so the first finished round is saved
				// whatever its value, even a negative one.
				if (punkte > loadGame() || loadGame() == 0) {
					saveGame(punkte);
				}
				if (Locale.getDefault().getLanguage().equals("de")) {
					canvas.drawText("Rekord: ", 20, getHeight() / 4 * 3, paint);
				} else {
					canvas.drawText("Highscore: ", 20, getHeight() / 4 * 3,
							paint);
				}
				canvas.drawText(loadGame() + "", 20, getHeight(), paint);

			} else {

				canvas.drawBitmap(logo, 20, 20, null);
				canvas.drawBitmap(affe2, getWidth() / 8, getHeight() / 4 + 20,
						null);

				canvas.drawBitmap(starten, getWidth() / 2 + 20, getHeight() * 4
						/ 5 - 20, null);

				if (Locale.getDefault().getLanguage().equals("de")) {
					canvas.drawBitmap(beschreiben, getWidth() / 2 + 20, 20,
							null);
				} else {
					canvas.drawBitmap(descript, getWidth() / 2 + 20, 20, null);
				}

			}
		}

		// Asking for another draw keeps the game moving; monkeys step once per frame, so their
		// speed follows the frame rate.
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (start > 0) {
			if (zeit - (System.currentTimeMillis() - start) / 1000 > 0) {

				for (int i = 0; i < x.length; i++) {

					// Only a finger going down counts as a hit, tested with strict bounds against
					// the sprite box.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if ((int) event.getX() > x[i]
								&& (int) event.getY() > y[i]

								&& (int) event.getX() < x[i] + getWidth() / 8
								&& (int) event.getY() < y[i] + getHeight() / 5) {

							boomx[i] = x[i];
							boomy[i] = y[i];

							boomtime[i] = 9;

							// The hit monkey jumps to a random spot fully inside the view and gets
							// new speeds, but keeps its direction.
							x[i] = (int) (Math.random() * (getWidth() - getWidth() / 8));
							y[i] = (int) (Math.random() * (getHeight() - getHeight() / 5));
							xp[i] = (int) (Math.random() * 4) + 1;
							yp[i] = (int) (Math.random() * 4) + 1;

							punkte++;
						}
					}
				}

				// A banana tap hides the banana at once, whichever monkey it brings back.
				if (bananeda > 0) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						if ((int) event.getX() > bananex
								&& (int) event.getY() > bananey

								&& (int) event.getX() < bananex + getWidth() / 8
								&& (int) event.getY() < bananey + getHeight()
										/ 5) {
							anz--;

							bananeda = 0;

							// An escaped monkey is parked at x = -width: the first one found is
							// moved to the banana, which brings it back into the visible range.
							for (int i = 0; i < x.length; i++) {
								if (x[i] == getWidth() * -1) {
									x[i] = bananex;
									y[i] = bananey;
									break;
								}
							}
						}
					}
				}

			} else {

				// After the round a touch returns to the menu only once at least dauer + 1 whole
				// seconds have passed since start, so a tap at 60.4 s (60 - 60 = 0) is ignored.
				if ((dauer - (System.currentTimeMillis() - start) / 1000 < 0)
						|| zeit == 0) {
					start = 0;
				}
			}

		} else {
			// The start area runs from mid-width and just above the start button down to the
			// bottom edge; any touch action there begins a round.
			if (event.getX() > getWidth() / 2
					&& event.getY() > getHeight() * 4 / 5 - 20) {
				punkte = 0;
				zeit = dauer;
				bananeda = 0;
				start = System.currentTimeMillis();
				// New positions keep each sprite fully inside the view.
				for (int i = 0; i < x.length; i++) {
					x[i] = (int) (Math.random() * (getWidth() - getWidth() / 8));
					y[i] = (int) (Math.random() * (getHeight() - getHeight() / 5));
				}

			}
		}
		return true;
	}

}
