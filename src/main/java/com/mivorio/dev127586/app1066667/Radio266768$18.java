package com.mivorio.dev127586.app1066667;

import android.widget.Toast;

final class Radio266768$18 implements Runnable {
    final Radio266768 radio;

    Radio266768$18(Radio266768 this$0) {
        this.radio = this$0;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
