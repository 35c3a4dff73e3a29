package com.bi.totalaccess.homevisit.model;

/**
 * The newest app package the server offers: its version code, package file name and title.
 */
public class AppInfo {

    private int version;
    private String packageFile;
    private String title;

    /**
     * There are no setters, so the values stay as given here.
     */
    public AppInfo(int version, String packageFile, String title) {
        this.version = version;
        this.packageFile = packageFile;
        this.title = title;
    }

    public int getVersion() {
        return version;
    }

    public String getPackageFile() {
        return packageFile;
    }

    public String getTitle() {
        return title;
    }

}
