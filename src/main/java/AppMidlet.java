/*
 * MIDlet lifecycle: the constructor publishes itself, its Display and a new GameScreen through
 * static fields and starts the static game thread; startApp shows that canvas, pauseApp forwards
 * hideNotify, and destroyApp stops the game and clears the statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AppMidlet extends MIDlet
{

    public static GameScreen canvas = null;
    public static Display display = null;
    public static MIDlet midlet;

    public final void startApp()
    {
        // Also called on resume after a pause, so it re-shows the one canvas built in the
        // constructor.
        display.setCurrent(canvas);
    }

    public final void pauseApp()
    {
        if(canvas != null)
            canvas.hideNotify();
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional)
    {
        // A null canvas means construction threw or destroy already ran, so stopGame is skipped.
        if(canvas != null)
            GameScreen.stopGame();
        canvas = null;
        if(display != null)
            display.setCurrent(null);
        display = null;
        notifyDestroyed();
    }

    public final void shutdown()
    {
        destroyApp(false);
    }

    public AppMidlet()
    {
        midlet = this;
        display = Display.getDisplay(this);
        try
        {
            canvas = new GameScreen(this);
            // Runs before startApp shows the canvas; if either step throws, the exception is only
            // printed.
            GameScreen.gameThread.start();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
}
