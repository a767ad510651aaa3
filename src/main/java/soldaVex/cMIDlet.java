/*
 * Ties the game to the MIDlet lifecycle: the constructor records the instance and builds the
 * single GameCanvas, start shows a splash and starts an ad loader before the canvas, pause
 * forwards to the canvas, and destroy hides it and notifies the platform.
 */
package soldaVex;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

    static cMIDlet instance;
    private static GameCanvas canvas;
    public static Displayable display;
    public static boolean Gjia;
    public static boolean Is_Run;

    public cMIDlet() {
        cMIDlet.instance = this;
        cMIDlet.canvas = new GameCanvas();
    }

    public void startApp() {
        KichHoatMobileAds.displaySplashScreen(this);
        new AdLoader(this);
        canvas.showCanvas();
    }

    public void pauseApp() {
        canvas.hideNotify();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        GameCanvas.hideCanvas();
        this.notifyDestroyed();
    }

    /**
     * When Is_Run is false, first asks the platform to open a link, ignoring any failure, then
     * destroys the MIDlet and clears the instance.
     */
    public void exit() {
        if (!cMIDlet.Is_Run)
            try {
                cMIDlet.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
            } catch (Exception ex) {
            }
        this.destroyApp(true);
        cMIDlet.instance = null;
    }

    public void startAppBackup(cMIDlet cmidlet) {
        cMIDlet.canvas.showCanvas();
    }

    public void startAppBackupAds(cMIDlet cmidlet) {
        new AdLoader(this);
        cMIDlet.canvas.showCanvas();
    }
}
