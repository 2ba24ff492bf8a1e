package beldetia.marvin.io.image.importer.osrtool;

import java.io.IOException;

/**
 * A structure recognition algorithm that turns an image into a structure representation.
 */
public interface OSRTool {

    boolean isAvailable();

    /**
     * Returns the structure that is recognized in the image bytes.
     */
    byte[] getStructureRepresentation(byte[] input);

    /**
     * Returns the error of the latest recognition, or null.
     */
    IOException getException();
}
