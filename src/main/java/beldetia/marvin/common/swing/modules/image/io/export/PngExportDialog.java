package beldetia.marvin.common.swing.modules.image.io.export;

import java.awt.Window;

/**
 * Made like BmpExportDialog: the same size and save option panels, under its own title.
 */
public class PngExportDialog extends BmpExportDialog {

    private static final long serialVersionUID = 1L;

    public PngExportDialog(Window owner) {
        super(owner);
        setTitle("Export as PNG image");
    }
}
