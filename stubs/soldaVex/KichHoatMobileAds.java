// Stand-in for the ad service's SDK, which is not rebuilt: it shows no splash ad and returns at
// once, so startApp goes on to the game.
package soldaVex;

import javax.microedition.midlet.MIDlet;

public final class KichHoatMobileAds {

    public static void displaySplashScreen(final MIDlet midlet) {
    }
}
