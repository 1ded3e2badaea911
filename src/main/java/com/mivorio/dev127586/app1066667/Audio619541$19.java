package com.mivorio.dev127586.app1066667;

import android.widget.Toast;

final class Audio619541$19 implements Runnable {
	final Audio619541 this$0;

	Audio619541$19(Audio619541 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
