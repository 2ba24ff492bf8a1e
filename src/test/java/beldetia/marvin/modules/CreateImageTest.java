/*
 * Checks that the createImage callback of CreateImage, given a Dimension and an ARGB int, returns
 * a TYPE_INT_ARGB image of that size with every pixel set to that colour.
 */
package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class CreateImageTest {

    @Test
    public void callbackCreatesAnArgbImageFilledWithTheColour() {
        // The second colour has alpha 0, so the test also shows that a fully transparent value is
        // stored exactly, not cleared.
        for (int colour : new int[] {0xff336699, 0x00ff0000}) {
            BufferedImage image = (BufferedImage) new CreateImage().callback("createImage",
                    new Object[] {new Dimension(3, 2), colour});
            assertEquals(BufferedImage.TYPE_INT_ARGB, image.getType());
            assertEquals(3, image.getWidth());
            assertEquals(2, image.getHeight());
            for (int x = 0; x < 3; x++) {
                for (int y = 0; y < 2; y++) {
                    assertEquals(colour, image.getRGB(x, y));
                }
            }
        }
    }
}
