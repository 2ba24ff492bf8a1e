/*
 * Hands recognition to the local OSRA helper and reports availability from it. Any IOException is
 * replaced by one carrying a hint text about common causes, with the original as its cause, and an
 * empty array is returned.
 */
package beldetia.marvin.io.image.importer.osrtool;

import beldetia.marvin.io.util.OSRA;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Wrapper for OSRA
 *
 * @see beldetia.marvin.io.util.OSRA
 *
 */
class OSRAWrapper implements OSRTool {
    
    private IOException lastException = null;
    
    @Override
    public boolean isAvailable() {
        return OSRA.isAvailable();
    }
    
    @Override
    public byte[] getStructureRepresentation(byte[] input) {
        // Reset so that a success after an earlier failure leaves getException returning null.
        lastException = null;
        try {
            return OSRA.readSDFFromStream(new ByteArrayInputStream(input));
        } catch (IOException ex) {
            lastException = new IOException("An error occured in the OSRA software\n" + "The problem can be one of the following common problems:\n" + "- OSRA can not open small images, and molecules (less than 6 atoms)\n" + "- OSRA can not open all image file types perfectly, in some cases conversion to png file format helps\n" + "- to open a pdf/ps file Adobe Acrobat Reader/Ghostscript has to be installed\n", ex);
            // An empty array with a null exception can also come from OSRA itself, which returns
            // one without throwing when the tool is unavailable or exits nonzero.
            return new byte[0];
        }
    }
    
    @Override
    public IOException getException() {
        return lastException;
    }
}
