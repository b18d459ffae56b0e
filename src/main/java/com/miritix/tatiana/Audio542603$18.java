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
	    activity.metadataLoader = null;
	    activity.pendingTrackItem = null;
	    // Same outcome as the null-metadata path in Audio542603$17, except pendingTrackItem is cleared before
	    // the fields are set.
	    activity.trackInfoTitle = item.title;
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.trackInfoScrollY = 0;
	    activity.showingTrackInfo = true;
	    activity.showDialog(2);
	  }
	}
