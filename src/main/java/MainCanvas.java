import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: loads the placeholder content of bank 1 (text, frame
 * set and sprite) and draws it over a gradient.
 */
public class MainCanvas extends GameScreen
{
  // Bank 1 records: text table, image, frame set, sprite
  private static final int TEXT_ID = 1024, FRAMES_ID = 1026, SPRITE_ID = 1027;

  private Sprite[] frames;

  public MainCanvas(MIDlet midlet)
  {
    super(midlet);
  }

  public void update()
  {
    if (frames == null)
    {
      persistOptions(false);
      setTextTable(readResource(TEXT_ID));
      frames = loadFont(FRAMES_ID);
      loadSprite(SPRITE_ID);
      initSprite(0, SPRITE_ID, 0);
    }
    latchKeys();
    advanceSprite(0, getFrameDelay());
  }

  public void renderScene(Graphics g)
  {
    int x = g.getClipX(), y = g.getClipY();
    int w = g.getClipWidth(), h = g.getClipHeight();
    drawGradient(g, x, y, w, h, 0x102060, 0x60a0e0);
    g.setColor(0xffffff);
    drawString(g, getText(0), x + w / 2, y + 8, Graphics.TOP | Graphics.HCENTER);
    drawSprite(g, frames, 0, x + w / 2, y + h / 2, 0);
  }
}
