/*
 * Checks that platformRequest passes the URL to MicroEmulator through Phone's proxy and obeys its
 * answer: with no exit needed the game keeps running, and when Phone.mustExit makes the phone ask
 * for one, the MIDlet ends and the updater is shut down once.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlatformRequestTest
{
  @Test
  void requestGoesToThePhoneWhichSaysWhetherToExit() throws Exception
  {
    MainCanvas canvas = Phone.start();
    Phone.Recorder updater = Phone.updater;

    // MicroEmulator says the game needn't exit
    assertTrue(canvas.platformRequest("http://localhost/"));
    assertTrue(Phone.calls.contains("http://localhost/"));
    assertEquals(-1, updater.level);
    updater.waitFrames(2);
    assertFalse(Phone.calls.contains("notifyDestroyed"));

    Phone.mustExit = true;
    assertTrue(canvas.platformRequest("http://localhost/"));
    assertTrue(Phone.calls.contains("notifyDestroyed"));
    assertEquals(1, updater.shutdowns);
  }
}
