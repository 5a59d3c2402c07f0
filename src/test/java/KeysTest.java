/*
 * Sends key codes to the running game through MicroEmulator's DisplayAccess and counts, through
 * Phone.Recorder, what GameScreen reports each frame. A press shows in getPressedKeys for exactly
 * one frame, and the key stays in getHeldKeys until it is released or a pause clears it. The game
 * is not held here, so each check waits for frames to pass.
 */
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class KeysTest
{
  /**
   * -5 is the fire code sent; 256 is the bit Recorder counts in firePresses.
   */
  static final int FIRE = -5, FIRE_BIT = 1 << 8;
  static MainCanvas canvas;
  static Phone.Recorder updater;

  @BeforeAll
  static void start() throws Exception
  {
    canvas = Phone.start();
    updater = Phone.updater;
  }

  @Test
  void keyIsPressedForOneFrameAndHeldUntilReleased() throws Exception
  {
    updater.firePresses = 0;
    Phone.keys().keyPressed(FIRE);
    Phone.waitFor(() -> updater.firePresses == 1);
    updater.waitFrames(3);
    assertEquals(1, updater.firePresses);
    assertEquals(0, canvas.getPressedKeys());
    assertEquals(FIRE_BIT, canvas.getHeldKeys());

    Phone.keys().keyReleased(FIRE);
    Phone.waitFor(() -> canvas.getHeldKeys() == 0);
  }

  @Test
  void pressAndReleaseBetweenFramesCountsOnce() throws Exception
  {
    updater.firePresses = 0;
    Phone.keys().keyPressed(FIRE);
    // Both arrive before the next frame, yet the press is still seen once.
    Phone.keys().keyReleased(FIRE);
    Phone.waitFor(() -> updater.firePresses == 1);
    updater.waitFrames(3);
    assertEquals(1, updater.firePresses);
    assertEquals(0, canvas.getHeldKeys());
  }

  @Test
  void unmappedCodeChangesNothing() throws Exception
  {
    Phone.keys().keyPressed(99);
    updater.waitFrames(3);
    assertEquals(0, canvas.getPressedKeys() | canvas.getHeldKeys());
    Phone.keys().keyReleased(99);
  }

  @Test
  void lifecycleEventClearsHeldKeys() throws Exception
  {
    Phone.keys().keyPressed(FIRE);
    Phone.waitFor(() -> canvas.getHeldKeys() == FIRE_BIT);
    Phone.access().pauseApp();
    Phone.waitFor(() -> canvas.getHeldKeys() == 0);
    Phone.keys().keyReleased(FIRE);
  }
}
