/*
 * Runs the game's MIDlet lifecycle: the constructor gets the Display, builds MainCanvas and starts
 * its thread; startApp shows the canvas, pauseApp hides it, and destroyApp cleans up before
 * exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
// <editor-fold defaultstate="collapsed">

  public static MainCanvas canvas;

  public static Display display;

  private static MIDlet midlet;

  public final void startApp()
  {
    display.setCurrent(canvas);
  }

  public final void pauseApp()
  {
    if (canvas != null)
    {
      canvas.hideNotify();
    }

    notifyPaused();
  }

  public final void destroyApp(boolean unconditional)
  {
    MainCanvas.cleanup();
    display.setCurrent(null);

    notifyDestroyed();
  }

  public final void exit()
  {
    destroyApp(false);
  }
// </editor-fold>

  public GameMidlet()
  {
    midlet = this;
    display = Display.getDisplay(this);
    try
    {
      canvas = new MainCanvas(this);
      // Started once here rather than in startApp, which can run again after each pause.
      MainCanvas.thread.start();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
