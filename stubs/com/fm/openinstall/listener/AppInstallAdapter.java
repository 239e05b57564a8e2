/*
 * Stand-in for the OpenInstall SDK's install listener, which no registry serves.
 */
package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;

public abstract class AppInstallAdapter {
    public abstract void onInstall(AppData appData);
}
