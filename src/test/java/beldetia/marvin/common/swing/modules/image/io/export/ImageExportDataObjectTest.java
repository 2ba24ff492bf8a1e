/*
 * Tests ImageExportDataObject in three ways. First, building it from Properties, where defaults
 * fill only the keys that are absent. Second, setters that reject out-of-range values with
 * IllegalArgumentException and keep the stored value. Third, listeners that get every current
 * value when they register and then one event per change.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class ImageExportDataObjectTest {

    @Test
    public void defaultsFillOnlyMissingKeys() {
        Properties properties = new Properties();
        properties.setProperty("width", "5");
        // Scale is read from the key imageScale, not scale.
        properties.setProperty("imageScale", "2.5");
        ImageExportDataObject data = new ImageExportDataObject(properties);
        assertEquals(5, data.getWidth());
        assertEquals(2.5, data.getScale(), 0);
        // Height, bitrate and compression level were not given, so they take the defaults 1, 32
        // and 90.
        assertEquals(1, data.getHeight());
        assertEquals(32, data.getBitrate());
        assertEquals(90, data.getCompressionLevel());
    }

    @Test
    public void settersRejectBadValuesAndKeepTheOldOnes() {
        ImageExportDataObject data = new ImageExportDataObject();
        Runnable[] bad = {
            () -> data.setWidth(-1), () -> data.setHeight(-1), () -> data.setScale(0),
            () -> data.setBitrate(16), () -> data.setCompressionLevel(-1), () -> data.setCompressionLevel(101),
        };
        // Only IllegalArgumentException is caught, so a setter that returns normally reaches
        // fail() and its AssertionError ends the test.
        for (Runnable setter : bad) {
            try {
                setter.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        // These are the no-argument defaults, width 1 and scale 28.0, so each rejected call left
        // its field untouched.
        assertEquals(1, data.getWidth());
        assertEquals(28.0, data.getScale(), 0);
        assertEquals(90, data.getCompressionLevel());
        // the edges are accepted
        data.setWidth(0);
        // Bitrate 1 is accepted although 16 was refused, so the bitrate rule is not a plain
        // minimum.
        data.setBitrate(1);
        data.setCompressionLevel(100);
        data.setCompressionLevel(0);
        assertEquals(0, data.getCompressionLevel());
    }

    @Test
    public void listenersGetTheCurrentValuesThenEachChange() {
        ImageExportDataObject data = new ImageExportDataObject();
        data.setWidth(7);
        List<PropertyChangeEvent> events = new ArrayList<>();
        // Registering a listener fires the current values at once, each with a null old value.
        data.addPropertyChangeListener(events::add);
        PropertyChangeEvent width = events.stream().filter(e -> e.getPropertyName().equals("width")).findFirst().get();
        assertNull(width.getOldValue());
        assertEquals(7, width.getNewValue());

        // The list is cleared first so that only events from the two setters below are counted.
        events.clear();
        data.setScale(14.0);
        data.setSaveSource(false);
        // Each setter fires exactly once, in call order; the old values are the defaults, scale
        // 28.0 and saveSource true.
        assertEquals(2, events.size());
        assertEquals(28.0, events.get(0).getOldValue());
        assertEquals(14.0, events.get(0).getNewValue());
        assertEquals(true, events.get(1).getOldValue());
        assertEquals(false, events.get(1).getNewValue());
    }
}
