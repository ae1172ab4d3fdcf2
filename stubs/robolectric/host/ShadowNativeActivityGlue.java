/*
 * Host glue, standing in for the native engine's side of android.app.NativeActivity, which
 * Robolectric cannot start (its onCreate casts the class loader to BaseDexClassLoader). Each
 * lifecycle step runs Activity's own step, then the Java hook that the engine calls by name.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Method;

@Implements(NativeActivity.class)
public class ShadowNativeActivityGlue extends ShadowActivity
{
    @RealObject
    private NativeActivity nativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState)
    {
        activity().onCreate(savedInstanceState);
        hook("init");
    }

    @Implementation
    protected void onStart()
    {
        activity().onStart();
        hook("on_start");
    }

    @Implementation
    protected void onResume()
    {
        activity().onResume();
        hook("on_resume");
    }

    @Implementation
    protected void onPause()
    {
        activity().onPause();
        hook("on_pause");
    }

    @Implementation
    protected void onStop()
    {
        activity().onStop();
        hook("on_stop");
    }

    @Implementation
    protected void onDestroy()
    {
        activity().onDestroy();
        hook("uninit");
        hook("on_destroy");
    }

    private ActivityReflector activity()
    {
        return reflector(ActivityReflector.class, nativeActivity);
    }

    /** Calls the activity's hook of that name, as the engine does through JNI, where it has one. */
    private void hook(String name)
    {
        for (Class<?> type = nativeActivity.getClass(); type != null; type = type.getSuperclass())
        {
            try
            {
                Method method = type.getDeclaredMethod(name);
                method.setAccessible(true);
                method.invoke(nativeActivity);
                return;
            }
            catch (NoSuchMethodException e)
            {
                // look in the superclass
            }
            catch (ReflectiveOperationException e)
            {
                throw new RuntimeException(e.getCause());
            }
        }
    }

    @ForType(Activity.class)
    interface ActivityReflector
    {
        @Direct
        void onCreate(Bundle savedInstanceState);

        @Direct
        void onStart();

        @Direct
        void onResume();

        @Direct
        void onPause();

        @Direct
        void onStop();

        @Direct
        void onDestroy();
    }
}
