/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2.util;

import java.util.Map;
import java.util.TreeMap;

/** Values kept by timestamp. */
public final class TimedValueQueue<V>
{
    private final TreeMap<Long, V> values = new TreeMap<>();

    public synchronized void add(long timestamp, V value)
    {
        values.put(timestamp, value);
    }

    public synchronized void clear()
    {
        values.clear();
    }

    public synchronized int size()
    {
        return values.size();
    }

    /** The value at or just below the timestamp, dropping it and every older one; null if none. */
    public synchronized V pollFloor(long timestamp)
    {
        Map.Entry<Long, V> floor = values.floorEntry(timestamp);
        if (floor == null)
        {
            return null;
        }
        values.headMap(floor.getKey(), true).clear();
        return floor.getValue();
    }
}
