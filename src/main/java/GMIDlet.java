/*
 * startApp creates MainCanvas, or on resume notifies the existing one, makes it current and starts
 * one loop thread. Each pass repaints and flushes the canvas, counts a tick and sleeps out the
 * rest of an 80 ms frame; destroyApp clears the thread field to end the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The game's MIDlet: creates MainCanvas, makes it current and drives it frame by frame. */
public class GMIDlet extends MIDlet implements Runnable {
    static final int FRAME_TIME = 80;
    static GMIDlet instance;
    static Shell shell = new Shell();
    static int tickCount;
    static short frameDelay;
    Thread loop;

    protected void startApp() {
        instance = this;
        if (MainCanvas.instance == null) {
            new MainCanvas();
        } else {
            MainCanvas.instance.showNotify();
        }
        Display.getDisplay(this).setCurrent(MainCanvas.instance);
        // Only the first start spawns the thread, so resuming never runs two loops.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp() {
        MainCanvas.instance.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
        AppLifecycle.reset();
    }

    static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public void run() {
        while (loop != null) {
            long start = System.currentTimeMillis();
            MainCanvas.instance.repaint();
            MainCanvas.instance.serviceRepaints();
            tickCount++;
            // A 30 ms frame waits 50 ms; a 95 ms frame gives -15, so it sleeps 1 ms.
            long wait = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }
}
