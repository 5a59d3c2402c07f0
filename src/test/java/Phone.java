import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the MIDlet in headless MicroEmulator, as the phone would, and waits
 * for states of the running game.
 */
final class Phone
{
  static MIDlet midlet;

  static MainCanvas start() throws Exception
  {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
      "BondVersusBondBattleMailMIDlet"});
    midlet = MIDletBridge.getCurrentMIDlet();
    waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
    return (MainCanvas) Display.getDisplay(midlet).getCurrent();
  }

  static Image displayImage()
  {
    return DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
  }

  static void waitFor(BooleanSupplier state) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 5000;
    while (!state.getAsBoolean())
    {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(5);
    }
  }
}
