import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the MIDlet in headless MicroEmulator, as the phone would, hears
 * what the game tells the phone and its updater, and waits for states of the
 * running game. start() returns once the game has run two frames.
 */
final class Phone
{
  static MIDlet midlet;
  static MainCanvas canvas;
  static Recorder updater;

  // Calls the game makes on the phone, and the phone's answer to platformRequest
  static final List<String> calls = new Vector<>();
  static volatile boolean mustExit;

  static MainCanvas start() throws Exception
  {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
      "BondVersusBondBattleMailMIDlet"});
    midlet = MIDletBridge.getCurrentMIDlet();
    waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
    canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();

    final MicroEmulator phone = MIDletBridge.getMicroEmulator();
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
      Phone.class.getClassLoader(), new Class<?>[] {MicroEmulator.class},
      (proxy, method, args) ->
      {
        calls.add(method.getName());
        if (method.getName().equals("platformRequest"))
        {
          calls.add(String.valueOf(args[0]));
          if (mustExit)
          {
            return true;
          }
        }
        return method.invoke(phone, args);
      }));
    updater = new Recorder();
    updater.waitFrames(2);
    return canvas;
  }

  static MIDletAccess access()
  {
    return MIDletBridge.getMIDletAccess(midlet);
  }

  static DisplayAccess keys()
  {
    return access().getDisplayAccess();
  }

  static Image displayImage()
  {
    return DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
  }

  static int pixel(Image image, int x, int y)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  static void waitFor(BooleanSupplier state) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 5000;
    while (!state.getAsBoolean())
    {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(2);
    }
  }

  /** Hears the game's updater calls; counts frames and frames with fire pressed. */
  static class Recorder implements Updater
  {
    volatile int frames, firePresses, screen, level, shutdowns;
    volatile boolean hold;

    Recorder()
    {
      canvas.updater = this;
    }

    public void run()
    {
      frames++;
      if ((canvas.getPressedKeys() & 256) != 0)
      {
        firePresses++;
      }
      while (hold)
      {
        LockSupport.parkNanos(1000000);
      }
    }

    public void setScreen(int n)
    {
      screen = n;
    }

    public void setLevel(int n)
    {
      level = n;
    }

    public void shutdown()
    {
      shutdowns++;
    }

    void waitFrames(int n) throws InterruptedException
    {
      int end = frames + n;
      waitFor(() -> frames >= end);
    }

    /** Holds the game thread inside its frame, between update and paint. */
    void holdGame() throws InterruptedException
    {
      hold = true;
      waitFrames(1);
    }
  }
}
