package com.miritix.tatiana;

final class Audio542603$18 implements Runnable{
	  final Audio542603 activity;
	  final AudioItem item;

	  Audio542603$18(Audio542603 activity, AudioItem item) {
	    this.activity = activity;
	    this.item = item;
	  }
	  
	  @Override
	  public final void run()
	  {
	    activity.removeDialog(3);
	    Audio542603.access$5300(activity);
	    Audio542603.access$5500(activity);
	    // Same outcome as the null-metadata path in Audio542603$17, except access$5500 runs before
	    // the fields are set.
	    activity.trackInfoTitle = item.title;
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    Audio542603.access$5100(activity);
	    activity.showingTrackInfo = true;
	    activity.showDialog(2);
	  }
	}
