/*
 * Host fix: Robolectric's DownloadManager answers 0 for every COLUMN_REASON. The system reports
 * why a download failed there, so this shadow lets a test, playing the system, set that reason
 * for a download id.
 */
package host;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.HashMap;
import java.util.Map;

@Implements(DownloadManager.class)
public class ShadowDownloadManagerReasons extends ShadowDownloadManager
{
    private static final Map<Long, Integer> reasons = new HashMap<>();

    public static synchronized void setReason(long id, int reason)
    {
        reasons.put(id, reason);
    }

    private static synchronized int reason(long id)
    {
        Integer reason = reasons.get(id);
        return reason == null ? 0 : reason;
    }

    @Resetter
    public static synchronized void resetReasons()
    {
        reasons.clear();
        ShadowDownloadManager.reset();
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query)
    {
        return new CursorWrapper(super.query(query))
        {
            @Override
            public int getInt(int columnIndex)
            {
                if (columnIndex == getColumnIndex(DownloadManager.COLUMN_REASON))
                {
                    return reason(getLong(getColumnIndex(DownloadManager.COLUMN_ID)));
                }
                return super.getInt(columnIndex);
            }
        };
    }
}
