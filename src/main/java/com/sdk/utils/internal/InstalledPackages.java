/*
 * Keeps one shared list of the packages installed on the device and turns it into a list of
 * package names. getInstalledPackageNames gets the list from loadInstalledPackages, which asks the
 * PackageManager again at most once every ten minutes. Both steps hold the same lock.
 */
package com.sdk.utils.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sdk.ad.SdkManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for checking for the existence of packages on the device.
 *
 */
public final class InstalledPackages {
    /**
     * Created when the class is first loaded, so SdkManager must already hold a context by then.
     */
    private static InstalledPackages instance = new InstalledPackages();

    private long lastRefreshTime;
    private List<PackageInfo> packages;
    private Context context;
    private PackageManager packageManager;
    private Object lock;

    public static synchronized InstalledPackages getInstance() {
    	return instance;
    }
    public InstalledPackages() {
    	super();
        context = SdkManager.getContext();
        packageManager = context.getPackageManager();
        lock = new Object();
    }
    /**
     * Asks the system on first use, or when more than 600000 ms (ten minutes) have passed since
     * the last query. A failing query keeps the previous list, which is still null if the very
     * first query failed.
     */
    private List<PackageInfo> loadInstalledPackages() {
        try {
            synchronized (lock) {
                if (packages == null) {
                    packages = packageManager.getInstalledPackages(0);
                    lastRefreshTime = System.currentTimeMillis();
                } else if ((System.currentTimeMillis() - lastRefreshTime) > 60*10*1000) {
                    packages = packageManager.getInstalledPackages(0);
                    lastRefreshTime = System.currentTimeMillis();
                }
            }
        } catch (Throwable e) {
            // getInstalledPackages may throw; keep the last known list.
        }

        return packages;
    }
    public final List<String> getInstalledPackageNames() {

        try {
            List<PackageInfo> installedPackages = loadInstalledPackages();

            synchronized (lock) {
                List<String> packageNames = new ArrayList<String>();
                if (installedPackages != null && installedPackages.size() > 0) {
                    for (PackageInfo pi : installedPackages) {
                        packageNames.add(pi.packageName);
                    }
                }

                return packageNames;
            }
        }
        catch (Throwable ignore){
        	
        }

        // Reached only if something above threw. An empty or missing package list gives an empty
        // list, not null.
        return null;
    }
}
