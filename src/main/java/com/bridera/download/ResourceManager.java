/*
 * Loads a localized string table from a properties file under the native map data folder and
 * answers lookups from it, falling back to Android string resources. The shared instance runs the
 * locale-based initialize() on first access, and initialize(Resource) can later download a newer
 * file and reload from it. Both go through loadResource, which clears the one shared Properties
 * before reading, so getString sees only the last file loaded.
 */
package com.bridera.download;

import android.content.Context;
import android.util.Log;

import com.bridera.jni.Native;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class ResourceManager {

    static private ResourceManager instance = null;

    /**
     * Created on the first call; the result of initialize() is ignored, so the instance is
     * returned even when no string file was found and the table is empty.
     */
    static public ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
            instance.initialize();
        }
        return instance;
    }

    /**
     * The "tag" key, if present, holds the version number that initialize(Resource) compares
     * against.
     */
    private Properties properties = new Properties();

    public boolean initialize() {
        boolean retVal = true;
        /*  Locale.toString() format: <language>_<country>
         *  e.g. CHINA Locale: zh_CN
         *       US Locale: en_US
         *       CHINESE Locale: zh
         *       ENGLISH Locale: en
         */
        String folder = Native.GetMapDataFolder();
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // Candidates go from most to least specific: with folder F and locale zh_CN this tries
        // F/UI/strings_zh_CN.dat, then F/UI/strings_zh.dat, then F/UI/strings.dat; a locale with
        // no country makes the first try strings_en_.dat.
        String path = folder + File.separatorChar + "UI" + File.separatorChar
                + String.format("strings%1$s.dat", '_' + language + '_' + country);
        if (!loadResource(path)) {
            path = folder + File.separatorChar + "UI" + File.separatorChar
                    + String.format("strings%1$s.dat", '_' + language);
            if (!loadResource(path)) {
                path = folder + File.separatorChar + "UI" + File.separatorChar
                        + String.format("strings%1$s.dat", "");
                if (!loadResource(path)) {
                    // Reached only when none of the three files exists or loads; an existing file
                    // that fails to load has still cleared the table before the next candidate is
                    // tried.
                    retVal =  false;
                }
            }
        }
        return retVal;
    }

    public boolean initialize(Resource resource) {
        /**
         * Download the specified resource if necessary.
         */
        boolean retVal = false;
        if (resource != null && resource.file != null) {
            String tag = null;
            // Stays 0 when the table has no tag, so any resource with a positive tag gets
            // downloaded.
            int localTag = 0;
            if (properties.containsKey("tag")) {
                tag = properties.getProperty("tag");
                // A tag that is not a decimal integer makes Integer.valueOf throw
                // NumberFormatException out of this method.
                localTag = Integer.valueOf(tag);
                Log.d(getClass().getSimpleName(),
                        "Local resource tag = " + tag + ", " + localTag + " ? " + resource.tag);
            } else {
                Log.d(getClass().getSimpleName(), "Failed to look up: tag, size = " + properties.size());
            }
            if (localTag < resource.tag) {
                DownloadWorker worker = new DownloadWorker(null, null);
                try {
                    String folder = Native.GetMapDataFolder();
                    // The slash-separated target is mapped to the platform separator under the map
                    // folder, and the same path is loaded once the download completes.
                    String path = folder + File.separator + resource.file.target.replace('/', File.separatorChar);
                    File file = new File(path);
                    boolean complete = worker.doDownload(file, resource.file, folder);
                    if (complete) {
                        // A completed download replaces the whole table; an IOException or
                        // incomplete download returns false and leaves the current table
                        // untouched.
                        retVal = loadResource(path);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(getClass().getSimpleName(), "It's the latest resource " + localTag + " >= " + resource.tag);
                retVal = true;
            }
        } else {
            Log.e(getClass().getSimpleName(), "Invalid parameter: resource = " + resource);
        }
        return retVal;
    }

    /**
     * Lookup order is the loaded table by strName, then the app resource resId through the
     * context, then an empty string when the context is null.
     */
    public String getString(Context context, int resId, String strName) {
        String res;
        if (properties.containsKey(strName)) {
            res = properties.getProperty(strName);
        } else {
            if (context != null) {
                res = context.getString(resId);
            } else {
                Log.w(getClass().getSimpleName(), "Failed to lookup " + strName + ", " + resId);
                res = "";
            }
        }
        return res;
    }

    /**
     * Returns true only when the file exists and Properties.load finishes; the stream is closed in
     * finally on both paths.
     */
    private boolean loadResource(String path) {
        boolean retVal = false;
        File file = new File(path);
        if (file.exists()) {
            Log.d(getClass().getSimpleName(), "Loading resource from " + path);
            properties.clear();
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                properties.load(inputStream);
                retVal = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.d(getClass().getSimpleName(), path + " does not exists");
        }
        return retVal;
    }

}
