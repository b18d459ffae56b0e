package com.miritix.tatiana;

final class Audio542603$17 implements TrackMetadataListener {
	  final Audio542603 activity;
	  final AudioItem item;

	  Audio542603$17(Audio542603 activity, AudioItem item) {
	    this.activity = activity;
	    this.item = item;
	  }
	  
	  @Override
	  public final void onTrackMetadata(TrackMetadata metadata)
	  {
	    // Dialog 3 is removed and every track-info field is set before dialog 2 is shown.
	    activity.removeDialog(3);
	    activity.metadataLoader = null;
	    activity.trackInfoTitle = item.title;
	    if (metadata != null)
	    {
	      activity.trackInfoArtist = metadata.artist;
	      activity.trackInfoAlbum = metadata.album;
	      activity.trackInfoYear = metadata.year;
	    }
	    else
	    {
	      // With no metadata, the fields are blanked so values from a previous track do not
	      // remain.
	      activity.trackInfoArtist = "";
	      activity.trackInfoAlbum = "";
	      activity.trackInfoYear = "";
	    }
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.trackInfoScrollY = 0;
	    activity.showingTrackInfo = true;
	    activity.pendingTrackItem = null;
	    activity.showDialog(2);
	  }
	}
