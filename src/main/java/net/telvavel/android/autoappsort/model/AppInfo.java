/*
 * Holds one launchable activity together with the category name it is filed under, and is
 * Serializable so it can be passed as a whole. Its setters are protected, so code outside the
 * package fills it through AppInfo.Builder, which writes into a single instance and hands that
 * same instance back from get().
 */
package net.telvavel.android.autoappsort.model;

import android.content.pm.ActivityInfo;

import java.io.Serializable;

/**
 * A class of an app (activity of an app). It has to be build by AppInfo.Builder
 */
public class AppInfo implements Serializable {
    private static final long serialVersionUID = -1045386379849115347L;
    private String catalog;
    private ActivityInfo activityInfo;

    public String getCatalog() {
        return catalog;
    }

    protected void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public ActivityInfo getActivityInfo() {
        return activityInfo;
    }

    protected void setActivityInfo(ActivityInfo activityInfo) {
        this.activityInfo = activityInfo;
    }


    /**
     * Builder of AppInfo
     */
    public static class Builder{
        /**
         * The instance under construction; setters called after get() still change the object
         * already returned.
         */
        private AppInfo appInfo;

        public Builder() {
            appInfo = new AppInfo();
        }

        public AppInfo get() {
            return appInfo;
        }

        public Builder setCatalog (String catalog) {
            appInfo.setCatalog(catalog);
            return this;
        }

        public Builder setActivityInfo (ActivityInfo activityInfo) {
            appInfo.setActivityInfo(activityInfo);
            return this;
        }
    }

}
