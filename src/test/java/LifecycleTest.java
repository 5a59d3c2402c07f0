/*
 * Drives the MIDlet's lifecycle calls through MicroEmulator against the running game. The tests
 * run in a fixed order because the second one ends the MIDlet. Pausing mutes the sound but keeps
 * the player's setting, resuming needs a key after a wait, and exiting stops the game thread and
 * calls the updater's shutdown once.
 */
import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleTest
{
  static MainCanvas canvas;
  static Phone.Recorder updater;

  @BeforeAll
  static void start() throws Exception
  {
    canvas = Phone.start();
    updater = Phone.updater;
  }

  @Test
  @Order(1)
  void pauseMutesAndResumeWaitsForAKey() throws Exception
  {
    assertTrue(canvas.soundOn);
    Phone.access().pauseApp();
    assertTrue(canvas.paused);
    assertFalse(canvas.soundOn);
    assertTrue(canvas.savedSoundOn);
    Phone.waitFor(() -> updater.screen == -1);

    long resumed = System.currentTimeMillis();
    Phone.access().startApp();
    Phone.keys().keyPressed(-5);
    Phone.keys().keyReleased(-5);

    Phone.waitFor(() -> updater.level == -1);
    // Resuming ignores keys for at least 700 ms, and the press sent straight after startApp falls
    // inside that wait.
    assertTrue(System.currentTimeMillis() - resumed >= 700);
    updater.waitFrames(1);
    assertTrue(canvas.paused, "a key before the resume wait is over does not unpause");
    Phone.keys().keyPressed(-5);
    Phone.waitFor(() -> !canvas.paused);
    assertTrue(canvas.soundOn);
  }

  @Test
  @Order(2)
  void exitEndsTheGameOnce() throws Exception
  {
    // The thread is read by reflection so the test can check below that it ends.
    Field field = GameScreen.class.getDeclaredField("gameThread");
    field.setAccessible(true);
    Thread gameThread = (Thread) field.get(canvas);

    // Held inside its frame: a game thread in serviceRepaints when the phone
    // ends the MIDlet waits on MicroEmulator forever
    updater.holdGame();
    Phone.access().destroyApp(true);
    assertTrue(Phone.calls.contains("notifyDestroyed"));
    updater.hold = false;
    gameThread.join(2000);
    assertFalse(gameThread.isAlive());
    assertEquals(1, updater.shutdowns);

    Phone.calls.clear();
    // An event after exit reaches neither the phone nor the updater.
    canvas.postEvent(3);
    assertTrue(Phone.calls.isEmpty());
    assertEquals(1, updater.shutdowns);
  }
}
