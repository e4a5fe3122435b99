package com.velsano.toothbrush;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.velsano.toothbrush";

  public static final String BUILD_TYPE = "debug";

  public static final String FLAVOR = "global";

  public static final boolean IS_DOMESTIC = false;

  public static final int VERSION_CODE = 2;

  public static final String VERSION_NAME = "1.0";

  public static final String PUSH_PROVIDER = "ONESIGNAL";

  public static final String GETUI_APP_ID = "";

  public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

  public static final String FACEBOOK_CLIENT_TOKEN = "YOUR_FACEBOOK_CLIENT_TOKEN";

  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";

  public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
}
