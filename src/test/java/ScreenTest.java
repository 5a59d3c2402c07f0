/*
 * Shrinks the game's area on the 176x208 display with setScreenSize, then checks that the area is
 * centred between black bars, that setClipToScreen clips to it, and that full size comes back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ScreenTest
{
  @Test
  void smallerScreenIsCentredInBlackBarsAndClipped() throws Exception
  {
    MainCanvas canvas = Phone.start();
    Phone.Recorder updater = Phone.updater;
    canvas.setScreenSize(120, 100);
    // The bars are black, so pixel (0, 0) turning black shows the new size has been drawn.
    Phone.waitFor(() -> Phone.pixel(Phone.displayImage(), 0, 0) == 0);
    updater.waitFrames(2);

    // The area runs from (28, 54) to (147, 153)
    Image screen = Phone.displayImage();
    // The gradient's end colours sit at the area's corners, (176 - 120) / 2 = 28 and (208 - 100) /
    // 2 = 54 in from the display's edges.
    assertEquals(0x102060, Phone.pixel(screen, 28, 54));
    assertEquals(0x60a0e0, Phone.pixel(screen, 147, 153));
    // These are pixel pairs just outside each edge, plus the far corner (175, 207).
    int[] bars = {27, 54, 28, 53, 148, 153, 147, 154, 175, 207};
    for (int i = 0; i < bars.length; i += 2)
    {
      assertEquals(0, Phone.pixel(screen, bars[i], bars[i + 1]), "bar at " + bars[i] + "," + bars[i + 1]);
    }
    Graphics g = Image.createImage(176, 208).getGraphics();
    canvas.setClipToScreen(g);
    assertArrayEquals(new int[] {0, 0, 120, 100},
      new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});

    // With these values the gradient fills the display corner to corner again.
    canvas.setScreenSize(0, -1);
    Phone.waitFor(() -> Phone.pixel(Phone.displayImage(), 0, 0) == 0x102060
      && Phone.pixel(Phone.displayImage(), 175, 207) == 0x60a0e0);
  }
}
