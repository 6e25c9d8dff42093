// Stand-in for Mojang's NativeImage: an image held in memory as ABGR ints (as the game keeps it), read from PNG bytes,
// with pixel access, copies and a scaled sub-rectangle copy.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Reads a PNG (or any image ImageIO knows) into ABGR pixels. */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not decode image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int argb = img.getRGB(x, y);
                out.pixels[y * out.width + x] = (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
            }
        return out;
    }

    public static NativeImage read(byte[] bytes) throws IOException { return read(new ByteArrayInputStream(bytes)); }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    private void check() { if (pixels == null) throw new IllegalStateException("Image is not allocated."); }

    public int getPixelRGBA(int x, int y) {
        check();
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        check();
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        pixels[y * width + x] = abgr;
    }

    /** A copy of every pixel, row by row. */
    public int[] getPixelsRGBA() { check(); return pixels.clone(); }

    /** Copies another image of the same size into this one. */
    public void copyFrom(NativeImage other) {
        check();
        if (other.width != width || other.height != height) throw new IllegalArgumentException("Image size mismatch");
        System.arraycopy(other.pixels, 0, pixels, 0, pixels.length);
    }

    /** Scales the rectangle (x, y, w, h) of this image onto the whole of [target] (nearest pixel). */
    public void resizeSubRectTo(int x, int y, int w, int h, NativeImage target) {
        check();
        for (int ty = 0; ty < target.height; ty++)
            for (int tx = 0; tx < target.width; tx++) {
                int sx = x + tx * w / target.width;
                int sy = y + ty * h / target.height;
                target.pixels[ty * target.width + tx] = pixels[sy * width + sx];
            }
    }

    public void fillRect(int x, int y, int w, int h, int abgr) {
        for (int yy = y; yy < y + h; yy++) for (int xx = x; xx < x + w; xx++) setPixelRGBA(xx, yy, abgr);
    }

    /** Reads the bound GL texture into this image; with no GPU the texture is blank, so the pixels are cleared. */
    public void downloadTexture(int level, boolean opaque) { check(); java.util.Arrays.fill(pixels, 0); }

    /** Turns the image upside down. */
    public void flipY() {
        check();
        int[] row = new int[width];
        for (int y = 0; y < height / 2; y++) {
            int a = y * width, b = (height - 1 - y) * width;
            System.arraycopy(pixels, a, row, 0, width);
            System.arraycopy(pixels, b, pixels, a, width);
            System.arraycopy(row, 0, pixels, b, width);
        }
    }

    @Override
    public void close() { pixels = null; }
}
