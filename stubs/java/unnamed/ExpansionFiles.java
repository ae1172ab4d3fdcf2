/*
 * Stand-in for the Play expansion-file downloader library (not served by any registry here): the
 * names and place of an app's expansion files.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ExpansionFiles
{
    /** main|patch.<version>.<package>.obb */
    public static String getExpansionFileName(Context c, boolean mainFile, int versionCode)
    {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String getSaveFilePath(Context c)
    {
        return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "obb"
                + File.separator + c.getPackageName();
    }

    /** Whether the file is saved with the given size; one of another size is deleted when asked. */
    public static boolean expansionFileExists(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch)
    {
        File file = new File(getSaveFilePath(c) + File.separator + fileName);
        if (file.exists())
        {
            if (file.length() == fileSize)
            {
                return true;
            }
            if (deleteFileOnMismatch)
            {
                file.delete();
            }
        }
        return false;
    }
}
