package net.dalrovia;

/**
 * Provides version and build information for the application.
 */
public class VersionInfo
{
    /** Represents the current version of the Java Mille Bornes application. */
    public static final String VERSION = "0.8";

    /** Represents a build stamp, representing the date of the build operation */
    public static final String BUILD_STAMP = "20091219";
}
