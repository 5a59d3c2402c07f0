import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StartTest
{
  static int pixel(Image image, int x, int y)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  @Test
  void startShowsGradientTextAndSprite() throws Exception
  {
    MainCanvas canvas = Phone.start();
    Phone.waitFor(() -> Phone.displayImage() != null
      && pixel(Phone.displayImage(), 88, 104) == 0xffcc00);
    assertEquals("Placeholder", canvas.getText(0));

    Image screen = Phone.displayImage();
    assertEquals(0x102060, pixel(screen, 0, 0));
    assertEquals(0x60a0e0, pixel(screen, 175, 207));
    int white = 0;
    for (int y = 8; y < 30; y++)
    {
      for (int x = 40; x < 136; x++)
      {
        white += pixel(screen, x, y) == 0xffffff ? 1 : 0;
      }
    }
    assertEquals(true, white > 20, "text drawn");
  }
}
