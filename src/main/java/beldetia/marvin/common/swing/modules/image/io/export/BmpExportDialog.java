/*
 * Builds the BMP export dialog by stacking the inherited size panel (120px row) over the
 * save-option panel (40px row) in one 350px form column, then calls the inherited positionDialog
 * once both are added.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

public class BmpExportDialog extends ImageExportDialog {

    private static final long serialVersionUID = 1340029992429445370L;

    public BmpExportDialog(Window owner) {
        super(owner);
        setTitle("Export as BMP image");
        setLayout(new FormLayout("350px", "120px, 40px"));
        CellConstraints cc = new CellConstraints(1, 2);
        add(createSizePanel(), cc.xy(1, 1));
        add(createSaveOptionPanel(), cc.xy(1, 2));
        positionDialog();
    }
}
