/*
 * Parses dotted version strings into three integers, then compares and prints them.
 */
package com.lorvitix.craigslist.text;

public final class Version {
    private int major = 0;
    private int minor = 0;
    private int patch = 0;

    private Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public static Version parse(String version) {
        if (version == null) {
            return new Version(0, 0, 0);
        }

        String[] patchVersions = version.split("\\.");
        int[] versions = new int[]{0, 0, 0};
        try {
            for (int x = 0; x < patchVersions.length && x < versions.length;
                ++x) {
                if (patchVersions[x] != null) {
                    // A non-numeric part throws, which leaves that part and all later parts at 0:
                    // "1.x.5" gives 1.0.0.
                    versions[x] = Integer.parseInt(patchVersions[x]);
                } else {
                    versions[x] = 0;
                }
            }
        } catch (Exception e) {
            // Stop at the first part that is not a number.
        }
        return new Version(versions[0], versions[1], versions[2]);
    }

    /**
     * Compares major, then minor, then patch, and is true only when this version is strictly
     * greater; equal versions give false. For example, 1.3.0 is newer than 1.2.9 because minor 3
     * beats 2.
     */
    public boolean isNewerThan(Version other) {
        if (other.major != major) {
            return other.major < major;
        } else if (other.minor != minor) {
            return other.minor < minor;
        } else {
            return other.patch < patch;
        }
    }

    @Override
    public String toString() {
        // A zero patch is left out, so 2.1.0 prints as "2.1".
        if (patch > 0) {
            return new StringBuilder().append(major).append(".").append(minor)
                    .append(".").append(patch).toString();
        } else {
            return new StringBuilder().append(major).append(".").append(minor)
                    .toString();
        }
    }
}
