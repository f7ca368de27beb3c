/*
 * Holds the options one scan page reads. The Builder writes straight into a single instance and
 * builder() hands that instance out, and the page reads it only through the getters.
 */
package com.maning.mlkitscanner.scan.model;

import com.maning.mlkitscanner.scan.callback.MNCustomViewBindCallback;

/**
 * Options of one scan page, made through its Builder.
 */
public class MNScanConfig {
    /**
     * When true, each result is followed by a pause of about a second and scanning carries on, and
     * the page never closes by itself.
     */
    private boolean isContinuous = false;
    /**
     * Closes the page after a result. It is ignored when isContinuous is set, and when it is false
     * the page stays paused until reScan.
     */
    private boolean isDoneAutoCloseEnable = true;
    /**
     * Text of the loading dialog shown while a gallery picture is decoded.
     */
    private String loadingTip = "";
    /**
     * Also decodes the inverted picture, for light codes on a dark ground.
     */
    private boolean isInvertcolors = false;
    /**
     * Vibrates for 200 ms on each result.
     */
    private boolean isShowVibrate = false;
    private boolean isShowBeep = false;
    private boolean isShowPhotoAlbum = true;
    private boolean isShowLightController = true;
    /**
     * Animation resources for opening and closing the page; 0, the default, gives no animation.
     */
    private int activityOpenAnime;
    private int activityExitAnime;
    /**
     * Shown in the hint text until reScan replaces it with a non-empty message.
     */
    private String scanHintText = "";
    /**
     * Lets each pinch event step the camera zoom up or down by one.
     */
    private boolean supportZoom = true;
    /**
     * Background of the shade container. Like statusBarColor, it must be a string Color.parseColor
     * accepts, and the default is fully transparent.
     */
    private String bgColor = "#00000000";
    /**
     * Lets the layout run under the status bar.
     */
    private boolean fullScreenScan = false;
    private String statusBarColor = "#00000000";
    private boolean statusBarDarkMode = false;
    /**
     * 0 means no custom shade view; otherwise it names a layout that is inflated into the page and
     * given to customViewBindCallback.
     */
    private int customShadeViewLayoutID;
    private MNCustomViewBindCallback customViewBindCallback;

    public boolean isContinuous() {
        return isContinuous;
    }

    public boolean isDoneAutoCloseEnable() {
        return isDoneAutoCloseEnable;
    }

    public String getLoadingTip() {
        return loadingTip;
    }

    public boolean isInvertcolors() {
        return isInvertcolors;
    }

    public boolean isShowVibrate() {
        return isShowVibrate;
    }

    public boolean isShowBeep() {
        return isShowBeep;
    }

    public int getActivityOpenAnime() {
        return activityOpenAnime;
    }

    public int getActivityExitAnime() {
        return activityExitAnime;
    }

    public String getScanHintText() {
        return scanHintText;
    }

    public boolean isSupportZoom() {
        return supportZoom;
    }

    public String getBgColor() {
        return bgColor;
    }

    public boolean isFullScreenScan() {
        return fullScreenScan;
    }

    public String getStatusBarColor() {
        return statusBarColor;
    }

    public boolean isStatusBarDarkMode() {
        return statusBarDarkMode;
    }

    public int getCustomShadeViewLayoutID() {
        return customShadeViewLayoutID;
    }

    public MNCustomViewBindCallback getCustomViewBindCallback() {
        return customViewBindCallback;
    }

    public static class Builder {
        /**
         * Every setter writes into this one config and returns the Builder for chaining.
         */
        private final MNScanConfig config = new MNScanConfig();

        public Builder isContinuous(boolean isContinuous) {
            config.isContinuous = isContinuous;
            return this;
        }

        public Builder isDoneAutoCloseEnable(boolean isDoneAutoCloseEnable) {
            config.isDoneAutoCloseEnable = isDoneAutoCloseEnable;
            return this;
        }

        public Builder setLoadingTip(String loadingTip) {
            config.loadingTip = loadingTip;
            return this;
        }

        public Builder isInvertcolors(boolean isInvertcolors) {
            config.isInvertcolors = isInvertcolors;
            return this;
        }

        public Builder isShowVibrate(boolean isShowVibrate) {
            config.isShowVibrate = isShowVibrate;
            return this;
        }

        public Builder isShowBeep(boolean isShowBeep) {
            config.isShowBeep = isShowBeep;
            return this;
        }

        public Builder isShowPhotoAlbum(boolean isShowPhotoAlbum) {
            config.isShowPhotoAlbum = isShowPhotoAlbum;
            return this;
        }

        public Builder isShowLightController(boolean isShowLightController) {
            config.isShowLightController = isShowLightController;
            return this;
        }

        public Builder setActivityOpenAnime(int activityOpenAnime) {
            config.activityOpenAnime = activityOpenAnime;
            return this;
        }

        public Builder setActivityExitAnime(int activityExitAnime) {
            config.activityExitAnime = activityExitAnime;
            return this;
        }

        public Builder setScanHintText(String scanHintText) {
            config.scanHintText = scanHintText;
            return this;
        }

        public Builder setSupportZoom(boolean supportZoom) {
            config.supportZoom = supportZoom;
            return this;
        }

        public Builder setBgColor(String bgColor) {
            config.bgColor = bgColor;
            return this;
        }

        public Builder setFullScreenScan(boolean fullScreenScan) {
            config.fullScreenScan = fullScreenScan;
            return this;
        }

        public Builder setStatusBarConfigs(String statusBarColor, boolean statusBarDarkMode) {
            config.statusBarColor = statusBarColor;
            config.statusBarDarkMode = statusBarDarkMode;
            return this;
        }

        /**
         * The callback may be null; the layout is then inflated but never handed out.
         */
        public Builder setCustomShadeViewLayoutID(int layoutID, MNCustomViewBindCallback callback) {
            config.customShadeViewLayoutID = layoutID;
            config.customViewBindCallback = callback;
            return this;
        }

        /**
         * Returns the same instance each time, so setters called after it still change a config
         * already handed to a page.
         */
        public MNScanConfig builder() {
            return config;
        }
    }
}
