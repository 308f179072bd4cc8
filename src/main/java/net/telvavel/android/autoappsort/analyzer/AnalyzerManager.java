/*
 * A process-wide registry that resolves a package's category in two stages. Analyzers are asked in
 * registration order, then post analyzers may rewrite the answer. The language code set by
 * setLanguageCode is passed to each call and stays null until it is set.
 */
package net.telvavel.android.autoappsort.analyzer;

import java.util.ArrayList;

import net.telvavel.android.autoappsort.model.PackageAnalyzer;

public class AnalyzerManager {
    private static AnalyzerManager INSTANCE = new AnalyzerManager();

    ArrayList<PackageAnalyzer> analyzers = new ArrayList<PackageAnalyzer>();
    ArrayList<PackageAnalyzer> postAnalyzers = new ArrayList<PackageAnalyzer>();

    String languageCode;

    private AnalyzerManager() {

    }

    public static AnalyzerManager getInstance() {

        return INSTANCE;
    }

    public void addAnalyzer(PackageAnalyzer analyzer) {
        analyzers.add(analyzer);
    }

    public void addPostAnalyzer(PackageAnalyzer analyzer) {
        postAnalyzers.add(analyzer);
    }

    public String getCategory(String pkg) {
        String category = null;

        // Stops at the first non-empty answer. If none gives one, category keeps the last
        // analyzer's value, which may be "" or null.
        for (int i = 0; i < analyzers.size(); i++) {
            category = analyzers.get(i).getCategory(pkg, languageCode);
            if (category != null && !category.equals(""))
                break;
        }

        // Every post analyzer receives the current category, not the package, and replaces it only
        // with a non-empty answer. For example, "Tools" mapped to "Utilities" by one post analyzer
        // ends as "Utilities" unless a later one maps it again.
        for (int i = 0; i < postAnalyzers.size(); i++) {
            String tmpCategory = postAnalyzers.get(i).getCategory(category, languageCode);
            if (tmpCategory != null && !tmpCategory.equals(""))
                category = tmpCategory;
        }
        return category;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }
}
