package jp.co.draratro.mc.musicpro.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import jp.co.draratro.mc.musicpro.data.Notice;
import jp.co.draratro.mc.musicpro.data.ProjectManifest;

/**
 * Reads the JSON files under assets/ (update pages, usage tips, tutorial steps) and resolves the
 * resource names they hold to ids.
 */
public final class JsonAssetLoader {

    private static final String UPDATE_DATA_FILE = "update_data.json";
    private static final String UPDATE_DATA_US_FILE = "update_data_us.json";
    private static final String UPDATE_NOTICE_US_FILE = "update_notice_us.json";
    private static final String USAGE_TIPS_FILE = "usage_tips.json";

    private JsonAssetLoader() {
    }

    /**
     * Id of the resource of the given type ("string", "drawable", "raw", "integer") named name; 0
     * when there is none.
     */
    public static int getResourceId(String name, String type) {
        Context context = AppUtils.getAppContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Whole text of an asset file, or null when it can't be read.
     */
    public static String readAssetText(String fileName) {
        try (InputStream in = AppUtils.getAppContext().getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtils.error("JsonAssetLoader.readAssetText " + fileName + ": " + e);
            return null;
        }
    }

    /**
     * The update pages of this version, the US set when isUs; null when the file can't be read.
     */
    public static ProjectManifest loadUpdateData(boolean isUs) {
        return loadManifest(isUs ? UPDATE_DATA_US_FILE : UPDATE_DATA_FILE);
    }

    /**
     * The notice pages shown to US users when there is no newer update.
     */
    public static ProjectManifest loadUpdateNotice() {
        return loadManifest(UPDATE_NOTICE_US_FILE);
    }

    public static ArrayList<Notice> loadUsageTips() {
        String json = readAssetText(USAGE_TIPS_FILE);
        if (json == null) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<ArrayList<Notice>>() { }.getType());
    }

    private static ProjectManifest loadManifest(String fileName) {
        String json = readAssetText(fileName);
        return json == null ? null : new Gson().fromJson(json, ProjectManifest.class);
    }
}
