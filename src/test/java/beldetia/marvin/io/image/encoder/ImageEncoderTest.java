/*
 * Tests ImageEncoder through an anonymous subclass that only sets the writer format. PNG output
 * keeps the source as one text metadata entry. JPEG, BMP and PPM output decode to the original
 * size. A compression type must be one the writer lists. A format with no writer makes encode
 * throw IOException.
 */
package beldetia.marvin.io.image.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImageEncoderTest {

    private static ImageEncoder encoder(String format, int imageType) {
        // The instance initializer sets the inherited format field, the only thing these tests
        // vary.
        ImageEncoder encoder = new ImageEncoder() {
            {
                writerFormatStr = format;
            }
        };
        // Every image is 5 by 4, so the decoded width and height can be checked.
        encoder.setImage(new BufferedImage(5, 4, imageType));
        return encoder;
    }

    @Test
    public void pngCarriesTheSourceInAMolSourceTextEntry() throws IOException {
        ImageEncoder encoder = encoder(ImageEncoder.PNG_FORMAT_NAME, BufferedImage.TYPE_INT_ARGB);
        encoder.setMolSource("CCO");
        ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(encoder.encode())));
        // In the standard javax_imageio_1.0 metadata tree, PNG text chunks appear as TextEntry
        // elements with keyword and value attributes.
        IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_1.0");
        NodeList entries = tree.getElementsByTagName("TextEntry");
        // Exactly one entry, so the encoder adds no other text.
        assertEquals(1, entries.getLength());
        assertEquals("molSource", ((Element) entries.item(0)).getAttribute("keyword"));
        assertEquals("CCO", ((Element) entries.item(0)).getAttribute("value"));
    }

    @Test
    public void jpegBmpAndPpmEncode() throws IOException {
        for (String format : new String[] {"jpg", "bmp", "ppm"}) {
            ImageEncoder encoder = encoder(format, BufferedImage.TYPE_INT_RGB);
            // A source set for a format without text metadata must not stop encoding.
            encoder.setMolSource("CCO");
            byte[] bytes = encoder.encode();
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            assertEquals(format, 5, image.getWidth());
            assertEquals(format, 4, image.getHeight());
        }
        byte[] ppm = encoder(ImageEncoder.PPM_FORMAT_NAME, BufferedImage.TYPE_INT_RGB).encode();
        // The first two bytes are the binary PPM signature.
        assertEquals("P6", new String(ppm, 0, 2, StandardCharsets.US_ASCII));
    }

    @Test
    public void compressionTypeMustBeOneTheWriterLists() {
        ImageEncoder encoder = encoder(ImageEncoder.JPEG_FORMAT_NAME, BufferedImage.TYPE_INT_RGB);
        // JPEG is in the JPEG writer's list and LZW is not.
        encoder.setCompressionType("JPEG");
        try {
            encoder.setCompressionType("LZW");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The refused call leaves the previous compression type in place.
        assertEquals("JPEG", encoder.getCompressionType());
    }

    @Test(expected = IOException.class)
    public void aFormatWithoutAWriterFails() throws IOException {
        encoder("nosuchformat", BufferedImage.TYPE_INT_RGB).encode();
    }
}
