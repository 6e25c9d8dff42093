package architectury_inject_cobblemarket_common_62193928d5bf46acb4a3b4ecd74fd7f0_211225590d6d365507fc14d7f9cc7178cbb95f79d6e0054a346e238860f73634cobblemarketcommon1411211devjar;

public final class PlatformMethods {
    /**
     * This build always reports the NeoForge platform, whatever loader is running.
     */
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
