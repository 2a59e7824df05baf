package jp.co.draratro.mc.musicpro.host;

import android.app.Application;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Test host: as on a device, PackageManager.checkPermission answers the app's own runtime grants
 * (ShadowApplication's grantPermissions / denyPermissions); Robolectric's answers granted for the
 * app's package whatever was denied. For the tests that deny a permission (@Config(shadows = ...)).
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class DevicePermissionShadow extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected int checkPermission(String permName, String pkgName) {
        Application app = RuntimeEnvironment.getApplication();
        if (!app.getPackageName().equals(pkgName)) {
            return super.checkPermission(permName, pkgName);
        }
        return app.checkPermission(permName, Process.myPid(), Process.myUid());
    }
}
