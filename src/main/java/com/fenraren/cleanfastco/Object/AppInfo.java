/*
 * A serializable data row passed between scans, groups and screens inside intents. Each
 * constructor fills only the fields its kind of row needs and leaves the rest at their defaults,
 * and every new row starts checked for cleaning. Equality and hash code depend only on
 * packageName, so rows with the same name or path match in list lookups and collapse in sets,
 * whatever their size or label.
 */
package com.fenraren.cleanfastco.Object;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * One row of a scan: an app, an APK file, an empty folder or a duplicate file. For files the
 * path is kept as the package name. Two rows are equal when their package names are.
 */
public class AppInfo implements Serializable {
    /**
     * This field is public and mutable, and hashCode follows it. Changing it after the row is put
     * in a HashSet or HashMap key breaks lookups.
     */
    public String packageName;
    private int pid;
    private long cleanSize;
    private String appName;
    private int appScanKind;
    /**
     * It starts true, so every new row is checked by default.
     */
    private boolean clean = true;
    /**
     * The field is transient because Drawable is not Serializable. The icon is dropped when the
     * row travels in an Intent and is null on the other side until it is set again.
     */
    private transient Drawable icon;
    private String advice;
    private String fileType;
    private long lastModify;
    private int position;
    private int parentPosition;

    public AppInfo() {
    }

    public AppInfo(String packageName) {
        this.packageName = packageName;
    }

    public AppInfo(String packageName, int pid) {
        this.packageName = packageName;
        this.pid = pid;
    }

    public AppInfo(String packageName, long cleanSize) {
        this.packageName = packageName;
        this.cleanSize = cleanSize;
    }

    /**
     * File rows store the path in packageName, so two file rows are equal exactly when their paths
     * are.
     */
    public AppInfo(String path, long size, String appName, int appScanKind) {
        this.packageName = path;
        this.cleanSize = size;
        this.appName = appName;
        this.appScanKind = appScanKind;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getCleanSize() {
        return cleanSize;
    }

    public String getAppName() {
        return appName;
    }

    public int getAppScanKind() {
        return appScanKind;
    }

    public void setAppScanKind(int appScanKind) {
        this.appScanKind = appScanKind;
    }

    public boolean isClean() {
        return clean;
    }

    public void setClean(boolean clean) {
        this.clean = clean;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setAdvice(String advice) {
        this.advice = advice;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public long getLastModify() {
        return lastModify;
    }

    public void setLastModify(long lastModify) {
        this.lastModify = lastModify;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getParentPosition() {
        return parentPosition;
    }

    public void setParentPosition(int parentPosition) {
        this.parentPosition = parentPosition;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppInfo)) return false;
        String other = ((AppInfo) o).packageName;
        // This is null-safe: two rows whose names are both null are equal, and hashCode gives 0
        // for them to match.
        return packageName == null ? other == null : packageName.equals(other);
    }

    @Override
    public int hashCode() {
        return packageName == null ? 0 : packageName.hashCode();
    }
}
