import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;

/** Starts CIEXYZ2 the way main does and reads back what it shows. */
public abstract class Gui {
    /** The error texts that the last press answered. */
    List<String> errors = new ArrayList<>();

    static void edt(Runnable r) {
        // invokeAndWait throws an Error when called on the event thread itself, so edt must be
        // called only from the test thread. Any exception from r comes back as an unchecked one
        // and fails the test.
        try { SwingUtilities.invokeAndWait(r); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @After public void closeAll() {
        // Every window is disposed after each test, so the next start() finds only its own frame
        // showing.
        edt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    /** Runs main with these arguments and returns the frame it shows. */
    static JFrame start(String... arg) {
        // Statics outlive a test and closeAll does not reset them. Each test would otherwise
        // inherit the previous space and screen.
        CIEXYZ2.param0 = 0; CIEXYZ2.param1 = 0; // as in a new JVM
        edt(() -> CIEXYZ2.main(arg));
        // Frame.getFrames still lists disposed frames. Only a showing one can be the new frame,
        // and this relies on earlier ones having been disposed.
        for (Frame f : Frame.getFrames()) if (f.isShowing()) return (JFrame) f;
        throw new AssertionError("no frame");
    }

    /**
     * The applet must be the first component of the content pane.
     */
    static CIEXYZ2 app(JFrame f) { return (CIEXYZ2) f.getContentPane().getComponent(0); }

    static CIEXYZ2 screen(String... arg) { return app(start(arg)); }

    /** Paints the plot panel as the screen would, overlays included. */
    static BufferedImage shot(CIEXYZ2 c) {
        // Uses the panel's current size. Before layout the width is 0, and BufferedImage then
        // throws IllegalArgumentException.
        BufferedImage img = new BufferedImage(c.p1.getWidth(), c.p1.getHeight(), BufferedImage.TYPE_INT_RGB);
        edt(() -> { Graphics g = img.getGraphics(); c.p1.paint(g); g.dispose(); });
        return img;
    }

    /** Plot pixel of a point in the current space, as paint1 places it. */
    static int[] px(CIEXYZ2 c, double u, double v) {
        // The axis spans w1 - x0 - dx pixels for nx/10 units, and y grows upward from y0. With w1
        // = 1010, x0 = dx = 5 and nx = 10, u = 0.3127 gives 5 + (int) 312.7 = 317.
        return new int[] {c.x0 + (int) ((c.w1 - c.x0 - c.dx) * u * 10. / c.nx),
            c.y0 - (int) ((c.y0 - c.dy) * v * 10. / c.ny)};
    }

    /** Colour painted at the xy chromaticity (x, y), moved into the current space. */
    static Color at(BufferedImage img, CIEXYZ2 c, double x, double y) {
        double[] uv = c.xy2uv(x, y);
        int[] p = px(c, uv[0], uv[1]);
        return new Color(img.getRGB(p[0], p[1]));
    }

    /**
     * The 220 threshold also accepts near-white shading.
     */
    static boolean white(Color c) { return c.getRed() > 220 && c.getGreen() > 220 && c.getBlue() > 220; }

    static void mouse(CIEXYZ2 c, int id, int button, int x, int y) {
        // The modifiers must carry the matching down mask for the button to be seen as pressed.
        // Other buttons get no mask.
        int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK
            : button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : 0;
        // dispatchEvent delivers straight to p1's listeners, so the effect is done when edt
        // returns.
        edt(() -> c.p1.dispatchEvent(new MouseEvent(c.p1, id, 0, mask, x, y, 1, false, button)));
    }

    /** Presses the pixel nearest the xy chromaticity (x, y) with the given button. */
    static void click(CIEXYZ2 c, int button, double x, double y) {
        double[] uv = c.xy2uv(x, y);
        // Rounds where px truncates, to hit the nearest pixel. The result can differ from px by
        // one.
        mouse(c, MouseEvent.MOUSE_PRESSED, button, c.x0 + (int) Math.round((c.w1 - c.x0 - c.dx) * uv[0] * 10. / c.nx),
            c.y0 - (int) Math.round((c.y0 - c.dy) * uv[1] * 10. / c.ny));
    }

    /**
     * Runs press on the event thread. Meanwhile a helper thread hands each modal dialog that opens
     * to answer, on the event thread; an error message is kept in errors and closed.
     */
    void press(Runnable press, Consumer<JDialog> answer) {
        errors.clear();
        // A modal dialog's setVisible does not return until the dialog closes, so press would
        // never finish on its own. Runnables posted with invokeLater still run, because the modal
        // loop keeps dispatching events.
        Thread t = new Thread(() -> {
            Set<Window> seen = new HashSet<>();
            while (true) {
                // Polling every 50 ms sees the same dialog many times. seen hands each one over
                // only once.
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing() && seen.add(w))
                        SwingUtilities.invokeLater(() -> {
                            JDialog d = (JDialog) w;
                            // A message dialog holds its JOptionPane as the first content
                            // component. Such a dialog is recorded and closed, never passed to
                            // answer. answer may be null only when press opens no other dialog.
                            if (d.getContentPane().getComponent(0) instanceof JOptionPane) {
                                errors.add("" + ((JOptionPane) d.getContentPane().getComponent(0)).getMessage());
                                d.dispose();
                            } else answer.accept(d);
                        });
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        });
        t.start();
        // The interrupt ends the watcher's sleep so its thread returns. finally does this even
        // when press throws.
        try { edt(press); } finally { t.interrupt(); }
    }
}
