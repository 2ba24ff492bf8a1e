/*
 * Picks an export dialog by file extension, compared without regard to case, and returns a new
 * instance owned by the given window; bmp and msbmp, jpg and jpeg, svg and svgz, eps and ps, and
 * tiff and tif each share a dialog. A null or unlisted extension throws IllegalArgumentException.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import java.awt.Window;

public class ImageExportDialogFactory {

    public  static  ImageExportDialog getImageExportDialogByExtension(String extension, Window owner){
        // The extension is matched without a leading dot, so ".png" matches nothing and throws.
        if( null == extension )
            throw new IllegalArgumentException("Extension can not be null!");
        else if(extension.toLowerCase().equals("bmp") || extension.toLowerCase().equals("msbmp"))
            return new BmpExportDialog(owner);
        else if(extension.toLowerCase().equals("emf"))
            return new EmfExportDialog(owner);
        else if(extension.toLowerCase().equals("jpg") || extension.toLowerCase().equals("jpeg"))
            return new JpgExportDialog(owner);
        else if(extension.toLowerCase().equals("png"))
            return new PngExportDialog(owner);
        else if(extension.toLowerCase().equals("ppm"))
            return new PpmExportDialog(owner);
        else if(extension.toLowerCase().equals("svg") || extension.toLowerCase().equals("svgz"))
            return new SvgExportDialog(owner);
        else if(extension.equalsIgnoreCase("eps") || extension.equalsIgnoreCase("ps"))
            return new EpsExportDialog(owner);
        else if(extension.equalsIgnoreCase("tiff") || extension.equalsIgnoreCase("tif"))
            return new TiffExportDialog(owner);
        else
            throw new IllegalArgumentException("This ( " + extension + " ) is an unsoported extension!");
    }
}
