/*
 * Closes dialog 3 and shows a long toast that track info is unavailable, leaving every screen
 * field as it was.
 */
package com.mivorio.dev127586.app1066667;

import android.widget.Toast;

final class Radio266770_TrackInfoFailure implements Runnable {
	final Radio266770 radio;

	Radio266770_TrackInfoFailure(Radio266770 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
