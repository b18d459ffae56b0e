package com.miritix.tatiana;

import android.app.Dialog;
import android.os.Handler;
import android.widget.Toast;

import java.io.IOException;

/**
 * The second audio screen: the list and the controls of Audio542586, with the track info
 * fetched through its own callbacks, the nested classes below.
 */
public class Audio542603 extends Audio542586 {

    private final Handler handler = new Handler();

    /**
     * Dialog 3 fetches the track info. A live stream's stats are asked for only while no bad
     * stats page has been kept. Tags that can't be read show the basic info, through
     * BasicInfoRunnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id != GET_TRACK_INFO_DIALOG_ID) {
            super.onPrepareDialog(id, dialog);
            return;
        }
        final AudioItem item = pendingTrackItem;

        if (item == null) {
            handler.post(new NoTrackRunnable(this));
            return;
        }
        if (item.type.isLiveStream()) {
            if (lastBadHtml == null) {
                MetadataTask metadataTask = new MetadataTask(new StatsCallback(this, item));
                metadataLoader = metadataTask;
                metadataTask.execute(new String[] { item.uri });
            } else {
                showTrackInfo(item, ListenerStats.empty());
            }
            return;
        }
        AssetInfoLoader.OnTaskCompleted onTaskCompleted = new AssetInfoLoader.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(final String title, final String album, final String artist, final String year) {
                if (title == null && album == null && artist == null && year == null) {
                    handler.post(new BasicInfoRunnable(Audio542603.this, item));
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new TagsListener(Audio542603.this, item).onTrackMetadata(new TrackMetadata(artist, album, year));
                    }
                });
            }
        };

        if (item.isAsset()) {
            try {
                AssetInfoLoader assetInfoLoader = new AssetInfoLoader(onTaskCompleted);
                assetInfoLoader.execute(getAssets().openFd(item.assetPath(currentPlaylist.folder)));
                metadataLoader = assetInfoLoader;
            } catch (IOException e) {
                handler.post(new BasicInfoRunnable(this, item));
            }
            return;
        }
        RemoteInfoLoader remoteInfoLoader = new RemoteInfoLoader(onTaskCompleted);
        metadataLoader = remoteInfoLoader;
        remoteInfoLoader.execute(new String[] { item.uri });
    }

    static final class StatsCallback implements MetadataTask.Callback {
        final Audio542603 activity;
        final AudioItem item;

        StatsCallback(Audio542603 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onStats(ListenerStats stats) {
            activity.showTrackInfo(item, stats);
        }

        @Override
        public final void onResponse(String html, int code) {
            // Only CODE_BAD_NUMBER and CODE_NOT_STATS store the html. Any other code leaves
            // lastBadHtml unchanged.
            if (code != MetadataTask.CODE_BAD_NUMBER && code != MetadataTask.CODE_NOT_STATS) {
                return;
            }
            activity.lastBadHtml = html;
        }
    }

    static final class TagsListener implements TrackMetadataListener {
        final Audio542603 activity;
        final AudioItem item;

        TagsListener(Audio542603 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackMetadata(TrackMetadata metadata)
        {
            // The fetch dialog is removed and every track-info field is set before the info
            // dialog is shown.
            activity.removeDialog(GET_TRACK_INFO_DIALOG_ID);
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
            activity.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    static final class BasicInfoRunnable implements Runnable {
        final Audio542603 activity;
        final AudioItem item;

        BasicInfoRunnable(Audio542603 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            activity.metadataLoader = null;
            activity.pendingTrackItem = null;
            // Same outcome as the null-metadata path in TagsListener, except pendingTrackItem is
            // cleared before the fields are set.
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    static final class NoTrackRunnable implements Runnable
    {
        final Audio542603 activity;

        NoTrackRunnable(Audio542603 activity) {
            this.activity = activity;
        }

        @Override
        public final void run()  {
            // The fetch dialog is removed here too, and a long toast is shown instead of the info
            // dialog.
            activity.removeDialog(GET_TRACK_INFO_DIALOG_ID);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
