/*
 * Keeps export settings consistent when a value changes: as a listener it receives property events
 * and writes the matching updates into its ImageExportData. A change to scale, width or height
 * rescales the other two by the same ratio, and bitrate and transparency are coupled so that
 * transparency needs 32-bit. Each handler acts only when the event's new value differs from what
 * data already holds, so events fired by data's own setters during an update, and refresh events
 * with a null old value, pass without effect.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import java.beans.PropertyChangeEvent;

public class ImageExportDataProportionalHandler implements ImageExportDataHandler {

    public ImageExportDataProportionalHandler(ImageExportData ieData) {
        this.data = ieData;
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.common.swing.modules.image.io.export.ImageExportDataHandler#getIeData()
     */
    public ImageExportData getIeData() {
        return data;
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.common.swing.modules.image.io.export.ImageExportDataHandler#setIeData(beldetia.marvin.common.swing.modules.image.io.export.ImageExportData)
     */
    public void setIeData(ImageExportData ieData) {
        this.data = ieData;
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.common.swing.modules.image.io.export.ImageExportDataHandler#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Dispatch is by event name; "headless" and any other name are ignored.
        if (evt.getPropertyName().equals("scale")) handleScaleChange(evt);
        else if (evt.getPropertyName().equals("height")) handleHeightChange(evt);
        else if (evt.getPropertyName().equals("width")) handleWidthChange(evt);
        else if (evt.getPropertyName().equals("transparent")) handleTransparentChange(evt);
        else if (evt.getPropertyName().equals("bitrate")) handleBitrateChange(evt);
        else if (evt.getPropertyName().equals("saveSource")) handleSaveSourceChange(evt);
        else if (evt.getPropertyName().equals("useCompression")) handleUseCompressionChange(evt);
        else if (evt.getPropertyName().equals("compressionLevel")) handleCompressionLevelChange(evt);
    }

    protected void handleCompressionLevelChange(PropertyChangeEvent evt) {
        int compressionLevel = ((Integer) evt.getNewValue()).intValue();
        if (compressionLevel != data.getCompressionLevel()) {
            data.setCompressionLevel(compressionLevel);
        }
    }

    protected void handleUseCompressionChange(PropertyChangeEvent evt) {
        boolean useCompression = ((Boolean) evt.getNewValue()).booleanValue();
        if (useCompression != data.isUseCompression()) {
            data.setUseCompression(useCompression);
        }
    }

    protected void handleSaveSourceChange(PropertyChangeEvent evt) {
        boolean saveSource = ((Boolean) evt.getNewValue()).booleanValue();
        if (saveSource != data.isSaveSource()) {
            data.setSaveSource(saveSource);
        }
    }

    protected void handleBitrateChange(PropertyChangeEvent evt) {
        int bitrate = ((Integer) evt.getNewValue()).intValue();
        if (bitrate != data.getBitrate()) {
            data.setBitrate(bitrate);
            // Any depth below 32 clears transparency, e.g. choosing 24 turns it off; choosing 32
            // leaves it as it was.
            if (bitrate < 32) {
                data.setTransparent(false);
            }
        }
    }

    protected void handleTransparentChange(PropertyChangeEvent evt) {
        boolean transparent = ((Boolean) evt.getNewValue()).booleanValue();
        if (transparent != data.isTransparent()) {
            data.setTransparent(transparent);
            if (transparent) {
                // Turning transparency on forces 32-bit; turning it off keeps the current depth.
                data.setBitrate(32);
            }
        }
    }

    protected void handleWidthChange(PropertyChangeEvent evt) {
        int width = ((Integer) evt.getNewValue()).intValue();
        if (width != data.getWidth()) {
            // The ratio of new to old width drives all three values: width 100 to 200 gives 2.0,
            // so scale 28.0 becomes 56.0 and height 75 becomes 150.
            double ratio = (double) width / ((Integer) evt.getOldValue()).intValue();
            // The scale is set first: a zero width gives a zero scale, which data rejects before
            // the width or height has changed.
            data.setScale(data.getScale() * ratio);
            data.setWidth(width);
            // Math.round rounds halves up, so height 3 with ratio 1.5 gives 5.
            data.setHeight((int) Math.round(data.getHeight() * ratio));
        }
    }

    protected void handleHeightChange(PropertyChangeEvent evt) {
        int height = ((Integer) evt.getNewValue()).intValue();
        if (height != data.getHeight()) {
            // Mirrors the width case with height as the driver; a zero height is likewise rejected
            // through setScale before anything changes.
            double ratio = (double) height / ((Integer) evt.getOldValue()).intValue();
            data.setScale(data.getScale() * ratio);
            data.setHeight(height);
            data.setWidth((int) Math.round(data.getWidth() * ratio));
        }
    }

    protected void handleScaleChange(PropertyChangeEvent evt) {
        double scale = ((Double) evt.getNewValue()).doubleValue();
        if (Double.compare(scale, data.getScale()) != 0) {
            // Width and height follow the scale ratio: 28.0 to 14.0 gives 0.5, so width 100
            // becomes 50 and height 75 becomes 38 after rounding.
            double ratio = scale / (Double) evt.getOldValue();
            data.setScale(scale);
            data.setWidth((int) Math.round(data.getWidth() * ratio));
            data.setHeight((int) Math.round(data.getHeight() * ratio));
        }
    }

    public void refereshData() {
        // Re-fires every current value through data.refresh, reaching all of data's listeners.
        data.refresh();
    }

    private ImageExportData data;
}
