/*
 * Keeps one shared profile of map packages: a list of server URLs, a catalogue of maps offered by
 * a server and a list of installed maps, saved as profile.json in the native map data folder. A
 * background thread started by initialize does the work in order. It reads the saved profile,
 * which also restores the server list. It then asks those servers, or a default one, for the
 * catalogue, and marks each catalogue entry by comparing it with its installed record. Finally it
 * rewrites the profile and sets the flag that most readers check first. recordMap and
 * removeLocalMap change the installed list and save it again, and removal also edits MultiMap.tab
 * and deletes files no other installed map lists.
 */
package com.bridera.download;

import android.content.Context;
import android.util.Log;

import com.bridera.jni.Native;
import com.bridera.navi.Config;
import com.bridera.utility.DeviceUtility;
import com.bridera.utility.FileUtility;
import com.bridera.utility.HttpUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * <br/>
 * profile.json: store locale servers.<br/>
 * <br/>
 * Example:<br/>
 * 
 * <pre>
 * {
 * &quot;servers&quot;: [
 *      {
 *          &quot;url&quot;: ...
 *      }
 *  ],
 *  &quot;maps&quot;: [
 *      ...
 *  ]
 * }
 * </pre>
 * 
 * <br/>
 * Class diagram:
 * 
 * <pre>
 * ProfileManager       = Profile
 * MapPackage           = Profile -> Map
 * MapFile              = Profile -> Map -> File
 *</pre>
 * 
 * <br/>
 * 
 */
public class ProfileManager
{
    // data
    private static ProfileManager instance = null;

    /**
     * Server URLs from profile.json or from the last parsed server response; loadRemoteMaps tries
     * them in this order and saveLocalProfile writes them back.
     */
    private List<String> availableServers = new ArrayList<String>();
    /**
     * Built from the first "apks" entry of a response; a response without such an entry leaves the
     * earlier value in place.
     */
    private MapPackage apk = null;
    /**
     * Catalogue from the server plus installed maps the server no longer offers; primary maps are
     * inserted at index 0.
     */
    private List<MapPackage> availableMaps = new ArrayList<MapPackage>();
    /**
     * Installed maps as recorded in profile.json; this is the list saveLocalProfile persists.
     */
    private List<MapPackage> localMaps = new ArrayList<MapPackage>();
    /**
     * Cache for getPrimary, reset whenever a new server request starts.
     */
    private MapPackage primary = null;

    // Set by the loading thread and read by others; the methods that read or change the lists hold
    // this manager's lock, so a reload and a record or removal take turns.
    private volatile boolean initialized = false;

    // static member
    private static final String FILE_NAME = "profile.json";

    /**
     * Creates the single instance on first use and starts its first load, but returns before that
     * load ends, so callers must poll isInitialized before relying on the lists.
     */
    public static ProfileManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ProfileManager();
            instance.initialize(context);
        }

        return instance;
    }

    protected ProfileManager()
    {

    }

    /**
     * Loads local data first so that the saved server list is available to loadRemoteMaps.
     * updateMapStatus needs both lists, so it runs after them. The flag is set only after the
     * profile is saved. Each step takes the lock on its own, so other synchronized calls can run
     * between steps.
     */
    protected void initialize(final Context context)
    {
        Log.d(getClass().getSimpleName(), "Initializing profile...");
        initialized = false;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                loadLocalMaps();
                loadRemoteMaps(context);
                updateMapStatus();

                Log.i(ProfileManager.class.getSimpleName(), "Profiles initialized");
                debugDumpMaps(availableMaps);
                debugDumpMaps(localMaps);

                saveLocalProfile();

                initialized = true;
            }
        }).start();
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Starts a reload only after the previous load is done and returns whether one was started. It
     * reloads when the catalogue has no more entries than the installed list, or otherwise when no
     * catalogue entry is CANCELABLE.
     */
    public boolean refresh(Context context)
    {
        boolean retVal = false;

        if (isInitialized())
        {
            // Example: 3 catalogue maps and 3 installed gives true at once. 5 catalogue maps and 2
            // installed with one CANCELABLE gives false, so nothing reloads.
            retVal = availableMaps.size() <= localMaps.size();

            if (!retVal)
            {
                retVal = true;

                for (MapPackage map : availableMaps)
                {
                    // don't renew if we have cancelable task
                    if (map.status == MapPackage.MapStatus.CANCELABLE)
                    {
                        retVal = false;
                        break;
                    }
                }
            }

            if (retVal)
            {
                Log.d(getClass().getSimpleName(), "Refreshing profile");
                initialize(context);
            }
        }
        else
        {
            Log.d(getClass().getSimpleName(), "Wait initialize to complete");
        }

        return retVal;
    }

    /**
     * Case-insensitive linear search by area that returns the first matching index. It returns -1
     * when nothing matches or when the list is null or the area is null or empty.
     */
    public static int indexOfMap(List<MapPackage> list, String area)
    {
        int retVal = -1;

        if (list != null && area != null && area.length() > 0)
        {
            for (int i = 0; i < list.size(); i++)
            {
                if (list.get(i).area.equalsIgnoreCase(area))
                {
                    retVal = i;
                    break;
                }
            }

            if (retVal < 0 || retVal > list.size())
            {
                Log.i(ProfileManager.class.getSimpleName(), "Failed to look up area: " + area);
            }
        }
        else
        {
            Log.e(ProfileManager.class.getSimpleName(), "Invalid parameters: list = " + list + ", area = " + area);
        }

        return retVal;
    }

    /**
     * Searches the catalogue without checking the initialized flag, unlike getMap.
     */
    public int indexOfMap(String area)
    {
        return indexOfMap(availableMaps, area);
    }

    /**
     * Returns null until the load finishes or for an index outside the list, including the -1 from
     * a failed lookup, which getMap(String) relies on.
     */
    public MapPackage getMap(int index)
    {
        MapPackage retVal = null;

        if (isInitialized())
        {
            if (availableMaps != null && index >= 0 && index < availableMaps.size())
            {
                retVal = availableMaps.get(index);
            }
        }

        return retVal;
    }

    public MapPackage getMap(String area)
    {
        return getMap(indexOfMap(area));
    }

    /**
     * Reports 0 until the background load has finished.
     */
    public int getMapQty()
    {
        int retVal = 0;

        if (isInitialized())
        {
            if (availableMaps != null)
            {
                retVal = availableMaps.size();
            }
        }

        return retVal;
    }

    /**
     * Null until some server response has carried an "apks" entry.
     */
    public MapPackage getApk()
    {
        return apk;
    }

    /**
     * Scans the catalogue once and caches the last map flagged primary. If none is flagged, the
     * cache stays null and every call scans again.
     */
    public synchronized MapPackage getPrimary()
    {
        if (primary == null)
        {
            for (MapPackage map : availableMaps)
            {
                if (map.primary)
                {
                    primary = map;
                }
            }
        }

        return primary;
    }

    /**
     * Returns the installed record whose area matches the given catalogue entry. It returns null
     * before the load finishes, for null input, or when that area is not installed.
     */
    public MapPackage getLocalMap(MapPackage remoteMap)
    {
        MapPackage retVal = null;

        if (isInitialized())
        {
            if (localMaps != null && remoteMap != null)
            {
                int index = indexOfMap(localMaps, remoteMap.area);

                if (index >= 0 && index < localMaps.size())
                {
                    retVal = localMaps.get(index);
                }
                else
                {
                    Log.d(getClass().getSimpleName(), "Failed to look up " + remoteMap.name + ", " + remoteMap.area + " in local repository");
                }
            }
        }

        return retVal;
    }

    /**
     * The profile sits in the same native data folder as the map files.
     */
    private String getLocalProfilePath()
    {
        return Native.GetMapDataFolder() + File.separator + FILE_NAME;
    }

    /**
     * Needs a network connection. Each saved server is asked in turn and the loop stops at the
     * first whose response is fully parsed. That attempt counts as success only if it left more
     * than one map in the catalogue. Otherwise the default server is asked, and its result is
     * returned.
     */
    private synchronized boolean loadRemoteMaps(Context context)
    {
        boolean retVal = false;

        Log.v(getClass().getSimpleName(), "Load remote maps");

        if (DeviceUtility.isNetworkConnected(context))
        {
            // 1st, search in serves in profile.json
            if (availableServers != null && availableServers.size() > 0)
            {
                for (int i = 0; i < availableServers.size(); i++)
                {
                    String url = availableServers.get(i);

                    if (loadRemoteMapsFromServer(url))
                    {
                        // Example: a saved server returning a single map breaks the loop with
                        // false, so the default server is still asked.
                        retVal = availableMaps.size() > 1;
                        break;
                    }
                }
            }

            // 2nd, search in default server
            if (!retVal)
            {
                // Each request clears the catalogue first, so this answer replaces whatever an
                // earlier server had put there.
                retVal = loadRemoteMapsFromServer("http://downloads.example/maps/");
            }
        }
        else
        {
            Log.w(getClass().getSimpleName(), "There's no network connected");
        }

        Log.v(getClass().getSimpleName(), availableMaps.size() + " maps & " + (apk != null ? apk.name : "noapk") + " loaded");

        return retVal;
    }

    /**
     * @details Requests the map list from the server with language, country,
     *          customer and software version as query parameters.
     * 
     * @param server
     * @return true if servers, apks, resources and maps were built
     */
    private boolean loadRemoteMapsFromServer(String server)
    {
        boolean retVal = false;

        Log.v(getClass().getSimpleName(), "Load remote maps from " + server);

        // The four placeholders take, in order, the default locale's language and country, the
        // native customer ID and the software version.
        String requestURL = server + "?language=%1$s&country=%2$s&customer=%3$s&version=%4$s";
        String formattedURL = String
                .format(requestURL, Locale.getDefault().getLanguage(), Locale.getDefault().getCountry(), Native.GetCustomerID(), Native
                        .GetSoftwareVersion());

        String jsonPackages = HttpUtility.httpGET(formattedURL, true);

        // The catalogue is emptied before the response is checked, so a failed request leaves it
        // empty.
        availableMaps.clear();
        // The primary map is looked up again in the new list.
        primary = null;

        // A null reply or the literal text "ERROR", in any case, counts as failure.
        if (jsonPackages != null && !jsonPackages.equalsIgnoreCase("ERROR"))
        {
            try
            {
                JSONObject root = new JSONObject(jsonPackages);

                // 1st: next server
                if (buildServers(root) && buildApks(root) && buildResources(root) && buildMaps(availableMaps, root))
                {
                    retVal = true;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            Log.e(getClass().getSimpleName(), "Invalid response: " + jsonPackages);
        }

        Log.v(getClass().getSimpleName(), availableMaps.size() + " maps & " + (apk != null ? apk.name : "noapk") + " loaded");

        return retVal;
    }

    /**
     * Empties the installed list, then refills it and the server list from profile.json. Returns
     * false for a missing or empty file or for malformed JSON. An exception partway through an
     * array can leave the lists partly filled.
     */
    private synchronized boolean loadLocalMaps()
    {
        Log.v(getClass().getSimpleName(), "Load local maps");

        String jsonPackages = FileUtility.readfile(getLocalProfilePath());

        localMaps.clear();

        if (jsonPackages != null && jsonPackages.length() > 0)
        {
            try
            {
                JSONObject root = new JSONObject(jsonPackages);

                if (buildServers(root) && buildMaps(localMaps, root))
                {
                    return true;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            Log.e(getClass().getSimpleName(), "Invalid content: " + jsonPackages);
        }

        return false;
    }

    /**
     * Replaces the server list with the "url" of each "servers" entry. A missing key leaves the
     * list empty, and an entry without "url" throws. Returns false only for a null root.
     */
    private boolean buildServers(JSONObject root) throws JSONException
    {
        boolean retVal = true;

        if (root != null)
        {
            availableServers.clear();

            if (root.has("servers"))
            {
                JSONArray serverList = root.getJSONArray("servers");
                for (int i = 0; i < serverList.length(); i++)
                {
                    JSONObject jsonA = serverList.getJSONObject(i);

                    String url = jsonA.getString("url");
                    availableServers.add(url);
                }

                Log.d(getClass().getSimpleName(), "Built " + availableServers.size() + " servers");
            }
        }
        else
        {
            retVal = false;
            Log.e(getClass().getSimpleName(), "Invalid parameters: json = " + root);
        }

        return retVal;
    }

    /**
     * Takes only the first "apks" entry. An absent or empty array keeps the earlier apk.
     */
    private boolean buildApks(JSONObject root) throws JSONException
    {
        boolean retVal = true;

        if (root != null)
        {
            if (root.has("apks"))
            {
                JSONArray apkList = root.getJSONArray("apks");

                // try the first one
                for (int i = 0; i < apkList.length(); i++)
                {
                    JSONObject jsonA = apkList.getJSONObject(i);
                    apk = MapFactory.createMapPackage(jsonA);
                    break;
                }

                Log.d(getClass().getSimpleName(), "Built apk " + (apk != null ? apk.name : "fail"));
            }
        }
        else
        {
            retVal = false;
            Log.e(getClass().getSimpleName(), "Invalid parameters: json = " + root);
        }

        return retVal;
    }

    /**
     * Builds a Resource from resources.strings and hands it to ResourceManager. The file comes
     * from the first entry of "files" and stays null if that array is empty. A missing "strings"
     * object throws JSONException to the caller.
     */
    private boolean buildResources(JSONObject root) throws JSONException
    {
        boolean retVal = true;

        if (root != null)
        {
            if (root.has(Resource.json_resources))
            {
                JSONObject resources = root.getJSONObject(Resource.json_resources);
                JSONObject strings = resources.getJSONObject(Resource.json_strings);

                if (strings.has("files"))
                {
                    Resource res = new Resource();

                    // try the first one
                    JSONArray fileArray = strings.getJSONArray("files");
                    for (int i = 0; i < fileArray.length(); i++)
                    {
                        JSONObject jsonA = fileArray.getJSONObject(i);
                        res.file = MapFactory.createMapFile("", jsonA);

                        // break for;
                        break;
                    }

                    // getInt throws when "tag" or "bytes" is missing, so the whole response is
                    // rejected.
                    res.tag = strings.getInt("tag");
                    res.bytes = strings.getInt("bytes");

                    ResourceManager.getInstance().initialize(res);
                }

                Log.d(getClass().getSimpleName(), "Built resources " + (apk != null ? apk.name : "fail"));
            }
        }
        else
        {
            retVal = false;
            Log.e(getClass().getSimpleName(), "Invalid parameters: json = " + root);
        }

        return retVal;
    }

    /**
     * Appends every package MapFactory builds and skips nulls. Each primary goes to index 0, so
     * the last primary in the array ends up first. Example: [A, P1, B, P2] yields [P2, P1, A, B].
     * The list is not cleared here; callers clear it.
     */
    private boolean buildMaps(List<MapPackage> mapList, JSONObject root) throws JSONException
    {
        boolean retVal = true;

        if (mapList != null && root != null)
        {
            if (root.has("maps"))
            {
                JSONArray mapsList = root.getJSONArray("maps");

                for (int i = 0; i < mapsList.length(); i++)
                {
                    JSONObject jsonA = mapsList.getJSONObject(i);
                    MapPackage map = MapFactory.createMapPackage(jsonA);

                    if (map != null)
                    {
                        // move primary to top
                        if (map.primary)
                        {
                            mapList.add(0, map);
                        }
                        else
                        {
                            mapList.add(map);
                        }
                    }
                }
            }
        }
        else
        {
            retVal = false;
            Log.e(getClass().getSimpleName(), "Invalid parameters: list = " + mapList + ", json = " + root);
        }

        return retVal;
    }

    /**
     * Matches each installed record with the catalogue entry of the same area. A newer remote tag
     * gives UPDATEABLE. Otherwise files present on disk give REMOVEABLE and the entry takes the
     * local file list, and anything else gives NONE. Installed areas missing from the catalogue
     * are copied in as REMOVEABLE. Catalogue entries with no installed record keep their status.
     * Always returns true.
     */
    private synchronized boolean updateMapStatus()
    {
        boolean retVal = true;

        Log.i(getClass().getSimpleName(), "updateMapStatus");

        for (int i = 0; i < localMaps.size(); i++)
        {
            MapPackage localMap = localMaps.get(i);
            int index = indexOfMap(availableMaps, localMap.area);

            if (index >= 0)
            {
                MapPackage remoteMap = availableMaps.get(index);

                // Example: remote tag 12 against local tag 10 marks the map UPDATEABLE without
                // checking its files.
                if (remoteMap.tag > localMap.tag)
                {
                    remoteMap.status = MapPackage.MapStatus.UPDATEABLE;
                }
                else
                {
                    if (isMapExists(localMap))
                    {
                        remoteMap.status = MapPackage.MapStatus.REMOVEABLE;

                        // copy local files to remoteMap
                        remoteMap.files = localMap.files;
                    }
                    else
                    {
                        remoteMap.status = MapPackage.MapStatus.NONE;
                    }
                }
            }
            else
            {
                Log.w(getClass().getSimpleName(), "Add local map " + localMap.area + " to available list");

                // if some maps were dismissed in remote server,
                // add them back to available list
                MapPackage map = new MapPackage(localMap);
                // Copied from the installed record and placed like buildMaps would, with a primary
                // at index 0.
                map.status = MapPackage.MapStatus.REMOVEABLE;

                // primary map?
                if (map.primary)
                {
                    availableMaps.add(0, map);
                }
                else
                {
                    availableMaps.add(map);
                }
            }
        }

        return retVal;
    }

    /**
     * Returns false for null. A map without a file list first has it fetched over the network
     * through loadRemoteFiles. The map counts as present only if it has a list and every file
     * passes both the folder check and FileUtility.isExists with its byte count. The first failing
     * file stops the check. An empty array that stays empty counts as present, since no file
     * fails.
     */
    public boolean isMapExists(final MapPackage map)
    {
        boolean retVal = true;

        if (map != null)
        {
            if (map.files == null || map.files.length == 0)
            {
                loadRemoteFiles(map);
            }

            // Without a file list, nothing shows the map is there.
            retVal = map.files != null;
            if (map.files != null)
            {
                String mapFolder = Native.GetMapDataFolder();

                // check each file to ensure it existence
                for (MapFile mapFile : map.files)
                {
                    // Targets are relative to the data folder, and isInsideFolder rejects any that
                    // resolve outside it, such as one containing "..".
                    String filePath = mapFolder + File.separatorChar + mapFile.target;

                    if (!isInsideFolder(mapFolder, filePath) || !FileUtility.isExists(filePath, mapFile.bytes))
                    {
                        Log.d(getClass().getSimpleName(), map.name + "." + filePath + " & size = " + mapFile.bytes + " not exists");

                        retVal = false;
                        break;
                    }
                }
            }

            Log.d(getClass().getSimpleName(), map.name + " exists? " + retVal);
        }
        else
        {
            retVal = false;
        }

        return retVal;
    }

    /**
     * Writes the servers and installed maps to profile.json. An empty list leaves its key out,
     * which loadLocalMaps reads back as an empty list. A JSONException stops adding entries, but
     * the partial object is still written. Always returns true.
     */
    private synchronized boolean saveLocalProfile()
    {
        boolean retVal = true;

        Log.v(getClass().getSimpleName(), "Save local profile: " + getLocalProfilePath());

        JSONObject root = new JSONObject();

        JSONObject child = null;
        JSONArray childArray = null;

        try
        {
            // servers
            if (availableServers != null && availableServers.size() > 0)
            {
                childArray = new JSONArray();

                for (int i = 0; i < availableServers.size(); i++)
                {
                    String url = availableServers.get(i);

                    child = new JSONObject();
                    child.put("url", url);

                    childArray.put(i, child);
                }

                root.put("servers", childArray);
            }

            // local maps
            if (localMaps != null && localMaps.size() > 0)
            {
                childArray = new JSONArray();

                for (int i = 0; i < localMaps.size(); i++)
                {
                    MapPackage map = localMaps.get(i);

                    child = map.buildJson();
                    childArray.put(i, child);
                }

                root.put("maps", childArray);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        String jsonText = root.toString();
        FileUtility.writefile(getLocalProfilePath(), jsonText);

        return retVal;
    }

    /**
     * Stores a new MapPackage built from the argument, replacing the installed record with the
     * same area or appending one, then rewrites profile.json. The map must not be null, since its
     * name is read first.
     */
    public synchronized boolean recordMap(MapPackage map)
    {
        boolean retVal = true;

        Log.v(getClass().getSimpleName(), "Record " + map.name);

        int index = indexOfMap(localMaps, map.area);

        if (index >= 0 && index < localMaps.size())
        {
            Log.d(getClass().getSimpleName(), "Update local map " + localMaps.get(index).area);
            localMaps.set(index, new MapPackage(map));
        }
        else
        {
            Log.d(getClass().getSimpleName(), "New local map " + map.area);
            localMaps.add(new MapPackage(map));
        }

        retVal = saveLocalProfile();

        return retVal;
    }

    /**
     * Rewrites MAPS/MultiMap.tab. It keeps each line whose country name differs from map.config's
     * and puts map.config first when addNewMap is set. A primary map skips the edit and returns
     * true. A missing file is created empty, along with its folder. Lines are rewritten with CRLF
     * endings, and an IOException returns false.
     */
    public boolean updateMultiMap(MapPackage map, boolean addNewMap)
    {
        boolean retVal = true;

        Log.v(getClass().getSimpleName(), "Update MultiMap for " + map.area + ", add = " + addNewMap);

        if (map != null && !map.primary)
        {
            String mapFolder = Native.GetMapDataFolder();
            String multiMapPath = mapFolder + File.separatorChar + "MAPS" + File.separatorChar + "MultiMap.tab";

            try
            {
                File multiMapFile = new File(multiMapPath);
                if (!multiMapFile.exists())
                {

                    // try to recover
                    Log.w(getClass().getSimpleName(), multiMapPath + " not exists");

                    File mapsFolder = multiMapFile.getParentFile();

                    if (!mapsFolder.isDirectory())
                    {
                        mapsFolder.mkdirs();
                    }

                    multiMapFile.createNewFile();
                }

                if (multiMapFile.exists())
                {
                    StringBuilder builder = new StringBuilder();
                    if (addNewMap)
                    {
                        builder.append(map.config + "\r\n");
                    }

                    BufferedReader reader = new BufferedReader(new FileReader(multiMapFile), Config.DEFAULT_BUFFER_SIZE);

                    while (true)
                    {
                        String line = reader.readLine();
                        if (line == null)
                        {
                            break;
                        }

                        // Any line for the same country is dropped, so adding replaces its old
                        // entry and removing deletes it. Lines with no parseable name are kept,
                        // because isSameConfig is false when either name is null.
                        if (!isSameConfig(line, map.config))
                        {
                            builder.append(line + "\r\n");
                        }
                    }

                    reader.close();
                    FileUtility.writefile(multiMapPath, builder.toString());

                    Log.d(getClass().getSimpleName(), multiMapPath + " updated with config: " + map.config);
                }
                else
                {
                    Log.e(getClass().getSimpleName(), "Failed to open file: " + multiMapPath);
                    retVal = false;
                }
            }
            catch (IOException e)
            {
                retVal = false;
                e.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * True when any other installed record, compared by identity, lists a file with the same
     * target, ignoring case.
     */
    private boolean isSharedFile(MapPackage localMap, MapFile file)
    {
        for (MapPackage anotherMap : localMaps)
        {
            // check other maps
            if (anotherMap != localMap)
            {
                if (anotherMap.files != null && anotherMap.files.length > 0)
                {
                    for (int i = 0; i < anotherMap.files.length; i++)
                    {
                        MapFile anotherFile = anotherMap.files[i];

                        if (file.target.equalsIgnoreCase(anotherFile.target))
                        {
                            Log.d(getClass().getSimpleName(), localMap.name + ":" + file.target + " == " + anotherMap.name + ":"
                                    + anotherFile.target);

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Looks up the installed record for the area and first drops its MultiMap line. Only if that
     * succeeds are its files deleted, skipping files shared with other installed maps or outside
     * the data folder. The record is dropped and the profile saved whatever the MultiMap result.
     * An unknown area returns true with nothing changed, and a null area returns false.
     */
    public synchronized boolean removeLocalMap(String area)
    {
        boolean retVal = true;

        if (area != null)
        {
            // update local maps
            int index = indexOfMap(localMaps, area);
            if (index >= 0 && index < localMaps.size())
            {
                MapPackage localMap = localMaps.get(index);

                if (updateMultiMap(localMap, false))
                {
                    if (localMap.files != null && localMap.files.length > 0)
                    {
                        // try to remove File
                        String mapFolder = Native.GetMapDataFolder();

                        for (int i = 0; i < localMap.files.length; i++)
                        {
                            MapFile mapFile = localMap.files[i];

                            if (!isSharedFile(localMap, mapFile))
                            {
                                String filePath = mapFolder + File.separatorChar + mapFile.target;
                                if (isInsideFolder(mapFolder, filePath))
                                {
                                    FileUtility.remove(filePath);
                                }
                                else
                                {
                                    Log.w(getClass().getSimpleName(), "Skip removing " + filePath + " outside " + mapFolder);
                                }
                            }
                        }
                    }
                }

                // try to remove from local record
                localMaps.remove(index);
                retVal = saveLocalProfile();
            }

            Log.d(getClass().getSimpleName(), "Removed " + area + " successfully");
        }
        else
        {
            retVal = false;
            Log.e(getClass().getSimpleName(), "Invalid parameter: area = " + area);
        }

        return retVal;
    }

    /**
     * Fetches a map's file list from map.url only when it has none, and lets
     * MapFactory.createMapFiles fill it. Returns false for a null map, a list already present, an
     * empty reply or malformed JSON.
     */
    public boolean loadRemoteFiles(MapPackage map)
    {
        boolean retVal = false;

        if (map != null)
        {
            if (map.files == null || map.files.length <= 0)
            {
                Log.i(getClass().getSimpleName(), "Retrieve files of " + map.name + " from " + map.url);

                String jsonPackages = HttpUtility.httpGET(map.url, true);

                if (jsonPackages != null && jsonPackages.length() > 0)
                {
                    try
                    {
                        JSONObject root = new JSONObject(jsonPackages);
                        retVal = MapFactory.createMapFiles(map, root);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Log.e(getClass().getSimpleName(), "Invalid response: " + jsonPackages + " while loading remote files");
                }
            }
        }
        else
        {
            Log.e(getClass().getSimpleName(), "Invalid parameter: map = " + map);
        }

        return retVal;
    }

    /**
     * @details Returns true if there are no local maps, if a remote map has a
     *          newer tag than its local copy, or if map files are missing.
     * 
     * @return
     */
    public synchronized boolean hasMapUpdate()
    {
        // With no installed maps the answer stays true.
        boolean retVal = true;

        if (localMaps != null && localMaps.size() > 0)
        {
            Log.v(getClass().getSimpleName(), "There're " + localMaps.size() + " local maps");

            String mapFolder = Native.GetMapDataFolder();

            // assume not need to update
            retVal = false;

            for (MapPackage localMap : localMaps)
            {
                // getMap returns null before the load finishes, so each record is then judged only
                // by whether its own files exist.
                MapPackage remoteMap = getMap(localMap.area);

                if (remoteMap != null)
                {
                    if (remoteMap.tag > localMap.tag)
                    {
                        Log.d(getClass().getSimpleName(), "There's update for: " + localMap.area + ", " + remoteMap.tag + " > " + localMap.tag);

                        retVal = true;
                        break;
                    }
                    else if (!remoteMap.exists(mapFolder))
                    {
                        retVal = true;
                        break;
                    }
                }
                else
                {
                    // if some maps were dismissed in remote server
                    if (!localMap.exists(mapFolder))
                    {
                        retVal = true;
                        break;
                    }
                }
            }
        }

        Log.v(getClass().getSimpleName(), "Has map update? " + retVal);

        return retVal;
    }

    /**
     * True only with at least two installed records, one of them primary. A single installed
     * primary map gives false.
     */
    public synchronized boolean hasLocalMaps()
    {
        boolean retVal = false;

        if (localMaps != null)
        {
            if (localMaps.size() >= 2)
            {
                for (MapPackage map : localMaps)
                {
                    if (map.primary)
                    {
                        retVal = true;
                        break;
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Canonical paths resolve "..". The base gets a trailing separator, so "/d/maps2/x" is not
     * counted as inside "/d/maps". An IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, String filePath)
    {
        try
        {
            String base = new File(folder + File.separatorChar).getCanonicalPath();
            if (!base.endsWith(File.separator))
            {
                base += File.separator;
            }

            return new File(filePath).getCanonicalPath().startsWith(base);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Compares the country names case-insensitively and returns false when either line fails to
     * parse.
     */
    private boolean isSameConfig(String otherLine, String thisLine)
    {
        boolean retVal = false;

        String otherValue = getCountryName(otherLine);
        String thisValue = getCountryName(thisLine);

        if (otherValue != null && thisValue != null)
        {
            retVal = otherValue.equalsIgnoreCase(thisValue);
        }

        return retVal;
    }

    /**
     * @param line
     * @return null if failed to parse
     */
    private String getCountryName(String line)
    {
        String retVal = null;

        String upperCase = line.toUpperCase();

        int index1 = upperCase.indexOf("OPTION");
        if (index1 >= 0)
        {
            int index2 = upperCase.indexOf(',', index1);

            if (index2 >= 0)
            {
                retVal = upperCase.substring(index1 + "OPTION".length(), index2).trim();
            }
        }

        Log.d(getClass().getSimpleName(), line + " => " + retVal);

        return retVal;
    }

    /**
     * Logs each map's position from 1, name, area and status.
     */
    private void debugDumpMaps(List<MapPackage> mapList)
    {
        for (int i = 0; i < mapList.size(); i++)
        {
            MapPackage map = mapList.get(i);

            Log.d(getClass().getSimpleName(), (i + 1) + ": " + map.name + "(" + map.area + ") = " + map.status);
        }
    }
}
