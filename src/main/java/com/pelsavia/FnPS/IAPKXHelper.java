package com.pelsavia.FnPS;

/**
 * What the app hands to APKXHelperProxy.create: its expansion files and their download.
 */
public interface IAPKXHelper
{
    String getAPKXPath(String resourceName);

    void startAPKXDownload();

    boolean isDownloading();
}
