package com.example.tthomas.profix;

/**
 * The time of a chat message as text relative to now: "just now", "5 minutes ago", "yesterday".
 */
public final class Message_GetTimeAgo_Adapter
{
    private static final long SECOND_MILLIS = 1000;
    private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

    private Message_GetTimeAgo_Adapter()
    {
    }

    /**
     * Firebase messages carry milliseconds, the server's lists seconds: a value below 10^12
     * (before 2001 in milliseconds) is taken as seconds. 0 or less gives "".
     */
    public static String getTimeAgo(long time)
    {
        if (time <= 0)
        {
            return "";
        }
        if (time < 1000000000000L)
        {
            time *= 1000;
        }

        long now = System.currentTimeMillis();

        long diff = now - time;
        if (diff < MINUTE_MILLIS)
        {
            // also a clock slightly ahead of this device
            return "just now";
        }
        else if (diff < 2 * MINUTE_MILLIS)
        {
            return "a minute ago";
        }
        else if (diff < 50 * MINUTE_MILLIS)
        {
            return diff / MINUTE_MILLIS + " minutes ago";
        }
        else if (diff < 90 * MINUTE_MILLIS)
        {
            return "an hour ago";
        }
        else if (diff < 24 * HOUR_MILLIS)
        {
            return diff / HOUR_MILLIS + " hours ago";
        }
        else if (diff < 48 * HOUR_MILLIS)
        {
            return "yesterday";
        }
        else
        {
            return diff / DAY_MILLIS + " days ago";
        }
    }
}
