package com.miritix.tatiana;

/**
 * A live stream's listener stats, as its SHOUTcast server's 7.html page gives them. status is 1
 * while the stream is up and 0 while it is down.
 */
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /**
     * One shared instance, which callers tell apart by identity.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
