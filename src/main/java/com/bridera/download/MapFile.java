/*
 * Describes one downloadable file of a map package: its name, size in bytes, source URL and target
 * path relative to a download folder. It converts back to JSON and checks whether the file is
 * already present on disk. The field values match the key constants that MapFactory reads.
 */
package com.bridera.download;

import android.util.Log;

import com.bridera.utility.FileUtility;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class MapFile
{
    public static final String json_name = "name";
    public static final String json_tag = "tag";
    public static final String json_bytes = "bytes";
    public static final String json_type = "type";
    public static final String json_files = "files";
    public static final String json_base = "base";
    public static final String json_url = "url";
    public static final String json_uri = "uri";
    public static final String json_target = "target";

    public String name = null;
    public int tag = 0;
    public long bytes = 0;
    public String url = null;
    public String target = null;
    public String type = null;

    /**
     * Not set by any constructor here, so a copy made through the copy constructor starts with
     * this progress count at zero.
     */
    public long completeBytes = 0;

    public MapFile()
    {
    }

    public MapFile(String name, int tag, long bytes, String url, String target, String type)
    {
        this.name = name;
        this.tag = tag;
        this.bytes = bytes;
        this.url = url;
        this.target = target;
        this.type = type;
    }

    public MapFile(MapFile file)
    {
        this(file.name, file.tag, file.bytes, file.url, file.target, file.type);
    }

    public JSONObject buildJson() throws JSONException
    {
        JSONObject retVal = new JSONObject();
        retVal.put(json_name, this.name);
        // The tag is written only when non-zero and the type only when non-null. Putting a null
        // url or target into an org.json object stores no mapping for that key.
        if (this.tag != 0)
        {
            retVal.put(json_tag, this.tag);
        }
        retVal.put(json_bytes, this.bytes);
        // The resolved url is written rather than base plus uri, so the output parses again
        // without a base prefix.
        retVal.put(json_url, this.url);
        retVal.put(json_target, this.target);
        if (this.type != null)
        {
            retVal.put(json_type, this.type);
        }
        return retVal;
    }

    public boolean exists(String folder)
    {
        boolean retVal = true;
        // Target is relative, so the folder is joined with the platform separator. The expected
        // byte count is passed along with the path, and a negative result is logged as a warning.
        String path = folder + File.separatorChar + this.target;
        if (!FileUtility.isExists(path, this.bytes))
        {
            Log.w(this.getClass().getSimpleName(), path + " & size = " + this.bytes + " not exists");
            retVal = false;
        }
        return retVal;
    }
}
