/*
 * The device's stand-in for a start of the app: builds ProjectActivity with Robolectric, lets it
 * run on its looper, closes it, and prints the Log lines and the native engine's journal.
 * Run as: mvn -q test -Dtest=Launcher
 */
package host;

import com.pelsavia.ProjectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void start()
    {
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        controller.pause().stop().destroy();

        for (ShadowLog.LogItem item : ShadowLog.getLogs())
        {
            System.out.println("log " + item.tag + ": " + item.msg);
        }
        for (NativeEngine.Call call : NativeEngine.calls())
        {
            if (!call.name.equals("FnPLog.nativeLogMessage"))
            {
                System.out.println("native " + call);
            }
        }
    }
}
