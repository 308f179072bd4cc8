package net.telvavel.android.autoappsort.model;

/**
 * Maps a package name, optionally in a given language, to a category name.
 */
public interface PackageAnalyzer {
    public String getCategory(String packagename);
    public String getCategory(String packagename, String languageCode);
}
