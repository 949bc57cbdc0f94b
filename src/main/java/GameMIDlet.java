import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It keeps its single instance for GameScreen, creates the canvas on
 * the first startApp and passes the phone's pauses and resumes on to it.
 */
public final class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    public GameScreen screen;

    public GameMIDlet() {
        instance = this;
    }

    public final static GameMIDlet getInstance() {
        return instance;
    }

    /**
     * The first call starts the game; a later one comes after pauseApp and puts back the state
     * that pauseGame kept.
     */
    public final void startApp() {
        if (screen == null) {
            screen = new GameScreen(true);
            screen.startGame();
        } else {
            screen.restorePrevState();
        }
    }

    public final void pauseApp() {
        screen.pauseGame();
    }

    /**
     * GameScreen saves the options and stops the music before it leaves, so nothing is left to
     * release here.
     */
    public final void destroyApp(boolean unconditional) {
    }

    public final void setDisplayable(Displayable displayable) {
        Display.getDisplay(this).setCurrent(displayable);
    }
}
