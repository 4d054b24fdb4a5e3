/*
 * Shows a Formen view as the whole screen and loops a background sound from creation until the
 * activity is destroyed.
 */
package com.elvidor.bongi;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;

public class MainActivity extends Activity {

	MediaPlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new Formen(this));

		// The background sound loops for as long as the activity runs.
		player = MediaPlayer.create(this, R.raw.bgsound);
		player.setLooping(true);
		player.start();
	}

	@Override
	protected void onDestroy() {
		// Releasing frees the player; the field must not be used afterwards.
		player.release();
		super.onDestroy();
	}

}
