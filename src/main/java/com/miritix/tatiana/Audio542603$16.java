package com.miritix.tatiana;

final class Audio542603$16 implements MetadataTask.Callback {
	  final Audio542603 activity;
	  final AudioItem item;

	  Audio542603$16(Audio542603 activity, AudioItem item) {
	    this.activity = activity;
	    this.item = item;
	  }
	  
	  @Override
	  public final void onStats(ListenerStats stats){ 
	    activity.showTrackInfo(item, stats);
	  }
	  
	  @Override
	  public final void onResponse(String html, int code){
	    // Only codes -3 and -1 store the html. Any other code leaves lastBadHtml unchanged.
	    if (code != -3 && code != -1) {
	      return;
	    }
	    activity.lastBadHtml = html;
	  }
	}
