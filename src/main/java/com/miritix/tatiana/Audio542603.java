package com.miritix.tatiana;

import android.app.Dialog;
import android.os.Handler;

import java.io.IOException;

/**
 * The second audio screen: the list and the controls of Audio542586, with the track info
 * fetched through its own callbacks, Audio542603$16 to $19.
 */
public class Audio542603 extends Audio542586 {

    private final Handler handler = new Handler();

    /**
     * Dialog 3 fetches the track info. A live stream's stats are asked for only while no bad
     * stats page has been kept. Tags that can't be read show the basic info, through $18.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id != 3) {
            super.onPrepareDialog(id, dialog);
            return;
        }
        final AudioItem item = pendingTrackItem;

        if (item == null) {
            handler.post(new Audio542603$19(this));
            return;
        }
        if (item.type.isLiveStream()) {
            if (lastBadHtml == null) {
                MetadataTask metadataTask = new MetadataTask(new Audio542603$16(this, item));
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
                    handler.post(new Audio542603$18(Audio542603.this, item));
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new Audio542603$17(Audio542603.this, item).onTrackMetadata(new TrackMetadata(artist, album, year));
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
                handler.post(new Audio542603$18(this, item));
            }
            return;
        }
        RemoteInfoLoader remoteInfoLoader = new RemoteInfoLoader(onTaskCompleted);
        metadataLoader = remoteInfoLoader;
        remoteInfoLoader.execute(new String[] { item.uri });
    }
}
