// Stand-in for the applet's web page: no browser here runs applets, so this does the page's
// part. It hands param0 and param1 (its arguments) to CIEXYZ2 through an AppletStub, puts the
// applet in a 780x500 frame and calls init() and start().
// Run: java -cp target/ciexyz2.jar examples/AppletPage.java 12 0
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import javax.swing.JFrame;

public class AppletPage {
    public static void main(String[] arg) {
        CIEXYZ2 applet=new CIEXYZ2();
        applet.setStub(new AppletStub() {
            public String getParameter(String name) {
                // Each argument is read only when the applet asks for it, so a missing second
                // argument fails at that call with ArrayIndexOutOfBoundsException rather than at
                // startup.
                if (name.equals("param0")) return arg[0];
                if (name.equals("param1")) return arg[1];
                // Any other parameter name gets null.
                return null;
            }
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) {}
        });
        JFrame frame=new JFrame("CIEXYZ2");
        frame.getContentPane().add(applet);
        frame.setSize( 780, 500 );
        // The stub is already set, so parameter reads made from init() reach arg.
        applet.init();
        applet.start();
        frame.setVisible( true );
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
    }
}
