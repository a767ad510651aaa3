// Stand-in for the ad service's SDK, which is not rebuilt: it loads no ad and leaves the game's
// canvas on screen.
package soldaVex;

public final class AdLoader {

    public AdLoader(final cMIDlet midlet) {
    }
}
