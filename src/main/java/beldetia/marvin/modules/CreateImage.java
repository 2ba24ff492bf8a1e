/*
 * A callback that builds an ARGB image of a requested size, filled with one background color. The
 * parameter is an Object array holding a Dimension and an Integer.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class CreateImage implements CallbackIface {
    @Override
    public Object callback(String id, Object parameter) {
        // id is ignored, and a parameter of any other shape fails with ClassCastException.
        Object p[] = (Object[])parameter;
        Dimension size = (Dimension)p[0];
        // The color is a packed ARGB int, so the alpha byte counts: 0xFFFFFFFF is opaque white and
        // 0x00FFFFFF is fully transparent.
        int bgcolor = ((Integer)p[1]).intValue();
        return createImage(size.width, size.height, bgcolor);
    }

    private Image createImage(final int width, final int height, final int bgcolor) {
        final int[] rgbbuffer = new int[width];
        for (int x = 0; x < rgbbuffer.length; ++x) {
            rgbbuffer[x] = bgcolor;
        }
        // A zero or negative size fails here or at the buffer allocation, before any pixel is
        // written.
        final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; ++y) {
            // Each row is copied from the same one-row buffer, with the scan size equal to the
            // width.
            img.setRGB(0, y, width, 1, rgbbuffer, 0, width);
        }
        return img;
    }
}
