/*
 * Tests CIEXYZ2's calculations without a frame: the forward and inverse space transforms, the
 * matrices from calcM, and the triangle search of calcEll_int. The space is chosen through the
 * static param1, which every instance shares, so the @After method sets it back to 0 and later
 * tests start in xy.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on: space transforms, matrices, triangle search. */
public class RulesTest {

    @After public void xy() { CIEXYZ2.param1 = 0; }

    @Test public void spacesRoundTripAndMatchTheirFormulas() {
        CIEXYZ2 c = new CIEXYZ2();
        double[][] pts = {{0.3127, 0.329}, {0.64, 0.33}, {0.15, 0.06}, {0.0817, 0.5384}};
        // Every space must return each test point to its xy within 1e-4.
        for (int s = 0; s <= 4; s++) { // 4: the custom diagram with its starting coefficients
            CIEXYZ2.param1 = s;
            for (double[] p : pts) assertArrayEquals("space " + s, p, c.uv2xy(c.xy2uv(p[0], p[1])[0], c.xy2uv(p[0], p[1])[1]), 1e-4);
        }
        // Row 3 is null because space 3 is not checked here. Spaces 1 and 4 give the 1960 uv of
        // D65, and space 2 gives u'v'.
        double[][] d65 = {{0.3127, 0.329}, {0.1978, 0.3122}, {0.1978, 0.4683}, null, {0.1978, 0.3122}};
        for (int s : new int[] {0, 1, 2, 4}) {
            CIEXYZ2.param1 = s;
            assertArrayEquals("space " + s, d65[s], c.xy2uv(0.3127, 0.329), 1e-4);
        }
    }

    @Test public void matricesInvertAndReproduceTheWhite() {
        CIEXYZ2.appletMode = 0; CIEXYZ2.param0 = 4; CIEXYZ2.param1 = 0;
        CIEXYZ2 c = new CIEXYZ2("Win");
        for (int p = 0; p < 6; p++) {
            c.cbN.setSelectedIndex(p);
            c.calcM();
            for (int i = 0; i < 3; i++) {
                double w = 0;
                for (int j = 0; j < 3; j++) {
                    double e = 0;
                    // mat1 times mat2 must give the identity, so mat2 is the inverse of mat1.
                    for (int k = 0; k < 3; k++) e += c.mat1[i][k] * c.mat2[k][j];
                    assertEquals("preset " + p, i == j ? 1 : 0, e, 1e-9);
                    w += c.mat1[i][j];
                }
                // Row i of mat1 sums to the white's i component divided by its Y, so row 1 always
                // sums to 1.
                assertEquals("preset " + p, c.xy[i][3] / c.xy[1][3], w, 1e-9);
            }
        }
    }

    /** Sets the plot to 1000 pixels a unit and runs calcEll_int at (u, v) of the current space. */
    static void interpolate(CIEXYZ2 c, double u, double v) {
        // These margins give w1 - x0 - dx = y0 - dy = 1000 pixels. For example, u = 0.3 with nx 10
        // puts Ex at 5 + 300 = 305.
        c.w1 = c.h1 = 1010; c.dx = c.dy = c.x0 = 5; c.y0 = 1005;
        c.nx = c.ny = CIEXYZ2.param1 == 1 || CIEXYZ2.param1 == 2 ? 7 : 10;
        c.Ex = c.x0 + (int) Math.round(1000 * u * 10 / c.nx);
        c.Ey = c.y0 - (int) Math.round(1000 * v * 10 / c.ny);
        c.calcEll_int(0);
    }

    @Test public void triangleSearchFindsEachTriangleInEachSpace() {
        CIEXYZ2 c = new CIEXYZ2();
        for (int s = 0; s < 4; s++) {
            CIEXYZ2.param1 = s;
            for (int i = 0; i < c.nijk; i++) {
                double x = 0, y = 0;
                for (int j = 0; j < 3; j++) {
                    // Uses the centroid of the triangle's three ellipse centres; eijk holds
                    // 1-based numbers, hence the -1.
                    x += c.ell[c.eijk[i][j] - 1][0] / 3; y += c.ell[c.eijk[i][j] - 1][1] / 3;
                }
                double[] uv = c.xy2uv(x, y);
                interpolate(c, uv[0], uv[1]);
                assertEquals("space " + s, i, c.mijk);
            }
        }
        CIEXYZ2.param1 = 0;
        interpolate(c, 0.300, 0.163); // the centre of ellipse 24 takes its values
        assertArrayEquals(c.ell[23], c.ellC, 1e-9);
        interpolate(c, 0.096, 0.641); // outside the triangulation
        assertEquals(-1, c.mijk);
        c.mExt = 1; // extrapolated only where the locus was painted
        interpolate(c, 0.096, 0.641);
        assertEquals(-1, c.mijk);
        // Once cell [9][64] of ellI is marked, the same point is extrapolated from triangle 0.
        c.ellI[9][64] = 1;
        interpolate(c, 0.096, 0.641);
        assertEquals(2, c.mInt);
        assertEquals(0, c.mijk);
    }
}
