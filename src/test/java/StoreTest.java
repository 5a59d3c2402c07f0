/*
 * Checks how the game keeps its options in record store -9, and how writeRecordStore and
 * readRecordStore save, replace and delete whole stores. The option tests run in order, because
 * once paused, persistOptions saves the player's setting rather than soundOn.
 */
import javax.microedition.rms.RecordStore;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoreTest
{
  static final int OPTIONS = -9;
  static MainCanvas canvas;

  @BeforeAll
  static void start() throws Exception
  {
    canvas = Phone.start();
  }

  @Test
  @Order(1)
  void optionsDefaultOnAndReadBackAsSaved()
  {
    // The first frame loaded the options from the empty store
    assertTrue(canvas.soundOn);
    // Loading from the empty store wrote three -1 bytes back and left sound on.
    assertArrayEquals(new byte[] {-1, -1, -1}, canvas.readRecordStore(OPTIONS));

    canvas.soundOn = false;
    canvas.persistOptions(true);
    // Saving with sound off stores 0 first, and a fresh canvas that loads this record turns its
    // own sound off.
    assertArrayEquals(new byte[] {0, 1, 1}, canvas.readRecordStore(OPTIONS));
    MainCanvas next = new MainCanvas(Phone.midlet);
    next.soundOn = true;
    next.persistOptions(false);
    assertFalse(next.soundOn);

    // A record of the wrong length is not used: the fresh canvas keeps sound on, and the store is
    // rewritten with three -1 bytes.
    canvas.writeRecordStore(OPTIONS, new byte[2]);
    next = new MainCanvas(Phone.midlet);
    next.persistOptions(false);
    assertTrue(next.soundOn);
    assertArrayEquals(new byte[] {-1, -1, -1}, canvas.readRecordStore(OPTIONS));
  }

  @Test
  @Order(2)
  void pausedSavesThePlayersSoundSetting() throws Exception
  {
    canvas.soundOn = true;
    Phone.access().pauseApp();
    assertFalse(canvas.soundOn);
    canvas.persistOptions(true);
    // While paused, the player's setting, on, is stored as 1 rather than the muted soundOn.
    assertArrayEquals(new byte[] {1, 1, 1}, canvas.readRecordStore(OPTIONS));
  }

  @Test
  void recordStoreWritesReadsAndDeletes() throws Exception
  {
    // 768 KiB plus 5 bytes, marked at both ends, must come back whole, and a shorter write then
    // replaces it.
    byte[] bytes = new byte[768 * 1024 + 5];
    bytes[0] = 1;
    bytes[bytes.length - 1] = 2;
    assertTrue(canvas.writeRecordStore(7, bytes));
    assertArrayEquals(bytes, canvas.readRecordStore(7));
    assertTrue(canvas.writeRecordStore(7, new byte[] {3}));
    assertArrayEquals(new byte[] {3}, canvas.readRecordStore(7));

    // null deletes the store named after the id, so reading it gives null and "7" is no longer
    // listed.
    assertTrue(canvas.writeRecordStore(7, null));
    assertNull(canvas.readRecordStore(7));
    assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("7"));
  }
}
