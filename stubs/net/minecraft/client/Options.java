// Stand-in for Minecraft's client options the mod reads.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    public String languageCode = "en_us";
    public boolean advancedItemTooltips;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> fov() { return fov; }
    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { cameraType = type; }
}
