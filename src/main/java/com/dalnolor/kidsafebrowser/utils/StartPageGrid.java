/*
 * Holds one start-page grid entry: title, URL, thumbnail and favicon image bytes, and whether the
 * entry is a folder.
 */
package com.dalnolor.kidsafebrowser.utils;

public class StartPageGrid {
    public  String title;
    public  String url;
    public  byte[] thumbnail;
    public  byte[] favIcon;
    public boolean isFolder;
    public StartPageGrid(String title, String url,
                         byte[] thumbnail, byte[] favIcon, boolean isFolder)
    {
        this.title = title;
        this.url = url;
        // Both byte arrays are kept by reference, so the caller's later edits show through.
        this.thumbnail = thumbnail;
        this.favIcon = favIcon;
        this.isFolder = isFolder;
    }
}
