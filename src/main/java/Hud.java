/*
 * A static draw hook with an empty body, so painting it costs nothing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The layer that Game.paint draws on top of every screen. It has no content of its own, so it
 * draws nothing.
 */
final class Hud {
    static void draw(Graphics g) {
    }
}
