// Stand-in for Minecraft's Util: clock helpers.
package net.minecraft;

public final class Util {
    private Util() {}

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static long getNanos() { return System.nanoTime(); }

    public static long getEpochMillis() { return System.currentTimeMillis(); }

    /** The operating system, which opens files and folders in its own viewer (here: nothing is opened). */
    public enum OS {
        LINUX, WINDOWS, OSX, SOLARIS, UNKNOWN;
        public void openFile(java.io.File file) {}
        public void openUri(String uri) {}
    }

    public static OS getPlatform() { return OS.LINUX; }
}
