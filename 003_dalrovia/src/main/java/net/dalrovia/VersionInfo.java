package net.dalrovia;

/**
 * These constants are inlined into callers at compile time, so dependants need rebuilding.
 */
public class VersionInfo {

    /**
     * The current version number of the system. Please try to stick to either
     * a two- or three-component dotted version number.
     */
    public static final String VERSION = "1.0";
    
    /**
     * The build date stamp, as yyyyMMdd.
     */
    public static final String BUILD_STAMP = "20091219";

}
