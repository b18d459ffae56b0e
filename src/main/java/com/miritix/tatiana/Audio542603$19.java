package com.miritix.tatiana;

import android.widget.Toast;

final class Audio542603$19 implements Runnable
	{
	  final Audio542603 activity;

	  Audio542603$19(Audio542603 activity) {
	    this.activity = activity;
	  }
	  
	  @Override
	  public final void run()  {
	    // Dialog 3 is removed here too, and a long toast is shown instead of dialog 2.
	    activity.removeDialog(3);
	    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
	}
