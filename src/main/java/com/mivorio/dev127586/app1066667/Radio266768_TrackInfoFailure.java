/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched. No screen
 * field changes.
 */
package com.mivorio.dev127586.app1066667;

import android.widget.Toast;

final class Radio266768_TrackInfoFailure implements Runnable {
    final Radio266768 radio;

    Radio266768_TrackInfoFailure(Radio266768 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
