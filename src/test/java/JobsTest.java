/*
 * Drives CIEXYZ2 end to end through the Gui helpers. Each test starts the program with start or
 * screen (or, in the last test, as an applet through a stub), works its controls on the event
 * thread, then paints the plot with shot and checks pixels, labels, text areas or fields. Pixel
 * checks go through at, which first moves an xy chromaticity into the current space, so the same
 * xy point can be checked in every space. Presses that open dialogs go through press, which hands
 * each dialog to the given lambda and collects message texts in errors. Gui's closeAll runs after
 * each test, and tests that start a second screen call it themselves first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;

/** One test a job of ../shared/JOBS.md, started through main or init. */
public class JobsTest extends Gui {

    /**
     * Uses loose thresholds rather than one exact colour: red above 200, green and blue below 100.
     * The tests apply it at the sRGB red primary (0.64, 0.33).
     */
    static boolean red(Color c) { return c.getRed() > 200 && c.getGreen() < 100 && c.getBlue() < 100; }

    /** Cells 1..n of row i of a table. */
    static String row(JLabel[][] lab, int i, int n) {
        // Joins the cell texts with no separator, so an expected string such as "0.4124 0.3576
        // 0.1805" depends on each label carrying its own spacing; trim removes only the outer
        // spaces.
        String s = "";
        for (int j = 1; j <= n; j++) s += lab[i][j].getText();
        return s.trim();
    }

    /**
     * Adds cells 1 to 3 of row i; a cell that does not parse as a number throws
     * NumberFormatException and fails the test.
     */
    static double sum(JLabel[][] lab, int i) {
        double s = 0;
        for (int j = 1; j < 4; j++) s += Double.parseDouble(lab[i][j].getText());
        return s;
    }

    /** Pixels of colour col in the plot's lower left, where the zoom box never is. */
    static int count(CIEXYZ2 c, BufferedImage img, Color col) {
        // Counts exact RGB matches only. For a plot 700 pixels wide and 400 high between the
        // margins, this scans x0 to x0+420 and the 200 rows above y0.
        int n = 0;
        for (int x = c.x0; x < c.x0 + (c.w1 - 2 * c.dx) * 6 / 10; x++)
            for (int y = c.y0 - (c.h1 - 2 * c.dy) * 5 / 10; y < c.y0; y++) if (img.getRGB(x, y) == col.getRGB()) n++;
        return n;
    }

    /**
     * The frame for param0 4 is 700x450. With param1 5 the title names the xy diagram, the first
     * space button is green and the third is labelled u'v', so the test expects an unknown space
     * to act as space 0.
     */
    @Test public void programTitleNamesTheScreenOrSpace() {
        JFrame f = start("4");
        assertEquals("CIEXYZ2: (XYZ)-(RGB)変換行列の計算 [Ver 1.7]", f.getTitle());
        assertEquals(new Dimension(700, 450), f.getSize());
        // Needed before the next start, because start returns the first showing frame it finds and
        // that would otherwise be the old one.
        closeAll();
        assertEquals("CIEXYZ2: UCS(u'v')色度図を描く [Ver 1.7]", start("0", "2").getTitle());
        closeAll();
        f = start("0", "5");
        assertEquals("CIEXYZ2: xy色度図を描く [Ver 1.7]", f.getTitle());
        assertEquals(Color.GREEN, app(f).btnC[0].getBackground());
        assertEquals("u'v' 色度図", app(f).btnC[2].getText());
    }

    @Test public void diagramIsFilledWithColourInEachSpace() {
        for (int s = 0; s < 4; s++) {
            CIEXYZ2 c = screen("0", "" + s);
            BufferedImage img = shot(c);
            // nx is the divisor px uses on each axis: 7 in spaces 1 and 2, 10 in spaces 0 and 3.
            assertEquals(s == 1 || s == 2 ? 7 : 10, c.nx);
            assertTrue("space " + s, white(at(img, c, 0.3127, 0.329)));
            assertTrue("space " + s, red(at(img, c, 0.64, 0.33)));
            closeAll();
        }
    }

    /**
     * Works down from the last button to the first, so each click moves away from the space shown
     * before it.
     */
    @Test public void buttonsSwitchTheSpace() {
        CIEXYZ2 c = screen("2");
        for (int i = 3; i >= 0; i--) {
            final int b = i;
            edt(() -> c.btnC[b].doClick());
            BufferedImage img = shot(c);
            assertEquals(i, c.param1b);
            for (int j = 0; j < 4; j++) assertEquals(j == i, Color.GREEN.equals(c.btnC[j].getBackground()));
            assertTrue("space " + i, red(at(img, c, 0.64, 0.33)));
        }
    }

    @Test public void blackbodyBoxShowsLocusAndIlluminants() {
        CIEXYZ2 c = screen("2");
        double[] t = c.tuv[10]; // 2500 K
        // Takes (u, v) from columns 1 and 2 of the locus row and turns it back into xy with x =
        // 3u/s and y = 2v/s, where s = 2u - 8v + 4.
        double s = 2 * t[1] - 8 * t[2] + 4;
        BufferedImage img = shot(c);
        // (0.4476, 0.4074) is illuminant A. It is drawn red, and the 2500 K locus point is drawn
        // gray. Both marks go away when chk_ct is clicked.
        assertEquals(Color.RED, at(img, c, 0.4476, 0.4074));
        assertEquals(Color.GRAY, at(img, c, 3 * t[1] / s, 2 * t[2] / s));
        edt(() -> c.chk_ct.doClick());
        img = shot(c);
        assertNotEquals(Color.RED, at(img, c, 0.4476, 0.4074));
        assertNotEquals(Color.GRAY, at(img, c, 3 * t[1] / s, 2 * t[2] / s));
    }

    @Test public void cursorReadoutGivesTheColourUnderIt() {
        CIEXYZ2 c = screen("5");
        // Paints once before px turns chromaticities into pixels, and again after each move before
        // reading R, G and B.
        shot(c);
        int[] p = px(c, 0.3127, 0.329);
        mouse(c, MouseEvent.MOUSE_MOVED, 0, p[0], p[1]);
        shot(c);
        assertTrue(c.R > .95 && c.G > .95 && c.B > .95);
        p = px(c, 0.64, 0.33);
        mouse(c, MouseEvent.MOUSE_MOVED, 0, p[0], p[1]);
        shot(c);
        assertTrue(c.R > .95 && c.G < .1 && c.B < .1);
    }

    @Test public void triangleShowsTheModelOfTheLastCalculation() {
        CIEXYZ2 c = screen("4");
        // Blue at the sRGB green primary (0.30, 0.60) comes from the triangle of the default
        // calculation.
        assertEquals(Color.BLUE, at(shot(c), c, 0.30, 0.60));
        edt(() -> c.chk_tr.doClick());
        assertNotEquals(Color.BLUE, at(shot(c), c, 0.30, 0.60));
        edt(() -> { c.chk_tr.doClick(); c.cbN.setSelectedIndex(3); c.btnN.doClick(); }); // CIE_RGB/ E
        // After the CIE_RGB/E preset is calculated, the blue mark moves to that model's green
        // primary.
        assertEquals(Color.BLUE, at(shot(c), c, 0.2738, 0.7174));
    }

    @Test public void luminanceStepsByFiveWithinZeroToHundred() {
        CIEXYZ2 c = screen("6");
        shot(c);
        // Presses at the top right of the plot, 5 pixels in from the right edge and 2 down from
        // the top.
        int x = c.w1 - 5, y = 2;
        for (int i = 0; i < 4; i++) mouse(c, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, x, y);
        // Four left presses from the start give 80, which means 100 - 4 * 5.
        assertEquals(80, c.yVal);
        // At 80 percent luminance the D65 white paints with red 0.8 * 255 = 204, within 4.
        assertEquals(204, at(shot(c), c, 0.3127, 0.329).getRed(), 4);
        mouse(c, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, x, y);
        assertEquals(85, c.yVal);
        edt(() -> c.p1.dispatchEvent(new MouseWheelEvent(c.p1, MouseEvent.MOUSE_WHEEL, 0, 0, x, y, 0,
            false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 5)));
        // The wheel event (amount 3, rotation 5) raises 85 to 100, the top of the range.
        assertEquals(100, c.yVal);
        // Twenty presses would take 100 to 0. The 21st shows that the value stays at 0.
        for (int i = 0; i < 21; i++) mouse(c, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, x, y);
        assertEquals(0, c.yVal);
    }

    /**
     * At (0.15, 0.22) the safety screen (param0 1) paints white and the plain diagram (param0 0)
     * does not.
     */
    @Test public void safetyScreenOutlinesRegions() {
        CIEXYZ2 c = screen("1");
        assertTrue(white(at(shot(c), c, 0.15, 0.22)));
        closeAll();
        c = screen("0");
        assertFalse(white(at(shot(c), c, 0.15, 0.22)));
    }

    @Test public void gamutComparisonDrawsEachSet() {
        CIEXYZ2 c = screen("3");
        BufferedImage img = shot(c);
        // The test expects a different colour at each of these chromaticities, among them the CIE
        // RGB red primary (0.735, 0.265) and the sRGB green primary.
        assertEquals(Color.RED, at(img, c, 0.735, 0.265));
        assertEquals(Color.BLUE, at(img, c, 0.30, 0.60));
        assertEquals(Color.ORANGE, at(img, c, 0.15, 0.06));
        assertEquals(Color.BLACK, at(img, c, 0.14, 0.08));
        closeAll();
        // Starts in space 1, then the first button returns it to xy before the colours are
        // checked.
        CIEXYZ2 b = screen("3", "1");
        edt(() -> b.btnC[0].doClick());
        img = shot(b);
        assertEquals(Color.ORANGE, at(img, b, 0.44, 0.54));
        assertEquals(Color.BLUE, at(img, b, 0.12, 0.40));
        assertEquals(Color.BLACK, at(img, b, 0.64, 0.33));
    }

    @Test public void matricesFromPresetsAndErrors() {
        CIEXYZ2 c = screen("4");
        press(() -> c.btnN.doClick(), null);
        // The default preset gives the sRGB/D65 XYZ-from-RGB matrix; labE2 holds its inverse.
        assertEquals("0.4124 0.3576 0.1805", row(c.labE1, 0, 3));
        assertEquals("0.2126 0.7152 0.0722", row(c.labE1, 1, 3));
        assertEquals("0.0193 0.1192 0.9505", row(c.labE1, 2, 3));
        assertEquals("3.2410 -1.5374 -0.4986", row(c.labE2, 0, 3));
        edt(() -> c.cbN.setSelectedIndex(1)); // sRGB/ C: the sRGB primaries with white C
        press(() -> c.btnN.doClick(), null);
        assertEquals("0.4337 0.3485 0.1985", row(c.labE1, 0, 3));
        assertEquals("0.2236 0.6970 0.0794", row(c.labE1, 1, 3));
        edt(() -> c.cbN.setSelectedIndex(5)); // NTSC_RGB/ C: R=G=B=1 gives the white
        assertEquals("0.67", c.tfN[0][0].getText());
        press(() -> c.btnN.doClick(), null);
        // With R = G = B = 1 the row sums give the white of C scaled to Y = 1: row 0 sums to x/y =
        // 0.31/0.316, and row 1 sums to 1.
        assertEquals(0.31 / 0.316, sum(c.labE1, 0), 3e-4);
        assertEquals(1, sum(c.labE1, 1), 3e-4);
        String ntsc = row(c.labE1, 0, 3);
        edt(() -> c.tfN[0][0].setText("abc"));
        press(() -> c.btnN.doClick(), null);
        // Non-numeric input brings up one message that names the primary and echoes the text, and
        // the previous matrix stays.
        assertEquals(Arrays.asList("Red:　abc"), errors);
        assertEquals(ntsc, row(c.labE1, 0, 3));
        // Red is put back to a valid value so that only the green error, y = 0, is reported.
        edt(() -> { c.tfN[0][0].setText("0.64"); c.tfN[1][1].setText("0"); });
        press(() -> c.btnN.doClick(), null);
        assertEquals(Arrays.asList("Green:　x or y or z=1-x-y"), errors);
        assertEquals(ntsc, row(c.labE1, 0, 3));
    }

    @Test public void areasByRgbSector() {
        JFrame f = start("7");
        assertEquals(new Dimension(700, 450), f.getSize());
        CIEXYZ2 c = app(f);
        shot(c);
        // Row 1 holds the area of each RGB sector with the total in column 4, and row 2 holds each
        // as a percentage. The areas 0.105 + 0.159 + 0.071 sum to 0.335 but show 0.334 because of
        // rounding.
        assertEquals("0.105 0.159 0.071 0.334", row(c.labE1, 1, 4));
        assertEquals("31.3% 47.6% 21.1% 100.0%", row(c.labE1, 2, 4));
        assertEquals("0.057 0.027 0.027 0.112", row(c.labE2, 1, 4));
        assertEquals("51.2% 24.5% 24.2% 100.0%", row(c.labE2, 2, 4));
        edt(() -> c.btnC[1].doClick());
        shot(c);
        // labE2 follows the current space: it changes in space 1 and its values come back in space
        // 0.
        assertNotEquals("0.057 0.027 0.027 0.112", row(c.labE2, 1, 4));
        edt(() -> c.btnC[0].doClick());
        shot(c);
        assertEquals("0.057 0.027 0.027 0.112", row(c.labE2, 1, 4));
    }

    @Test public void ellipseTableFollowsMagnificationAndSpace() {
        CIEXYZ2 c = screen("11");
        shot(c);
        String[] rows = c.ta2.getText().split("\n");
        assertEquals("  1 0.160 0.057 0.00595 0.00245  62.5  4.580E-5  0.013 ", rows[0]);
        assertEquals(26, rows.length);
        edt(() -> c.cb0.setSelectedIndex(1));
        shot(c);
        // With index 1 both axis columns are a seventh of their default values: 0.00595/7 =
        // 0.00085 and 0.00245/7 = 0.00035.
        assertTrue(c.ta2.getText().startsWith("  1 0.160 0.057 0.00085 0.00035  62.5"));
        edt(() -> { c.cb0.setSelectedIndex(7); c.btnC[1].doClick(); });
        shot(c);
        assertTrue(c.ta2.getText().startsWith("  1 0.190 0.102"));
        edt(() -> c.cb0.setSelectedIndex(0));
        shot(c);
        // Index 0 leaves the table empty.
        assertEquals("", c.ta2.getText());
    }

    @Test public void leftClickZoomsTheNearestEllipse() {
        CIEXYZ2 c = screen("10");
        shot(c);
        // While chk0 is off, a left click selects nothing and flagE stays 0.
        click(c, MouseEvent.BUTTON1, 0.302, 0.165);
        assertEquals(0, c.flagE);
        edt(() -> c.chk0.doClick());
        click(c, MouseEvent.BUTTON1, 0.302, 0.165);
        BufferedImage img = shot(c);
        // flagE is 100 plus the zero-based index of the ellipse, so 123 means ellipse 24.
        assertEquals(100 + 23, c.flagE);
        // (bx, by) is the middle of the zoom box in the top right of the plot, which must not be
        // blank once a zoom is shown.
        int bx = (c.x0 + (c.w1 - 2 * c.dx) * 6 / 10 + c.w1 - c.dx) / 2;
        int by = (c.dy + c.dy + (c.h1 - 2 * c.dy) * 4 / 10) / 2;
        assertFalse(white(new Color(img.getRGB(bx, by))));
    }

    @Test public void rightClickInterpolatesAndMenuSetsGrid() {
        CIEXYZ2 c = screen("12");
        shot(c);
        edt(() -> c.chk0.doClick());
        click(c, MouseEvent.BUTTON3, 0.279, 0.165);
        assertEquals(1, c.mInt);
        // The first three entries are 1-based ellipse numbers: ellipses 23, 2 and 24 enclose the
        // click.
        assertArrayEquals(new int[] {23, 2, 24, 0}, c.eijk[c.mijk]);
        assertEquals(0.01904, c.ellC[2], 5e-5);
        assertEquals(0.00410, c.ellC[3], 5e-5);
        assertEquals(58.0, c.ellC[4], 0.05);
        // The gray pixels are counted in the lower left before the grid is turned on; the 0.1 grid
        // must add more than 200.
        int gray = count(c, shot(c), Color.GRAY);
        press(() -> c.btnM.doClick(), d -> {
            CIEXYZ2.MyDialogE e = (CIEXYZ2.MyDialogE) d;
            e.chkGrd.setSelected(true); e.tfGrd.setText("0.1"); e.btnE.doClick();
        });
        assertEquals(1, c.mGrd);
        assertEquals(0.1, c.delta, 0);
        assertTrue(count(c, shot(c), Color.GRAY) > gray + 200);
    }

    @Test public void rightClickOutsideTriangulationExtrapolates() {
        CIEXYZ2 c = screen("13");
        shot(c);
        edt(() -> c.chk0.doClick());
        click(c, MouseEvent.BUTTON3, 0.096, 0.641);
        // mInt 2 means the values were extrapolated from triangle 4-5-6, and the centre stays near
        // the click.
        assertEquals(2, c.mInt);
        assertArrayEquals(new int[] {4, 5, 6, 1}, c.eijk[c.mijk]);
        assertEquals(0.096, c.ellC[0], 0.002);
        assertEquals(0.641, c.ellC[1], 0.002);
        press(() -> c.btnM.doClick(), d -> {
            CIEXYZ2.MyDialogE e = (CIEXYZ2.MyDialogE) d;
            e.chkExt.setSelected(false); e.btnE.doClick();
        });
        // With extrapolation turned off in the menu, the same click finds no triangle.
        click(c, MouseEvent.BUTTON3, 0.096, 0.641);
        assertEquals(-1, c.mijk);
    }

    @Test public void customDiagramKeepsItsCoefficientsUntilASetIsAccepted() {
        CIEXYZ2 c = screen("14");
        edt(() -> c.cb0.setSelectedIndex(0)); // no ellipses over the colours
        press(() -> c.btnC[3].doClick(), d -> {
            CIEXYZ2.MyDialogC m = (CIEXYZ2.MyDialogC) d;
            // A constant of -3 in the denominator fails the check named in the message. The
            // coefficients stay the starting set, which is the 1960 uv transform u =
            // 4x/(-2x+12y+3), v = 6y/(same).
            m.tf[8].setText("-3"); m.btnE.doClick();
        });
        assertEquals(Arrays.asList("c1x + c2y + c3 <= 0"), errors);
        assertArrayEquals(new double[] {4, 0, 0, 0, 6, 0, -2, 12, 3}, c.abc0, 0);
        BufferedImage img = shot(c);
        assertTrue(white(at(img, c, 0.3127, 0.329)));
        assertTrue(red(at(img, c, 0.64, 0.33)));
        double[] inv = new double[9];
        press(() -> c.btnC[3].doClick(), d -> {
            CIEXYZ2.MyDialogC m = (CIEXYZ2.MyDialogC) d;
            m.cbc.setSelectedIndex(2);
            for (int i = 0; i < 9; i++) inv[i] = Double.parseDouble(m.labi[i].getText());
            m.btnE.doClick();
        });
        // Choosing set 2 loads u'v'. Its inverse is x = 27u/(18u-48v+36), y = 12v/(same), and that
        // inverse is copied into iabc0 only when the dialog is accepted.
        double[] uvp = {27, 0, 0, 0, 12, 0, 18, -48, 36};
        assertArrayEquals(uvp, inv, 0);
        assertArrayEquals(uvp, c.iabc0, 0);
        double[] uv = c.xy2uv(0.3127, 0.329);
        // D65 maps to the u'v' values (0.1978, 0.4683), which shows the accepted set is in use.
        assertEquals(0.1978, uv[0], 1e-4);
        assertEquals(0.4683, uv[1], 1e-4);
        img = shot(c);
        assertTrue(white(at(img, c, 0.3127, 0.329)));
        assertTrue(red(at(img, c, 0.64, 0.33)));
    }

    static CIEXYZ2 applet(String param0, String param1) {
        // A one-element array carries the applet out of the event-thread lambda.
        CIEXYZ2[] a = new CIEXYZ2[1];
        edt(() -> {
            CIEXYZ2.appletMode = 1;
            a[0] = new CIEXYZ2();
            a[0].setStub(new AppletStub() {
                // Answers param0 for "param0" and param1 for every other name.
                public String getParameter(String name) { return name.equals("param0") ? param0 : param1; }
                public boolean isActive() { return true; }
                public URL getDocumentBase() { return null; }
                public URL getCodeBase() { return null; }
                public AppletContext getAppletContext() { return null; }
                public void appletResize(int width, int height) {}
            });
            JFrame f = new JFrame();
            f.getContentPane().add(a[0]);
            f.setSize(780, 500);
            // Runs init and then start before the frame is shown, in the same order as AppletPage.
            a[0].init();
            a[0].start();
            f.setVisible(true);
        });
        return a[0];
    }

    @Test public void appletTakesItsParametersFromThePage() {
        CIEXYZ2 c = applet("12", "0");
        shot(c);
        assertEquals(Color.GREEN, c.btnC[0].getBackground());
        assertTrue(c.ta2.getText().startsWith("  1 0.160 0.057 0.00595"));
        closeAll();
        c = applet("1", "-1");
        // param1 -1 leaves the space buttons unset, yet the safety screen still paints its white
        // region.
        assertNull(c.btnC[0]);
        assertTrue(white(at(shot(c), c, 0.15, 0.22)));
    }
}
