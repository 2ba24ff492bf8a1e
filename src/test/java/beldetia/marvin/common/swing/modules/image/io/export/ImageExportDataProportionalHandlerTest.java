/*
 * Feeds hand-made PropertyChangeEvents to ImageExportDataProportionalHandler and checks how it
 * rewrites the shared data object. Width, height and scale change together in proportion. A new
 * value that the data already holds does nothing. Bit depth and transparency follow each other.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;

import org.junit.Test;

public class ImageExportDataProportionalHandlerTest {

    private final ImageExportDataObject data = new ImageExportDataObject();
    private final ImageExportDataProportionalHandler handler = new ImageExportDataProportionalHandler(data);

    private void change(String property, Object oldValue, Object newValue) {
        handler.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
    }

    @Test
    public void widthAndScaleChangesResizeInProportion() {
        data.setWidth(200);
        data.setHeight(100);
        // Width 200 to 300 is a factor of 1.5, so height goes from 100 to 150 and scale from 28 to
        // 42.
        change("width", 200, 300);
        assertEquals(300, data.getWidth());
        assertEquals(150, data.getHeight());
        assertEquals(42.0, data.getScale(), 1e-9);

        // Halving the scale from 42 to 21 halves the size, 300 by 150 becoming 150 by 75.
        change("scale", 42.0, 21.0);
        assertEquals(150, data.getWidth());
        assertEquals(75, data.getHeight());

        // Doubling the height from 75 to 150 doubles the width to 300 and the scale back to 42.
        change("height", 75, 150);
        assertEquals(300, data.getWidth());
        assertEquals(42.0, data.getScale(), 1e-9);
    }

    @Test
    public void aValueTheDataHoldsChangesNothing() {
        data.setWidth(200);
        data.setHeight(100);
        // The event's old value is 100, but its new value equals the stored 200, so nothing
        // scales; the handler compares against the data, not against the event's old value.
        change("width", 100, 200);
        assertEquals(100, data.getHeight());
        assertEquals(28.0, data.getScale(), 0);
    }

    @Test
    public void transparencyAndBitDepthFollowEachOther() {
        data.setTransparent(true);
        // Dropping to 24 bits clears transparency, and turning transparency on sets 32 bits.
        change("bitrate", 32, 24);
        assertEquals(24, data.getBitrate());
        assertFalse(data.isTransparent());

        change("transparent", false, true);
        assertTrue(data.isTransparent());
        assertEquals(32, data.getBitrate());
    }
}
