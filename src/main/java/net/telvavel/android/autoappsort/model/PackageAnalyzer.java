package net.telvavel.android.autoappsort.model;

/**
 * Maps a package name, optionally with one activity, to a category name.
 */
public interface PackageAnalyzer {
    public String getCategory(String packagename);
    public String getCategory(String packagename, String activityName);
}
