/*
 * Builds MapPackage and MapFile objects from parsed JSON. createMapPackage reads the package
 * fields and then hands the same object to createMapFiles, which builds one MapFile per element of
 * the "files" array through createMapFile. Each file's URL and local target are either given
 * directly or derived from a shared "base" prefix and a per-file "uri", and every target passes
 * through checkTarget. A missing required key or a rejected target raises JSONException, so no
 * partly built package is returned.
 */
package com.bridera.download;

import android.util.Log;

import com.bridera.utility.HttpUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFactory
{
    public static MapPackage createMapPackage(JSONObject json) throws JSONException
    {
        MapPackage retVal = new MapPackage();
        // The name, price, version, tag, url, size and bytes keys are required and their getters
        // throw when absent, while area and config fall back to empty strings and primary keeps
        // its false default.
        retVal.name = json.getString(MapPackage.json_name);
        if (json.has(MapPackage.json_area))
        {
            retVal.area = json.getString(MapPackage.json_area);
        }
        else
        {
            retVal.area = "";
        }
        retVal.price = json.getString(MapPackage.json_price);
        retVal.version = json.getString(MapPackage.json_version);
        retVal.tag = json.getInt(MapPackage.json_tag);
        if (json.has(MapPackage.json_config))
        {
            retVal.config = json.getString(MapPackage.json_config);
        }
        else
        {
            retVal.config = "";
        }
        retVal.url = HttpUtility.encodeUrl(json.getString(MapPackage.json_url));
        retVal.size = json.getString(MapPackage.json_size);
        if (json.has(MapPackage.json_primary))
        {
            retVal.primary = json.getBoolean(MapPackage.json_primary);
        }
        retVal.bytes = json.getLong(MapPackage.json_bytes);
        
        // The return value is not checked here because both arguments are non-null at this point,
        // so the call cannot take its false branch.
        createMapFiles(retVal, json);
        return retVal;
    }
    
    public static boolean createMapFiles(MapPackage map, JSONObject json) throws JSONException
    {
        boolean retVal = true;
        // False is returned only for a null argument. A package whose JSON has no "files" key
        // still succeeds and keeps files as null.
        if (map != null && json != null)
        {
            if (json.has(MapFile.json_files))
            {
                JSONObject o = null;
                String base = "";
                // The base prefix is read once and shared by every file entry that gives a uri
                // instead of a full url.
                if (json.has(MapFile.json_base))
                {
                    base = json.getString(MapFile.json_base);
                }
                JSONArray list = json.getJSONArray(MapFile.json_files);
                map.files = new MapFile[list.length()];
                for (int i = 0; i < list.length(); i++)
                {
                    o = list.getJSONObject(i);
                    map.files[i] = createMapFile(base, o);
                }
            }
        }
        else
        {
            Log.e(MapFactory.class.getSimpleName(), "Invalid parameters: map = " + map + ", json = " + json);
            retVal = false;
        }
        return retVal;
    }

    public static MapFile createMapFile(String base, JSONObject json) throws JSONException
    {
        MapFile retVal = new MapFile();
        retVal.name = json.getString(MapFile.json_name);
        if (json.has(MapFile.json_tag))
        {
            retVal.tag = json.getInt(MapFile.json_tag);
        }
        retVal.bytes = json.getLong(MapFile.json_bytes);
        if (json.has(MapFile.json_type))
        {
            retVal.type = json.getString(MapFile.json_type);
        }
        // An explicit url wins over base plus uri. For example, base "srv/maps/" and uri
        // "city/roads.dat" give "srv/maps/city/roads.dat" before encoding. With neither key
        // present, url stays null.
        if (json.has(MapFile.json_url))
        {
            retVal.url = HttpUtility.encodeUrl(json.getString(MapFile.json_url));
        }
        else if (json.has(MapFile.json_uri))
        {
            retVal.url = HttpUtility.encodeUrl(base + json.getString(MapFile.json_uri));
        }
        // Without a target key, the uri alone, without the base, becomes the relative local path.
        // With neither key present, target stays null.
        if (json.has(MapFile.json_target))
        {
            retVal.target = checkTarget(json.getString(MapFile.json_target));
        }
        else if (json.has(MapFile.json_uri))
        {
            retVal.target = checkTarget(json.getString(MapFile.json_uri));
        }
        return retVal;
    }

    private static String checkTarget(String target) throws JSONException
    {
        // Splits on both forward and back slashes and rejects any segment that is exactly "..".
        // For example, "maps/../x" throws, while "a..b/c" is accepted unchanged.
        for (String part : target.split("[/\\\\]"))
        {
            if ("..".equals(part))
            {
                throw new JSONException("Invalid target: " + target);
            }
        }
        return target;
    }
}
