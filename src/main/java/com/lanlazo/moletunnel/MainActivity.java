/*
 * Puts the maze fragment into gameLayout on first creation, and swaps in the gifts fragment when
 * the Gifts button calls showGifts.
 */
package com.lanlazo.moletunnel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Start of the game: shows the maze in gameLayout. The Gifts button puts the gifts screen there,
 * and Back returns to the maze.
 */
public class MainActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// On recreation the fragment manager restores the fragment on its own, so adding it again
		// would stack a second maze.
		if(savedInstanceState==null){
			getFragmentManager().beginTransaction().add(R.id.gameLayout, new FragmentHome()).commit();
		}
	}

	public void showGifts(View v){
		getFragmentManager().beginTransaction().replace(R.id.gameLayout, new FragmentGifts()).addToBackStack(null).commit();
	}
}
