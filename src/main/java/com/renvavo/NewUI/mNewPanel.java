package com.renvavo.NewUI;

import com.renvavo.spark195.mPanelURL;

/**
 * The NewUI screens' panel settings: the panel address (its pages lie under api/) and the extra
 * app that the extra tile opens. They are the ones of mPanelURL.
 */
public class mNewPanel {
    public static String mnewPnale = mPanelURL.mApiUrl;
    public static String packagename = mPanelURL.Extra_packagename;
    public static String launchactivity = mPanelURL.Extra_Launcher_activiy;
}
