/*
 * Declares the image export settings as getter and setter pairs for scale, width and height, bit
 * depth, transparency, whether the source is saved, and whether compression is used and at what
 * level.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

/**
 * The image export settings.
 */
public interface ImageExportData {

    double getScale();

    void setScale(double scale);

    int getHeight();

    void setHeight(int height);

    int getWidth();

    void setWidth(int width);

    boolean isSaveSource();

    void setSaveSource(boolean saveSource);

    int getBitrate();

    void setBitrate(int bitrate);

    boolean isTransparent();

    void setTransparent(boolean transparent);

    boolean isUseCompression();

    void setUseCompression(boolean useCompression);

    int getCompressionLevel();

    void setCompressionLevel(int compressionLevel);

    /**
     * Sends every current value to the listeners.
     */
    void refresh();
}
