/*
 * Reads and writes transfer files in the app's external files directory. parseProjects turns one
 * JSON document into ProjectData objects, each filled with its child records. parsePackageName and
 * loadSettings read other such documents. On export, saveExportDbFile writes the JSON text to the
 * data file and adds that file's name and size to a caller-supplied JSON object. saveIntegrityFile
 * then encrypts that object and writes it to the integrity file. Calling saveExportDbFile first is
 * what puts the data file's entry into the integrity file.
 */
package jp.co.draratro.mc.musicpro.transfer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.draratro.mc.musicpro.library.MusicLibraryUtil;
import jp.co.draratro.mc.musicpro.util.CryptUtil;
import jp.co.draratro.mc.musicpro.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferFilesUtil {
    /**
     * Both paths are built once, when the class loads, from
     * MusicLibraryUtil.getExternalFilesDir().
     */
    public static String dataFilePath =  MusicLibraryUtil.getExternalFilesDir() +"/" + "data";
    public static String integrityFilePath =  MusicLibraryUtil.getExternalFilesDir() + "/" +  "integrity";
    public static String takeFileName = "Take_00.wav";


    /**
     * Joins the file's lines with no separators and passes the text to parseProjects. An
     * IOException is printed, not rethrown.
     */
    private void readFile(String filePath) {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            Reader fileReader = new FileReader(filePath);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();

            final String output = stringBuilder.toString();
            parseProjects(output);
            fileReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * FileWriter opens the file for overwriting. try-with-resources closes it, and any failure is
     * rethrown as a RuntimeException, which the save methods below catch and log.
     */
    private void writeFile(final String dbJsonData, final File fileDir) {
        try (Writer writer = new FileWriter(fileDir)) {
                writer.write(dbJsonData);
                writer.flush();
        } catch (Exception e) {
            LogUtils.debug("TransferFilesUtil writeStringToFile e : " + e.getMessage());
            throw new RuntimeException(e);
        }
    }



    /**
     * Prefix for this class's log lines.
     */
    private String logTag = "TransferFilesUtil";

    /**
     * Parse package name in the json data
     */
    public String parsePackageName(String dbJsonSourceData) {
        // Returns "" when the text has no "package_name" substring or when parsing fails. The
        // substring check only avoids a parse; it does not prove that the key exists at the top
        // level.
        String packageName = "";
        if (!dbJsonSourceData.contains("package_name")) {
            LogUtils.error(logTag + " getParsePackageName error: invalid dbJsonSourceData ");
            return packageName;
        }
        try {
            JSONObject jsonObject = new JSONObject(dbJsonSourceData);
            packageName = jsonObject.getString("package_name");
        }
        catch (Exception e) {
            LogUtils.error("getParsePackageName e " + e.getMessage());
        }
        return packageName;
    }

    /**
     * Parse project list from json string data
     */
    public List<ProjectData> parseProjects(String dbJsonSourceData) {
        // An empty list means the input lacked "project_array" or failed to parse.
        List<ProjectData> projectDataList = new ArrayList<>();
        if (!dbJsonSourceData.contains("project_array")) {
            LogUtils.error(logTag + " parseDb error: invalid project list data.");
            return projectDataList;
        }
        try {
            JSONObject jsonObject = new JSONObject(dbJsonSourceData);
            // app_version, device_info and musicpro_exclusive are required at the top level. A
            // missing one throws JSONException, which empties the whole result.
            String appVer = jsonObject.getString("app_version");
            String deviceInfo = jsonObject.getString("device_info");
            boolean isMusicProExclusive = jsonObject.getBoolean("musicpro_exclusive");
            JSONArray projectList = jsonObject.getJSONArray("project_array");
            LogUtils.info(logTag + " import appVer: " + appVer + " device_info " + deviceInfo + " projectList size " + projectList.length());
            LogUtils.debug(logTag + " parseDbTest " +  dbJsonSourceData);
            for(int i=0; i < projectList.length(); i++)
            {
                ProjectData projectObj = new ProjectData();
                // Every project in the document gets the same document-level device_info and
                // musicpro_exclusive values.
                projectObj.setMediaPath(deviceInfo);
                projectObj.setFinished(isMusicProExclusive);
                JSONObject projectJson = projectList.getJSONObject(i);
                projectObj.fromJson(projectJson);
                LogUtils.error(" parseDbFile " + projectObj.getValues().toString());

                {
                    // Every child array is required. getJSONArray throws when a key is missing,
                    // and the catch below then drops all projects, not only this one.
                    JSONArray trackJsonObject = projectJson.getJSONArray("track_array");
                    List<TrackRecord> trackList = new ArrayList<>();
                    LogUtils.debug(" PROJECT INDEX  " + i + " track size "+trackJsonObject.length());
                    for (int j = 0; j < trackJsonObject.length(); j++) {
                        TrackRecord obj = new TrackRecord();
                        obj.fromJson(trackJsonObject.getJSONObject(j));
                        trackList.add(obj);
                    }
                    projectObj.addTracks(trackList);
                }
                {
                    JSONArray takeJsonObject = projectJson.getJSONArray("take_array");
                    LogUtils.debug(" PROJECT INDEX  " + i + " take size "+takeJsonObject.length());
                    List<TakeRecord> takeList = new ArrayList<>();
                    for (int j = 0; j < takeJsonObject.length(); j++) {
                        TakeRecord obj = new TakeRecord();
                        obj.fromJson(takeJsonObject.getJSONObject(j));
                        takeList.add(obj);
                    }
                    projectObj.addTakes(takeList);
                }

                {
                    JSONArray regionJsonObject = projectJson.getJSONArray("region_array");
                    LogUtils.debug(" PROJECT INDEX  " + i + " region size "+regionJsonObject.length());
                    // Region entries are parsed into TrackData objects, not record subclasses.
                    List<TrackData> regionList = new ArrayList<>();
                    for (int j = 0; j < regionJsonObject.length(); j++) {
                        TrackData obj = new TrackData();
                        obj.fromJson(regionJsonObject.getJSONObject(j));
                        regionList.add(obj);
                    }
                    projectObj.addRegions(regionList);
                }
                {
                    JSONArray takeeffectareaJsonObject = projectJson.getJSONArray("take_effect_area_array");
                    LogUtils.debug(" PROJECT INDEX  " + i + " take_effect size "+takeeffectareaJsonObject.length());
                    List<TakeEffectAreaRecord> takeeffectareaList = new ArrayList<>();
                    for (int j = 0; j < takeeffectareaJsonObject.length(); j++) {
                        TakeEffectAreaRecord obj = new TakeEffectAreaRecord();
                        obj.fromJson(takeeffectareaJsonObject.getJSONObject(j));
                        takeeffectareaList.add(obj);
                    }
                    projectObj.addTakeEffectAreas(takeeffectareaList);
                }

                {
                    JSONArray metronomeJsonObject = projectJson.getJSONArray("metronome_array");
                    LogUtils.debug(" PROJECT INDEX  " + i + " metronome_array size "+metronomeJsonObject.length());
                    List<MetronomeRecord> metronomeList = new ArrayList<>();
                    for (int j = 0; j < metronomeJsonObject.length(); j++) {
                        MetronomeRecord obj = new MetronomeRecord();
                        obj.fromJson(metronomeJsonObject.getJSONObject(j));
                        metronomeList.add(obj);
                    }
                    projectObj.addMetronomes(metronomeList);
                }

                {
                    JSONArray exportParameterJsonObject = projectJson.getJSONArray("exportparameter_array");
                    LogUtils.debug(" PROJECT INDEX  " + i + " exportparameter size "+exportParameterJsonObject.length());
                    List<ExportParameterRecord> exportParameterList = new ArrayList<>();
                    for (int j = 0; j < exportParameterJsonObject.length(); j++) {
                        ExportParameterRecord obj = new ExportParameterRecord();
                        obj.fromJson(exportParameterJsonObject.getJSONObject(j));
                        exportParameterList.add(obj);
                    }
                    projectObj.addExportParameters(exportParameterList);
                }

                {
                    // Subtitles become SubtitleData objects that are held separately from the
                    // interval records parsed below.
                    JSONArray objJsonObject = projectJson.getJSONArray("subtitles_array");
                    LogUtils.debug(" PROJECT INDEX  " + i + " subtitles_array size "+objJsonObject.length());
                    List<SubtitleData> dataList = new ArrayList<>();
                    for (int j = 0; j < objJsonObject.length(); j++) {
                        SubtitleData obj = new SubtitleData();
                        obj.fromJson(objJsonObject.getJSONObject(j));
                        dataList.add(obj);
                    }
                    projectObj.addSubtitles(dataList);
                }
                {
                    JSONArray objJsonObject = projectJson.getJSONArray("effects_array");
                    LogUtils.debug(" PROJECT INDEX  " + i + " effects_array size "+objJsonObject.length());
                    List<EffectRecord> dataList = new ArrayList<>();
                    for (int j = 0; j < objJsonObject.length(); j++) {
                        EffectRecord obj = new EffectRecord();
                        obj.fromJson(objJsonObject.getJSONObject(j));
                        dataList.add(obj);
                    }
                    projectObj.addEffects(dataList);
                }

                {
                    JSONArray objJsonObject = projectJson.getJSONArray("intervals_array");
                    LogUtils.debug(" PROJECT INDEX  " + i + " intervals_array size "+objJsonObject.length());
                    List<IntervalRecord> dataList = new ArrayList<>();
                    for (int j = 0; j < objJsonObject.length(); j++) {
                        IntervalRecord obj = new IntervalRecord();
                        obj.fromJson(objJsonObject.getJSONObject(j));
                        dataList.add(obj);
                    }
                    projectObj.addIntervals(dataList);
                }

                // A project is added only after all nine of its child arrays have parsed.
                projectDataList.add(projectObj);
            }

        } catch (Exception e) {
            LogUtils.error(logTag + "parseDbTest error: " + e.getMessage());
            // Clearing the list means callers get either every project or none.
            projectDataList.clear();
        }
        return projectDataList;
    }

    /**
     * Loads key/value settings from a json string into FileUtils.settings
     */

    public void loadSettings(String settingsJson) throws JSONException {
        // Null or empty input fails with JSONException instead of leaving the settings unchanged
        // without notice.
        if (settingsJson == null || settingsJson.isEmpty()) {
            throw (new JSONException("json is null"));
        }
        else {
            JSONObject jsoObject = new JSONObject(settingsJson);
            Iterator<String> keys = jsoObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys already in the shared map are overwritten. The map is never cleared, so
                // keys missing from this JSON keep their earlier values.
                FileUtils.settings.put(key, jsoObject.getString(key));
            }
        }
    }


    // write data to file
    public void saveExportDbFile(final String dbData, final JSONObject mediaDataFileInfoJson) {
        try {
            File fileInfo = new File(dataFilePath);
            // A missing data file is created. An existing one is emptied before the new text is
            // written.
            if (!fileInfo.exists()) {
                boolean result = fileInfo.createNewFile();
                LogUtils.debug(logTag + " create file: " + fileInfo + " result: " + result);
            }
            else {
                writeFile("", fileInfo); // just clear
                LogUtils.debug(logTag + " clear old data before write ");
            }
            writeFile(dbData, fileInfo);
            // The keys are built from the file name, so a 1234-byte file named "data" adds
            // "data_name" → "data" and "data_size" → "1234". The size is read after writing, so it
            // matches the new contents.
            mediaDataFileInfoJson.put(fileInfo.getName()+"_name", fileInfo.getName());
            mediaDataFileInfoJson.put(fileInfo.getName()+"_size", String.valueOf(fileInfo.length()));
        }
        catch (Exception e) {
            // Failures are only logged, so the caller's JSON may lack these entries, and the
            // integrity file written later would lack them too.
            LogUtils.debug("TransferFilesUtil saveExportDbDataToFile EX : " + e.getMessage());
        }
    }

    public void saveIntegrityFile(final JSONObject mediaDataFileInfoJson) {
        try {
            File fileInfo = new File(integrityFilePath);
            if (!fileInfo.exists()) {
                boolean result = fileInfo.createNewFile();
                LogUtils.debug(logTag + " create file: " + fileInfo + " result: " + result);
            }
            else {
                writeFile("", fileInfo); // just clear
                LogUtils.debug(logTag + " clear old data before write ");
            }

            // The whole collected JSON is passed through CryptUtil.encryptAesBase64 with a fixed
            // key string, and only the result is stored.
            writeFile(CryptUtil.encryptAesBase64(mediaDataFileInfoJson.toString(), "abcdefghijklmnop"), fileInfo);
        }
        catch (Exception e) {
            // As with the data file, errors are logged and not passed on to the caller.
            LogUtils.debug("TransferFilesUtil saveExportDbDataToFile EX : " + e.getMessage());
        }
    }




}
