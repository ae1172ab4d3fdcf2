/*
 * Host fix: Android accepts a leading '@' in getIdentifier("@string/app_name", null, pkg);
 * Robolectric's resource-name parser returns 0 for it. This shadow drops the '@' and asks the
 * host's own lookup.
 */
package host;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class ShadowResourceNameAssetManager extends ShadowArscAssetManager14
{
    @Implementation
    protected static int nativeGetResourceIdentifier(long ptr, String name, String defType, String defPackage)
    {
        if (name != null && name.startsWith("@"))
        {
            name = name.substring(1);
        }
        return ShadowArscAssetManager14.nativeGetResourceIdentifier(ptr, name, defType, defPackage);
    }
}
