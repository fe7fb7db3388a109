/*
 * Creates the Game canvas on the first startApp, shows it and runs it on a new thread; later
 * startApp calls resume that same game instead, and pauseApp pauses it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it shows the Game canvas and runs its loop on one thread.
 */
public class cMidlet extends MIDlet {
    static cMidlet instance;
    private Game game;

    public cMidlet() {
        // The static field holds the MIDlet as soon as it is constructed.
        instance = this;
    }

    protected void startApp() {
        if (game == null) {
            game = new Game(this);
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        } else {
            game.resume();
        }
    }

    protected void pauseApp() {
        game.pause();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
