package beldetia.marvin.common.swing.modules.image.io.export;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Applies the changes that are asked for to the image export settings.
 */
public interface ImageExportDataHandler extends PropertyChangeListener {

    ImageExportData getIeData();

    void setIeData(ImageExportData ieData);

    void propertyChange(PropertyChangeEvent evt);
}
