/*
 * Checks that ImageExportDialogFactory maps each listed extension and alias, in the letter cases
 * shown, to its dialog class, title and modality. It also checks that null and unsupported
 * extensions throw IllegalArgumentException, and that a dialog's fields and its settings object
 * stay in step through the proportional handler. Components are found by the names the dialog sets
 * on them.
 */
package beldetia.marvin.common.swing.modules.image.io.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JSpinner;

import org.junit.Test;

public class ImageExportDialogTest {

    @Test
    public void everyExtensionAndAliasGivesItsModalDialog() {
        // Each row gives an extension, the dialog class expected and the name in the title;
        // aliases share a class, such as MSBMP for BMP, SVGZ for SVG and Ps for EPS.
        Object[][] cases = {
            {"bmp", BmpExportDialog.class, "BMP"}, {"MSBMP", BmpExportDialog.class, "BMP"},
            {"Emf", EmfExportDialog.class, "EMF"}, {"jpg", JpgExportDialog.class, "JPEG"},
            {"JPEG", JpgExportDialog.class, "JPEG"}, {"PNG", PngExportDialog.class, "PNG"},
            {"ppm", PpmExportDialog.class, "PPM"}, {"svg", SvgExportDialog.class, "SVG"},
            {"SVGZ", SvgExportDialog.class, "SVG"}, {"eps", EpsExportDialog.class, "EPS"},
            {"Ps", EpsExportDialog.class, "EPS"}, {"tif", TiffExportDialog.class, "TIFF"},
            {"TIFF", TiffExportDialog.class, "TIFF"},
        };
        for (Object[] c : cases) {
            // A null owner is accepted, but building a JDialog throws HeadlessException without a
            // display.
            ImageExportDialog dialog = ImageExportDialogFactory.getImageExportDialogByExtension((String) c[0], null);
            assertSame((String) c[0], c[1], dialog.getClass());
            assertEquals("Export as " + c[2] + " image", dialog.getTitle());
            assertTrue(dialog.isModal());
            dialog.dispose();
        }
    }

    @Test
    public void nullAndUnknownExtensionsAreRejected() {
        // A leading dot fails too, so callers must pass the bare extension.
        for (String extension : new String[] {null, "gif", ".png"}) {
            try {
                ImageExportDialogFactory.getImageExportDialogByExtension(extension, null);
                fail(extension);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void widthFieldResizesInProportionAndSaveSourceBoxTogglesNosource() {
        ImageExportDialog dialog = new PngExportDialog(null);
        ImageExportDataObject data = dialog.getImageExportData();
        // The data changes after the dialog is built, yet the width spinner shows 200, because the
        // spinners listen to the data.
        data.setWidth(200);
        data.setHeight(100);
        JSpinner width = (JSpinner) find(dialog, "width");
        assertEquals(200, width.getValue());

        // This fires the spinner's change listener, which passes stored 200 and new 300 to the
        // handler; the data's events then push height 150 and scale 42 back into the other
        // spinners.
        width.setValue(300);
        assertEquals(150, data.getHeight());
        assertEquals(42.0, data.getScale(), 1e-9);
        assertEquals(150, ((JSpinner) find(dialog, "height")).getValue());
        assertEquals(42.0, ((JSpinner) find(dialog, "scale")).getValue());

        JCheckBox saveSource = (JCheckBox) find(dialog, "saveSource");
        // The box starts selected because source saving defaults to true.
        assertTrue(saveSource.isSelected());
        // doClick fires the action listener as a real click would. Unticking sets the properties
        // key nosource to true, and ticking again removes that key.
        saveSource.doClick();
        assertEquals("true", data.getProperties().getProperty("nosource"));
        saveSource.doClick();
        assertNull(data.getProperties().getProperty("nosource"));
        dialog.dispose();
    }

    /**
     * Searches nested containers depth-first by component name and returns the first match, or
     * null if there is none.
     */
    private static Component find(Container container, String name) {
        for (Component component : container.getComponents()) {
            if (name.equals(component.getName())) {
                return component;
            }
            if (component instanceof Container) {
                Component found = find((Container) component, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
