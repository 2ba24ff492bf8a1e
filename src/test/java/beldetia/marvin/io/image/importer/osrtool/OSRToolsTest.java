/*
 * Tests the OSRTools recognizers on a drawn molecule. A web tool talks to an OSRService started on
 * a free loopback port for the whole class. The drawing is a hexagon with an OH bond, encoded as
 * PNG. A result passes when it is an SDF block with six carbon atoms and one oxygen atom. The
 * tests also check how each tool reports bad input: an empty result, a recorded exception, or null
 * when no URL is given.
 */
package beldetia.marvin.io.image.importer.osrtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import osrservice.OSRService;

public class OSRToolsTest {

    /**
     * Bytes that are no image, used to make recognition fail.
     */
    private static final byte[] NO_IMAGE = "no image".getBytes();
    private static HttpServer service;
    private static String url;

    @BeforeClass
    public static void startService() throws IOException {
        // Port 0 lets the system pick a free port, which the URL then reads back.
        service = OSRService.start(0);
        url = "http://127.0.0.1:" + service.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopService() {
        // A delay of 0 stops the server without waiting for open exchanges.
        service.stop(0);
    }

    /** A six-ring with an OH group, drawn as a chemist would. */
    private static byte[] cyclohexanol() throws IOException {
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 300, 300);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(2f));
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int[] xs = new int[6];
        int[] ys = new int[6];
        for (int i = 0; i < 6; i++) {
            // Vertices lie every 60 degrees from 30 degrees, on radius 50 around (130, 150);
            // vertex 5 is at -30 degrees, about (173, 125).
            double angle = Math.PI / 6 + i * Math.PI / 3;
            xs[i] = (int) Math.round(130 + 50 * Math.cos(angle));
            ys[i] = (int) Math.round(150 + 50 * Math.sin(angle));
        }
        g.drawPolygon(xs, ys, 6);
        // The bond runs a further 50 pixels in the same -30 degree direction, ending near (216,
        // 100), where the OH label is drawn.
        int x = (int) Math.round(xs[5] + 50 * Math.cos(-Math.PI / 6));
        int y = (int) Math.round(ys[5] + 50 * Math.sin(-Math.PI / 6));
        g.drawLine(xs[5], ys[5], x, y);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 24));
        g.drawString("OH", x + 2, y + 9);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void assertCyclohexanol(byte[] sdf) {
        String text = new String(sdf);
        // M  END closes a molfile block in SDF output.
        assertTrue(text, text.contains("M  END"));
        // Atom lines hold the symbol padded to three characters, then the mass difference, so
        // these patterns count C and O atoms; the -1 limit keeps a trailing empty piece, so pieces
        // minus one is the count.
        assertEquals(text, 6, text.split(" C   0", -1).length - 1);
        assertEquals(text, 1, text.split(" O   0", -1).length - 1);
    }

    @Test
    public void localOsraRecognizesTheDrawnMolecule() throws IOException {
        OSRTool tool = OSRTools.getOSRTool();
        assertTrue(tool.isAvailable());
        assertCyclohexanol(tool.getStructureRepresentation(cyclohexanol()));
        assertNull(tool.getException());
        // This default tool returns an empty array, not null, for bytes that are not an image.
        assertEquals(0, tool.getStructureRepresentation(NO_IMAGE).length);
    }

    @Test
    public void webServiceRecognizesTheDrawnMolecule() throws IOException {
        OSRTool tool = OSRTools.getOSRTool(url, "ring.png", "image/png");
        assertCyclohexanol(tool.getStructureRepresentation(cyclohexanol()));
        assertNull(tool.getException());
        // The web tool records the failure instead of throwing it.
        tool.getStructureRepresentation(NO_IMAGE);
        assertNotNull(tool.getException());
    }

    @Test
    public void aToolWithoutAUrlIsNotAvailable() {
        // Without a URL the tool is unavailable and returns null for any input.
        OSRTool tool = OSRTools.getOSRTool(null, "ring.png", "image/png");
        assertFalse(tool.isAvailable());
        assertNull(tool.getStructureRepresentation(NO_IMAGE));
    }
}
