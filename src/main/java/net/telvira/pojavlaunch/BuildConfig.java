package net.telvira.pojavlaunch;

public final class BuildConfig {

    /** "com.dolphincraft.launcher.debug" */
    public static final String APPLICATION_ID = "com.dolphincraft.launcher.debug";

    /** "debug" */
    public static final String BUILD_TYPE = "debug";

    /** true */
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /** 172300 */
    public static final int VERSION_CODE = 172300;

    /** "2.3.0" */
    public static final String VERSION_NAME = "2.3.0";
}
