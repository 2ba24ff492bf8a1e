/*
 * Holds image export settings as strings in a Properties table: each getter parses its key with a
 * fallback default, and each typed setter reads the old value, writes the new string and fires a
 * change event through one PropertyChangeSupport, with numeric setters rejecting bad input first.
 * Flags are stored by key presence ("nosource" is inverted for save-source, "headless" is parsed
 * as a boolean). Missing keys get defaults at construction, and adding a listener calls refresh,
 * which re-announces all nine values so the listener starts in step with the table. The bulk and
 * raw property methods write the table directly and fire nothing.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Enumeration;
import java.util.Properties;

public class ImageExportDataObject implements ImageExportData {
    public ImageExportDataObject(Properties properties) {
        // The given table is stored by reference, so the defaults below are written into the
        // caller's Properties and later changes show up in both.
        this.properties = properties;
        initDefaults();
    }

    public ImageExportDataObject() {
        properties = new Properties();
        initDefaults();
    }

    /**
     * Only absent keys are filled, so values already in a passed table win; e.g. a table holding
     * only width=640 ends with width 640, height 1, scale 28.0, bitrate 32 and compression 90.
     * Events fired here reach no one, since no listener can be registered yet.
     */
    private void initDefaults() {
        if (null == properties.getProperty("imageScale"))
            setScale(28.0);
        if (null == properties.getProperty("height"))
            setHeight(1);
        if (null == properties.getProperty("width"))
            setWidth(1);
        if (null == properties.getProperty("bitrate"))
            setBitrate(32);
        if (null == properties.getProperty("compressionLevel"))
            setCompressionLevel(90);
    }

    /**
     * Copies every key of the given table over this one, overwriting duplicates, without
     * validation or change events; listeners see the new values only after refresh.
     */
    public void addProperties(Properties properties) {
        Enumeration enumeration = properties.keys();
        while (enumeration.hasMoreElements()) {
            String key = enumeration.nextElement().toString();
            this.properties.setProperty(key, properties.getProperty(key));
        }
    }

    /**
     * Removing a key makes its getter fall back to the default, e.g. removing "nosource" turns
     * isSaveSource back to true; nothing is fired.
     */
    public void removeProperties(Properties properties) {
        Enumeration enumeration = properties.keys();
        while (enumeration.hasMoreElements()) {
            String key = enumeration.nextElement().toString();
            this.properties.remove(key);
        }
    }

    /**
     * Raw write with no check or event; a non-numeric value under a numeric key makes the matching
     * getter throw NumberFormatException.
     */
    public void setProperty(String key, String val) {
        properties.setProperty(key, val);
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public double getScale() {
        return Double.parseDouble(properties.getProperty("imageScale", "28.0"));
    }

    public void setScale(double scale) {
        if (scale <= 0) {
            throw new IllegalArgumentException("Scale must be positive," + " but this scale is: " + scale);
        } else {
            // The old value is read before the write so the event carries it;
            // PropertyChangeSupport drops an event whose old and new values are equal and
            // non-null, so setting the current value notifies nobody.
            double oldScale = getScale();
            properties.setProperty("imageScale", Double.toString(scale));
            // The event is named "scale" while the stored key is "imageScale"; listeners must
            // match on the event name.
            changeSupport.firePropertyChange("scale", Double.valueOf(oldScale), Double.valueOf(scale));
        }
    }

    public int getHeight() {
        return Integer.parseInt(properties.getProperty("height", "1"));
    }

    public void setHeight(int height) {
        // Zero passes; only negative sizes are rejected.
        if (height < 0) {
            throw new IllegalArgumentException("Height can not be negativ," + " now it is: " + height);
        }
        int oldHeight = getHeight();
        properties.setProperty("height", Integer.toString(height));
        changeSupport.firePropertyChange("height", oldHeight, height);
    }

    public int getWidth() {
        return Integer.parseInt(properties.getProperty("width", "1"));
    }

    public void setWidth(int width) {
        if (width < 0) {
            throw new IllegalArgumentException("Width can not be negativ," + " now it is: " + width);
        }
        int oldWidth = getWidth();
        properties.setProperty("width", Integer.toString(width));
        changeSupport.firePropertyChange("width", oldWidth, width);
    }

    public boolean isSaveSource() {
        // Saving the source is the default: it is off only while a "nosource" key exists, whatever
        // its value.
        return (properties.getProperty("nosource") == null);
    }

    public void setSaveSource(boolean saveSource) {
        boolean oldSaveSource = isSaveSource();
        if (saveSource) {
            properties.remove("nosource");
        } else {
            properties.setProperty("nosource", "true");
        }
        changeSupport.firePropertyChange("saveSource", Boolean.valueOf(oldSaveSource), Boolean.valueOf(saveSource));
    }

    public int getBitrate() {
        return Integer.parseInt(properties.getProperty("bitrate", "32"));
    }

    public void setBitrate(int bitrate) {
        // Only these six depths are accepted; e.g. 16 throws before anything is stored.
        if (bitrate != 1 && bitrate != 2 && bitrate != 4 && bitrate != 8 && bitrate != 24 && bitrate != 32) {
            throw new IllegalArgumentException("The Bitrate must be 1, 2, 4, 8," + " 24 or 32, but i got: " + bitrate);
        }
        int oldBitrate = getBitrate();
        properties.setProperty("bitrate", Integer.toString(bitrate));
        changeSupport.firePropertyChange("bitrate", oldBitrate, bitrate);
    }

    public boolean isTransparent() {
        // Any value under "transbg", even "false", counts as transparent.
        return properties.getProperty("transbg") != null;
    }

    public void setTransparent(boolean transparent) {
        boolean oldTransparent = isTransparent();
        if (transparent) {
            properties.setProperty("transbg", "true");
        } else {
            properties.remove("transbg");
        }
        changeSupport.firePropertyChange("transparent", Boolean.valueOf(oldTransparent), Boolean.valueOf(transparent));
    }

    public boolean isUseCompression() {
        return (properties.getProperty("useCompression", null) != null);
    }

    public void setUseCompression(boolean useCompression) {
        boolean oldUseCompression = isUseCompression();
        if (useCompression) {
            properties.setProperty("useCompression", "true");
        } else {
            properties.remove("useCompression");
        }
        changeSupport.firePropertyChange("useCompression", Boolean.valueOf(oldUseCompression), Boolean.valueOf(useCompression));
    }

    public int getCompressionLevel() {
        return Integer.parseInt(properties.getProperty("compressionLevel", "90"));
    }

    public void setCompressionLevel(int compressionLevel) {
        int oldCompressionLevel = getCompressionLevel();
        // The range is inclusive, so 0 and 100 both pass; the old value is read before the check,
        // but nothing changes on rejection.
        if (compressionLevel >= 0 && compressionLevel <= 100) {
            properties.setProperty("compressionLevel", Integer.toString(compressionLevel));
            changeSupport.firePropertyChange("compressionLevel", oldCompressionLevel, compressionLevel);
        } else {
            throw new IllegalArgumentException("Compression level " + "should be between 0 and 100");
        }
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.common.swing.modules.image.io.export.ImageExportData#refresh()
     */
    public void refresh() {
        // Every event has a null old value, which PropertyChangeSupport never treats as equal, so
        // all nine reach every matching listener even when nothing changed.
        changeSupport.firePropertyChange("scale", null, Double.valueOf(getScale()));
        changeSupport.firePropertyChange("height", null, Integer.valueOf(getHeight()));
        changeSupport.firePropertyChange("width", null, Integer.valueOf(getWidth()));
        changeSupport.firePropertyChange("saveSource", null, Boolean.valueOf(isSaveSource()));
        changeSupport.firePropertyChange("bitrate", null, Integer.valueOf(getBitrate()));
        changeSupport.firePropertyChange("transparent", null, Boolean.valueOf(isTransparent()));
        changeSupport.firePropertyChange("useCompression", null, Boolean.valueOf(isUseCompression()));
        changeSupport.firePropertyChange("compressionLevel", null, Integer.valueOf(getCompressionLevel()));
        changeSupport.firePropertyChange("headless", null, Boolean.valueOf(isHeadless()));
    }

    public boolean isHeadless() {
        // Only the string "true", in any case, reads as headless; an absent key parses from null
        // to false.
        return Boolean.parseBoolean(properties.getProperty("headless", null));
    }

    public void setHeadless(boolean headless) {
        boolean oldHeadless = isHeadless();
        if (headless) {
            properties.setProperty("headless", "true");
        } else {
            properties.remove("headless");
        }
        changeSupport.firePropertyChange("headless", Boolean.valueOf(oldHeadless), Boolean.valueOf(headless));
    }

    public Properties getProperties() {
        // Returns the live table; writes through it bypass validation and events.
        return properties;
    }

    public void setProperties(Properties properties) {
        // Swaps the table without filling defaults or firing events; missing keys then read
        // through the getters' fallbacks.
        this.properties = properties;
    }


    private Properties properties;
    /**
     * Initialized at declaration so it exists before the constructors call initDefaults, whose
     * setters fire through it.
     */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // refresh runs after registration, so all registered listeners, not only this one, get
        // every current value again.
        changeSupport.addPropertyChangeListener(listener);
        refresh();
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        // The full refresh still runs, but this listener receives only events named property.
        changeSupport.addPropertyChangeListener(property, listener);
        refresh();
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(property, listener);
    }
}
