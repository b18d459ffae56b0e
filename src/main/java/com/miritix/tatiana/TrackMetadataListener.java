package com.miritix.tatiana;

/**
 * Told a track's tags once they are read; null when the track has none.
 */
public interface TrackMetadataListener {
    void onTrackMetadata(TrackMetadata metadata);
}
