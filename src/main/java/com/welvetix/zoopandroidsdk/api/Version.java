package com.welvetix.zoopandroidsdk.api;

import com.welvetix.zoopandroidsdk.ZoopAPI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version of the SDK. ZoopAPI.getVersion() holds the one version string; this class only reads it.
 */
public final class Version {

    private static final Pattern BUILD_NUMBER = Pattern.compile("_b(\\d+)");

    private Version() {
    }

    /**
     * The full version string, e.g. for the log.
     */
    public static String getVersion() {
        return ZoopAPI.getVersion();
    }

    /**
     * The build number, the digits after "_b" in the version string ("75" for "..._b75_api5"),
     * or the whole version string if it has no such part.
     *
     * APIParameters appends it to the flag "newVersionAPIParameters", so the default parameter
     * rows of commons.Resources are written once per build. Raise the build number in the version
     * string whenever Resources.APIParametersInitialization changes.
     */
    public static String getBuildNumber() {
        String version = getVersion();
        Matcher matcher = BUILD_NUMBER.matcher(version);
        return matcher.find() ? matcher.group(1) : version;
    }
}
