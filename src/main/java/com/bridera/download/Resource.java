/*
 * Plain holder for a resource's tag, size, file and JSON key names.
 */
package com.bridera.download;

public class Resource
{
    public int tag = 0;
    public int bytes = 0;
    public MapFile file = null;

    public static final String json_resources = "resources";
    public static final String json_strings = "strings";
}
