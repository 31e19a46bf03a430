/*
 * Holds one downloadable map package: descriptive fields read from JSON, its MapFile list, and
 * mutable download progress such as status, completed bytes and count, and a start time.
 * updateSize makes the package's byte total agree with its files, and resetDownloadProperties
 * calls it before clearing progress. buildJson writes back the descriptive fields and files but
 * not status or progress. exists and getDownloadSpeed derive state from the files and counters.
 */
package com.bridera.download;

import android.util.Log;

import com.bridera.utility.FileUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MapPackage
{
    public enum MapStatus
    {
        NONE, CANCELABLE, REMOVEABLE, UPDATEABLE;
    };

    public static final String json_name = "name";
    public static final String json_area = "area";
    public static final String json_price = "price";
    public static final String json_version = "version";
    public static final String json_tag = "tag";
    public static final String json_config = "config";
    public static final String json_size = "size";
    public static final String json_bytes = "bytes";
    public static final String json_url = "url";
    public static final String json_primary = "primary";
    public static final String json_servers = "servers";
    public static final String json_maps = "maps";
    public static final String json_apks = "apks";
    public static final String json_status = "status";

    public String name = null; // 套餐名称
    public String area = null;
    public String price = null; // 价格
    public String version = null;
    public int tag = 0; // 标记
    public String config = null; // 配置信息
    public String size = null; // 显示用大小
    public long bytes = 0; // 字节大小
    public String url = null;
    public boolean primary = false;
    public MapFile[] files = null;

    public MapStatus status = MapStatus.NONE;
    public boolean complete = false;
    public long completeBytes = 0;
    public int completeQty = 0;
    public long downloadBytes = 0;

    public long startTime = 0;

    public MapPackage()
    {
    }
    
    public MapPackage(String name, String area, String price, String version, int tag, String config, String size,
        long bytes, String url, boolean primary)
    {
        this.name = name;
        this.area = area;
        this.price = price;
        this.version = version;
        this.tag = tag;
        this.config = config;
        this.size = size;
        this.bytes = bytes;
        this.url = url;
        this.primary = primary;
    }

    /**
     * Copies the descriptive fields and status and deep-copies each file. complete, completeBytes,
     * completeQty, downloadBytes and startTime are not copied and start at their defaults.
     */
    public MapPackage(MapPackage map)
    {
        this(map.name, map.area, map.price, map.version, map.tag, map.config, map.size, map.bytes, map.url, map.primary);
        this.status = map.status;
        if (map.files != null)
        {
            this.files = new MapFile[map.files.length];
            for (int i = 0; i < map.files.length; i++)
            {
                this.files[i] = new MapFile(map.files[i]);
            }
        }
    }


    public JSONObject buildJson() throws JSONException
    {
        JSONObject retVal = new JSONObject();
        retVal.put(json_name, this.name);
        retVal.put(json_area, this.area);
        retVal.put(json_price, this.price);
        retVal.put(json_version, this.version);
        retVal.put(json_tag, this.tag);
        retVal.put(json_config, this.config);
        retVal.put(json_url, this.url);
        retVal.put(json_size, this.size);
        retVal.put(json_bytes, this.bytes);
        retVal.put(json_primary, this.primary);
        // The "files" array is added only when there is at least one file, matching the optional
        // "files" key in MapFactory.
        if (this.files != null && this.files.length > 0)
        {
            MapFile file = null;
            JSONArray collection = new JSONArray();
            for (int i = 0; i < this.files.length; i++)
            {
                file = this.files[i];
                JSONObject o = file.buildJson();
                collection.put(i, o);
            }
            retVal.put(MapFile.json_files, collection);
        }
        return retVal;
    }

    public void resetDownloadProperties()
    {
        // Sizes are corrected before the counters are cleared, so a new download measures against
        // the sum of the file sizes.
        this.updateSize();
        this.completeBytes = 0;
        this.complete = false;
        this.completeQty = 0;
        this.downloadBytes = 0;
    }

    public void updateSize()
    {
        // With no files the declared bytes value is left untouched. Otherwise it is replaced by
        // the sum, so files of 100 and 250 bytes turn a declared 300 into 350.
        if(this.files != null && this.files.length > 0)
        {
            long totalBytes = 0;
            for (int i = 0; i < this.files.length; i++)
            {
                totalBytes += this.files[i].bytes;
            }
            if (this.bytes != totalBytes)
            {
                Log.i(this.getClass().getSimpleName(), "Correct map size: " + this.bytes + " -> " + totalBytes);
                this.bytes = totalBytes;
            }
        }
    }
    
    public String getDownloadSpeed()
    {
        String retVal = "";
        if (this.startTime > 0)
        {
            // Elapsed time is truncated to whole seconds, and zero is treated as one. For example,
            // 3,000,000 bytes after 6.5 s gives 3,000,000 / 6 = 500,000 bytes per second. An unset
            // startTime of 0 yields an empty string.
            long time = (System.currentTimeMillis() - this.startTime) / 1000;
            retVal = FileUtility.getBytesDescription(this.downloadBytes / (time > 0 ? time : 1)) + "/s";
        }
        return retVal;
    }
    
    public boolean exists(String folder)
    {
        boolean retVal = true;
        // A package with no files counts as existing. Otherwise the check stops at the first file
        // reported missing.
        if (this.files != null && this.files.length > 0)
        {
            for (MapFile file : this.files)
            {
                if (!file.exists(folder))
                {
                    retVal = false;
                    break;
                }
            }
        }
        Log.v(this.getClass().getSimpleName(), this.name + " exists? " + retVal);
        return retVal;
    }
}
