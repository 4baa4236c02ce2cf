/*
 * Shows a MainCanvas and runs it on its own thread when the MIDlet first starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Launcher extends MIDlet {
  static Launcher midlet;
  MainCanvas canvas;

  public Launcher() {
    midlet = this;
  }

  protected void startApp() {
    // startApp runs again on each resume, so this guard stops a second canvas and thread.
    if (canvas == null) {
      canvas = new MainCanvas();
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(canvas).start();
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
