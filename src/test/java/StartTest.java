/*
 * Starts the game and checks its first screen: the gradient's end colours in the display's
 * corners, bank 1's text near the top and the sprite at the centre.
 */
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest
{
  @Test
  void startShowsGradientTextAndSprite() throws Exception
  {
    MainCanvas canvas = Phone.start();
    // The sprite's colour at the centre (88, 104) shows the first frame has been drawn.
    Phone.waitFor(() -> Phone.displayImage() != null
      && Phone.pixel(Phone.displayImage(), 88, 104) == 0xffcc00);
    assertEquals("Placeholder", canvas.getText(0));

    Image screen = Phone.displayImage();
    assertEquals(0x102060, Phone.pixel(screen, 0, 0));
    assertEquals(0x60a0e0, Phone.pixel(screen, 175, 207));
    int white = 0;
    // This band surrounds the centred text, which renderScene draws 8 below the top.
    for (int y = 8; y < 30; y++)
    {
      for (int x = 40; x < 136; x++)
      {
        white += Phone.pixel(screen, x, y) == 0xffffff ? 1 : 0;
      }
    }
    assertTrue(white > 20, "text drawn");
  }
}
