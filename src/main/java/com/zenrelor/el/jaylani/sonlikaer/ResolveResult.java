package com.zenrelor.el.jaylani.sonlikaer;

/** The seven values of a Shoutcast server's status line (its /7.html page). */
public class ResolveResult {
    /**
     * NONE keeps every count at 0 and the song empty; callers tell it from a parsed line by
     * identity, not by these values.
     */
    private static final ResolveResult NONE = new ResolveResult();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String currentSong = "";

    /** The shared "no info" result, compared by identity. */
    public static ResolveResult none()
    {
        return NONE;
    }

    /**
     * Parses "current,status,peak,max,unique,bitrate,song" (the song may hold commas); null when
     * the text is no status line.
     */
    static ResolveResult parse(String line)
    {
        // The limit of 7 keeps commas in the song: "1,1,5,100,3,128,A, B" gives the song "A, B".
        // The outer trim drops a trailing newline.
        String[] values = line.trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        ResolveResult result = new ResolveResult();
        try {
            // The order of the line is not the order of the fields: current listeners first, then
            // status, peak, max, unique and bitrate.
            result.currentListeners = Integer.parseInt(values[0].trim());
            result.status = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.uniqueListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.currentSong = values[6].trim();
        return result;
    }

    /** The song now playing; "" when the server names none. */
    public String getCurrentSong()
    {
        return currentSong;
    }
}
