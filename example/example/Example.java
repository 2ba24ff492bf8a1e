/*
 * Runs one of three actions chosen by the first argument. It can show an export dialog and print
 * the settings it collected, write a solid-colour image in a given format, or pass an image file
 * to a structure recognizer and print the result. The nested Encoder fixes the format and returns
 * the image as is for PNG, or an opaque RGB copy for any other format.
 */
package example;

import beldetia.marvin.common.swing.modules.image.io.export.ImageExportDialog;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportDialogFactory;
import beldetia.marvin.io.image.encoder.ImageEncoder;
import beldetia.marvin.io.image.importer.osrtool.OSRTool;
import beldetia.marvin.io.image.importer.osrtool.OSRTools;
import beldetia.marvin.modules.CreateImage;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * One short example of the library:
 * <br>dialog EXT
 * <br>encode FORMAT WIDTH HEIGHT ARGB OUT [SOURCE] (ARGB in hex, such as ffff0000)
 * <br>recognize IMAGE [SERVICE_URL]
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // An empty argument list throws here, and an unknown command matches no branch and does
        // nothing.
        if (args[0].equals("dialog")) {
            ImageExportDialog dialog = ImageExportDialogFactory.getImageExportDialogByExtension(args[1], null);
            // The dialog is application-modal, so this call blocks until it closes, and the
            // settings printed next are the final ones.
            dialog.setVisible(true);
            System.out.println(dialog.getImageExportData().getProperties());
            System.exit(0);
        } else if (args[0].equals("encode")) {
            Dimension size = new Dimension(Integer.parseInt(args[2]), Integer.parseInt(args[3]));
            // The colour is read as unsigned hex so that values with the top bit set still fit an
            // int: ffff0000 gives 0xffff0000, which parseInt would refuse as too large.
            Object image = new CreateImage().callback("createImage",
                    new Object[] {size, Integer.parseUnsignedInt(args[4], 16)});
            ImageEncoder encoder = new Encoder(args[1]);
            encoder.setImage((BufferedImage) image);
            if (args.length > 6) {
                encoder.setMolSource(args[6]);
            }
            Files.write(Paths.get(args[5]), encoder.encode());
        } else if (args[0].equals("recognize")) {
            Path file = Paths.get(args[1]);
            String name = file.getFileName().toString();
            // With a third argument the tool is built for that service URL, with the file name and
            // a content type guessed from its extension (null if the extension is unknown).
            OSRTool tool = args.length > 2
                    ? OSRTools.getOSRTool(args[2], name, URLConnection.guessContentTypeFromName(name))
                    : OSRTools.getOSRTool();
            System.out.println(new String(tool.getStructureRepresentation(Files.readAllBytes(file))));
            // Recognition errors are not thrown; they are only reported here after the call.
            if (tool.getException() != null) {
                System.out.println(tool.getException());
            }
        }
    }

    /**
     * Encodes in the given format. The JPEG, BMP and PPM writers refuse ARGB images, so for them
     * the image is drawn onto an RGB one.
     */
    static class Encoder extends ImageEncoder {

        Encoder(String format) {
            writerFormatStr = format;
        }

        @Override
        protected BufferedImage createImage(BufferedImage image) {
            if (writerFormatStr.equals(PNG_FORMAT_NAME)) {
                return image;
            }
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = rgb.createGraphics();
            // The new RGB image starts black, so pixels are composited over black: an opaque red
            // pixel stays red, and a fully transparent one turns black.
            graphics.drawImage(image, 0, 0, null);
            graphics.dispose();
            return rgb;
        }
    }
}
