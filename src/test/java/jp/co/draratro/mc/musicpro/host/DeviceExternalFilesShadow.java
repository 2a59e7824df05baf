package jp.co.draratro.mc.musicpro.host;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Test host: a device's app-specific external folder is Android/data/&lt;package&gt;/files, while
 * Robolectric leaves out the "files" part. The backup zip names its entries after that folder
 * ("files/...") and the restore looks for them under that name. Registered for all tests in
 * robolectric.properties (shadows=...).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceExternalFilesShadow extends ShadowContextImpl {
    @Implementation
    @Override
    protected File getExternalFilesDir(String type) {
        File app = super.getExternalFilesDir(null);
        if (app == null) {
            return null;
        }
        File dir = type == null ? new File(app, "files") : new File(new File(app, "files"), type);
        dir.mkdirs();
        return dir;
    }
}
