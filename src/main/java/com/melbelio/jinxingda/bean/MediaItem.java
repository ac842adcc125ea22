package com.melbelio.jinxingda.bean;

/**
 * One file entry; every field stays null or false until set.
 */
public class MediaItem {

    public String name; //文件名
    public boolean isSelected; //是否已经选中
    public boolean lastSelected; //是否曾经选择过
    public String size; //文件大小
    public String path; //文件路径
    public String remoteBackPath; //远端设备返回的路径
}
