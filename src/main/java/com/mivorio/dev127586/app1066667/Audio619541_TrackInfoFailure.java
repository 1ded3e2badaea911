/*
 * Runs when track info cannot be fetched: it removes dialog 3 and shows a long toast saying so.
 */
package com.mivorio.dev127586.app1066667;

import android.widget.Toast;

final class Audio619541_TrackInfoFailure implements Runnable {
	final Audio619541 screen;

	Audio619541_TrackInfoFailure(Audio619541 screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		screen.removeDialog(3);
		Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
