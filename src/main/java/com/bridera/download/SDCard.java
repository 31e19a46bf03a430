/*
 * Plain value holder for one storage card's name, path and free space, all kept as strings and
 * null until assigned.
 */
package com.bridera.download;

/**
 * 存储卡信息类
 */
public final class SDCard {

    public String name = null;        // 标识
    public String path = null;        // 存储路径
    public String freeSpace = null; // 剩余空间

    public SDCard() {
    }

    public SDCard(String sdcardName, String sdcardPath, String sdcardFreeSpace) {
        this.name = sdcardName;
        this.path = sdcardPath;
        this.freeSpace = sdcardFreeSpace;
    }
}
