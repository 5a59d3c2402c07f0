/*
 * Exercises GameScreen's loaders and drawing on the running MainCanvas with data built in memory.
 * bank() packs records, png() and font() make image and glyph records, and SPRITE and STILL_SPRITE
 * are raw sprite records. Each test loads its own bank, then checks results pixel by pixel, mostly
 * on fresh white images from blank(). Before any test runs, the game thread is parked inside a
 * frame, so the game does not run while the tests change its bank and sprites.
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The GameScreen engine called on the live MainCanvas, held inside a frame,
 * drawing into mutable images.
 */
class EngineTest
{
  static final int WHITE = 0xffffff, RED = 0xff0000, BLUE = 0x0000ff;
  static MainCanvas canvas;

  @BeforeAll
  static void start() throws Exception
  {
    canvas = Phone.start();
    // Waiting one frame makes sure the thread has entered Recorder.run after hold was set, and is
    // parked there.
    Phone.updater.holdGame();
  }

  static byte[] bytes(int... values)
  {
    byte[] b = new byte[values.length];
    for (int i = 0; i < b.length; i++)
    {
      b[i] = (byte) values[i];
    }
    return b;
  }

  /** A bank in the format loadBank reads; record i has flag i + 5. */
  static DataInputStream bank(boolean wide, byte[]... records) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(out);
    // The order is: a byte that is 1 when lengths are ints and 0 when they are shorts, then the
    // record count, each record's length, one flag per record, the total length, and the data.
    // Records of 3 and 2 bytes give 00, 00 02, 00 03 00 02, 05 06, 00 00 00 05, then the data.
    data.write(wide ? 1 : 0);
    data.writeShort(records.length);
    int length = 0;
    for (byte[] r : records)
    {
      if (wide) data.writeInt(r.length);
      else data.writeShort(r.length);
      length += r.length;
    }
    for (int i = 0; i < records.length; i++)
    {
      data.write(i + 5);
    }
    data.writeInt(length);
    for (byte[] r : records)
    {
      data.write(r);
    }
    return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
  }

  /** An indexed PNG (with PLTE) of equal upright stripes in the given colours. */
  static byte[] png(int w, int h, int... colours) throws IOException
  {
    byte[] r = new byte[colours.length], g = new byte[colours.length], b = new byte[colours.length];
    for (int i = 0; i < colours.length; i++)
    {
      r[i] = (byte) (colours[i] >> 16);
      g[i] = (byte) (colours[i] >> 8);
      b[i] = (byte) colours[i];
    }
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED,
      new IndexColorModel(8, colours.length, r, g, b));
    for (int x = 0; x < w; x++)
    {
      for (int y = 0; y < h; y++)
      {
        // x * n / w splits the width into n equal columns; with width 8 and two colours, x 0 to 3
        // get index 0 and x 4 to 7 get index 1.
        image.getRaster().setSample(x, y, 0, x * colours.length / w);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  static Image blank(int w, int h)
  {
    return Image.createImage(w, h);
  }

  @Test
  void banksAndText() throws Exception
  {
    for (boolean wide : new boolean[] {false, true})
    {
      assertTrue(canvas.loadBank(bank(wide, bytes(1, 2, 3), bytes(4, 5))));
      assertArrayEquals(bytes(5, 6), canvas.bankFlags);
      assertArrayEquals(bytes(4, 5), canvas.getBytes(1));
      assertArrayEquals(bytes(1, 2, 3), canvas.readResource(0));
      DataInputStream stream = canvas.openStream(1);
      // The stream holds just record 1's two bytes, read big-endian as 0x0405, and then ends.
      assertEquals(0x0405, stream.readShort());
      assertEquals(-1, stream.read());
    }
    // The count is 1 but nothing follows it, so this truncated bank makes loadBank return false.
    assertFalse(canvas.loadBank(new DataInputStream(new ByteArrayInputStream(bytes(0, 0, 1)))));

    byte[] line = "Ça été ü".getBytes("UTF-8");
    ByteArrayOutputStream table = new ByteArrayOutputStream();
    // A short count of 3, then each string as a short UTF-8 byte length and its bytes; the
    // accented line is 12 bytes long, and a length of 0 reads back as the empty string.
    new DataOutputStream(table).write(bytes(0, 3, 0, 2, 'H', 'i', 0, line.length));
    table.write(line);
    table.write(bytes(0, 0));
    canvas.setTextTable(table.toByteArray());
    assertEquals("Hi", canvas.getText(0));
    assertEquals("Ça été ü", canvas.getText(1));
    assertEquals("", canvas.getText(2));

    // Ids of 1024 + n read bank 1 from the jar
    canvas.setTextTable(canvas.readResource(1024));
    assertEquals("Placeholder", canvas.getText(0));
  }

  @Test
  void imagesWithTheirOwnOrAGivenPalette() throws Exception
  {
    // The phone doesn't check the PLTE chunk's CRC, which the palette swap leaves stale
    Class.forName("sun.awt.image.PNGImageDecoder").getMethod("setCheckCRC", boolean.class)
      .invoke(null, false);
    byte[] png = png(4, 2, RED, BLUE);
    canvas.loadBank(bank(false, png));

    Image image = canvas.loadImage(0);
    assertEquals(4, image.getWidth());
    assertEquals(RED, Phone.pixel(image, 1, 1));
    assertEquals(BLUE, Phone.pixel(image, 2, 0));

    // Three bytes per colour: index 0 becomes green and index 1 yellow, so each pixel keeps its
    // index but changes colour.
    byte[] palette = bytes(0, 255, 0, 255, 255, 0);
    image = canvas.loadImageData(0, palette);
    assertEquals(0x00ff00, Phone.pixel(image, 1, 1));
    assertEquals(0xffff00, Phone.pixel(image, 2, 0));
    // Neither the caller's palette nor the stored record is changed by the swap.
    assertArrayEquals(bytes(0, 255, 0, 255, 255, 0), palette);
    assertArrayEquals(png, canvas.getBytes(0));
  }

  /** Glyphs 0-3 hold line height 8, baseline 6, space width 5 and the 255 marker; then A and B. */
  static byte[] font() throws IOException
  {
    // Codes add up the left and top steps: 1 to 4 for the four metric glyphs, then 4 + 61 = 65 for
    // A and 66 for B. A is the 3x4 red stripe at image x 0 and B the 4x4 blue one at x 4; both sit
    // 2 below the line top.
    int[][] elements =
    {
      {0, 0, 0, 0, 0, 0}, // left: char code step, high byte
      {1, 1, 1, 1, 61, 1}, // top: char code step, low byte (A = 65)
      {0, 0, 0, 0, 0, 4}, // offsetX in the image
      {0, 0, 0, 0, 0, 0}, // offsetY
      {0, 0, 0, 0, 3, 4}, // width
      {0, 0, 0, 0, 4, 4}, // height
      {0, 0, 0, 0, 0, 0}, // frameX: left of the glyph
      {0, 0, 0, 0, 2, 2}, // frameY: top of the glyph
      {0, 0, 0, 0, 4, 5}, // frameWidth: advance
      {8, 6, 5, 255, 0, 0} // frameHeight: metrics
    };
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(out);
    data.writeShort(0); // image record
    data.write(0);
    // This is the length of the rest: the 2-byte mask, the 2-byte count and ten elements of six
    // bytes.
    data.writeShort(4 + 60);
    data.writeShort(0x7fe0); // all elements present, one byte each
    data.writeShort(6);
    for (int[] element : elements)
    {
      data.write(bytes(element));
    }
    return out.toByteArray();
  }

  static int[] firstOf(Image image, int colour)
  {
    for (int y = 0; y < image.getHeight(); y++)
    {
      for (int x = 0; x < image.getWidth(); x++)
      {
        if (Phone.pixel(image, x, y) == colour)
        {
          return new int[] {x, y};
        }
      }
    }
    return null;
  }

  @Test
  void spriteFontMeasuresAndDrawsAtItsAnchors() throws Exception
  {
    canvas.loadBank(bank(false, png(8, 4, RED, BLUE), font()));
    canvas.setFontGlyphs(canvas.loadFont(1));
    // 9 is A's advance of 4 plus B's 5; the '?', which has no glyph, advances by the space width
    // of 5, giving 14.
    assertEquals(9, canvas.measureString("AB"));
    assertEquals(14, canvas.measureString("A?B"));
    assertEquals(8, canvas.getLineHeight());
    assertEquals(6, canvas.getBaseline());

    // A lands at the line top plus its frameY of 2. For RIGHT | BASELINE at (30, 10), x is 30 - 14
    // = 16 and the line top is 10 - 6 = 4, giving (16, 6); BOTTOM gives 12 - 8 + 2 = 6; HCENTER
    // gives 20 - 14 / 2 = 13.
    int[][] cases =
    {
      // x, y, anchor, where A's top left lands
      {10, 5, Graphics.LEFT | Graphics.TOP, 10, 7},
      {20, 5, Graphics.HCENTER | Graphics.TOP, 13, 7},
      {30, 10, Graphics.RIGHT | Graphics.BASELINE, 16, 6},
      {10, 12, Graphics.LEFT | Graphics.BOTTOM, 10, 6}
    };
    for (int[] c : cases)
    {
      Image image = blank(40, 20);
      canvas.drawString(image.getGraphics(), "A?B", c[0], c[1], c[2]);
      assertArrayEquals(new int[] {c[3], c[4]}, firstOf(image, RED));
      assertArrayEquals(new int[] {c[3] + 9, c[4]}, firstOf(image, BLUE));
      // This column is past A's 3-wide glyph but inside its advance of 4, so it stays white.
      assertEquals(WHITE, Phone.pixel(image, c[3] + 3, c[4]));
    }

    // Without glyphs the medium plain system font is used, drawn in the Graphics's current colour.
    canvas.setFontGlyphs(null);
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    assertEquals(font.stringWidth("AB"), canvas.measureString("AB"));
    assertEquals(font.getHeight(), canvas.getLineHeight());
    Image image = blank(40, 20);
    Graphics g = image.getGraphics();
    g.setColor(RED);
    canvas.drawString(g, "AB", 0, 0, Graphics.LEFT | Graphics.TOP);
    assertTrue(firstOf(image, RED) != null);
  }

  /** 6x4 image with a distinct colour a pixel: (x, y) is 0x10 * x + y + 1. */
  static Image sheet()
  {
    int[] rgb = new int[24];
    for (int i = 0; i < rgb.length; i++)
    {
      // i % 6 is x and i / 6 is y, so pixel (2, 1) holds 0x22.
      rgb[i] = 0x10 * (i % 6) + i / 6 + 1;
    }
    return Image.createRGBImage(rgb, 6, 4, false);
  }

  static Sprite frame(Image image, int left, int top, int offsetX, int offsetY, int w, int h)
  {
    Sprite sprite = new Sprite(image);
    // left and top place the part relative to the anchor, offsetX and offsetY locate it in the
    // image, then come its width and height; the frame metrics stay 0.
    sprite.setFrameData(new short[] {(short) left, (short) top, (short) offsetX, (short) offsetY,
      (short) w, (short) h, 0, 0, 0, 0});
    return sprite;
  }

  @Test
  void framesDrawMirroredByTheirFlips()
  {
    // The 3x2 part at (2, 1) of the sheet, drawn 1 right of the anchor
    Sprite sprite = frame(sheet(), 1, 0, 2, 1, 3, 2);
    for (int flip = 0; flip < 4; flip++)
    {
      Image image = blank(30, 30);
      Graphics g = image.getGraphics();
      // drawFrame must honour and then restore the translation and clip; anchor (10, 10) lands on
      // image pixel (15, 15).
      g.translate(5, 5);
      g.setClip(-5, -5, 30, 30);
      sprite.drawFrame(g, 10, 10, flip);
      assertEquals(5, g.getTranslateX());
      assertEquals(5, g.getTranslateY());
      assertArrayEquals(new int[] {-5, -5, 30, 30},
        new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});

      // Bit 2 mirrors horizontally and bit 1 vertically, across the anchor: -(1 + 3) = -4 and -(0
      // + 2) = -2.
      int left = 15 + ((flip & 2) == 0 ? 1 : -4);
      int top = 15 + ((flip & 1) == 0 ? 0 : -2);
      int drawn = 0;
      for (int x = 0; x < 30; x++)
      {
        for (int y = 0; y < 30; y++)
        {
          int i = x - left, j = y - top;
          int expected = WHITE;
          if (i >= 0 && i < 3 && j >= 0 && j < 2)
          {
            // With flip 3, image pixel (11, 13) shows sheet pixel (4, 2), value 0x43.
            int sx = 2 + ((flip & 2) == 0 ? i : 2 - i);
            int sy = 1 + ((flip & 1) == 0 ? j : 1 - j);
            expected = 0x10 * sx + sy + 1;
            drawn++;
          }
          assertEquals(expected, Phone.pixel(image, x, y), "flip " + flip + " at " + x + "," + y);
        }
      }
      assertEquals(6, drawn);
    }
  }

  /**
   * The tables run column by column. Frames 0, 1 and 2 have part sets 0, 1 and 0, offsets (0, 0),
   * (5, -3) and (2, 1), and durations of 100, 100 and 50 ms. Part set 1 adds frame 1 at (4, 2),
   * mirrored.
   */
  static final byte[] SPRITE = bytes(
    0, 0, 2, // header, two animations
    2, 1, 1, 0xff, // their frame counts; played once, looping
    0, 0, 1, // frames: duration index
    0, 1, 0, 0, 5, 2, 0, 0xfd, 1, // frames: part set, x, y
    0, 2, 1, 2, // two part sets of 1 and 2 parts
    0x08, // part flips, two bits each: 0, 0, 2
    0, 0, 1, 0, 0, 4, 0, 0, 2, // parts: frame, x, y
    0, 0, // no vector shapes
    0, 2, 100, 50); // durations

  static final byte[] STILL_SPRITE = bytes(0, 0, 1, 1, 0xff, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0,
    0, 1, 100);

  static void assertPixels(Image image, int colour, int... xy)
  {
    for (int i = 0; i < xy.length; i += 2)
    {
      assertEquals(colour, Phone.pixel(image, xy[i], xy[i + 1]), "at " + xy[i] + "," + xy[i + 1]);
    }
  }

  @Test
  void spritesAnimateMoveAndDrawTheirParts() throws Exception
  {
    int[] rgb = new int[32];
    for (int i = 0; i < rgb.length; i++)
    {
      rgb[i] = i % 8 < 4 ? RED : BLUE;
    }
    Image sheet = Image.createRGBImage(rgb, 8, 4, false);
    Sprite[] frames = {frame(sheet, 0, 0, 0, 0, 4, 4), frame(sheet, 0, 0, 4, 0, 2, 4)};
    canvas.loadBank(bank(false, SPRITE, STILL_SPRITE));
    canvas.loadSprite(0);

    canvas.initSprite(1, 0, 0);
    // This is halfway through frame 0's 100 ms, and that frame's offset is (0, 0).
    assertTrue(canvas.advanceSprite(1, 50));
    assertEquals(0, canvas.deltaX | canvas.deltaY);
    Image image = blank(40, 40);
    canvas.drawSprite(image.getGraphics(), frames, 1, 20, 20, 0);
    assertPixels(image, RED, 20, 20, 23, 23);
    assertEquals(null, firstOf(image, BLUE));

    // Frame 1 starts, and its offset (5, -3) is reported.
    assertTrue(canvas.advanceSprite(1, 50));
    assertEquals(5, canvas.deltaX);
    assertEquals(-3, canvas.deltaY);
    int[] box = new int[4];
    canvas.getSpriteBounds(frames, 1, 20, 20, 0, box);
    // Red covers x 20 to 23 and the mirrored blue strip sits at 20 - (4 + 2) = 14, in rows 22 to
    // 25, so x, y, width and height are 14, 20, 10 and 6.
    assertArrayEquals(new int[] {14, 20, 10, 6}, box);
    image = blank(40, 40);
    canvas.drawSprite(image.getGraphics(), frames, 1, 20, 20, 0);
    assertPixels(image, RED, 20, 20, 23, 23);
    assertPixels(image, BLUE, 14, 22, 15, 25);
    assertPixels(image, WHITE, 13, 22, 16, 22, 24, 20, 14, 21);

    // Mirrored by the flags
    canvas.getSpriteBounds(frames, 1, 20, 20, 2, box);
    assertArrayEquals(new int[] {16, 20, 10, 6}, box);
    image = blank(40, 40);
    canvas.drawSprite(image.getGraphics(), frames, 1, 20, 20, 2);
    assertPixels(image, RED, 16, 20, 19, 23);
    assertPixels(image, BLUE, 24, 22, 25, 25);
    assertPixels(image, WHITE, 20, 20, 26, 22);

    // Played once: stops on its last frame
    assertFalse(canvas.advanceSprite(1, 100));
    assertFalse(canvas.advanceSprite(1, 100));
    assertEquals(0, canvas.deltaX | canvas.deltaY);
    canvas.getSpriteBounds(frames, 1, 20, 20, 0, box);
    assertArrayEquals(new int[] {14, 20, 10, 6}, box);

    // Looping: moves by its frame's offset each time round
    canvas.initSprite(2, 0, 1);
    // Each advance, the first included, reports the 50 ms frame's offset (2, 1) as the frame comes
    // round.
    for (int step : new int[] {10, 40, 50})
    {
      assertTrue(canvas.advanceSprite(2, step));
      assertEquals(2, canvas.deltaX);
      assertEquals(1, canvas.deltaY);
    }

    // Only the flagged sprite stays
    canvas.loadSprite(1);
    canvas.setSpriteFlag(1, true);
    // Only flagged sprites stay, so sprite 0 is gone and initSprite on it throws.
    canvas.compactSprites();
    canvas.initSprite(3, 1, 0);
    assertTrue(canvas.advanceSprite(3, 100));
    image = blank(40, 40);
    canvas.drawSprite(image.getGraphics(), frames, 3, 20, 20, 0);
    assertPixels(image, RED, 20, 20, 23, 23);
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> canvas.initSprite(4, 0, 0));
  }

  @Test
  void gradientsRunBetweenTheColoursWithDitheredSteps()
  {
    for (boolean leftToRight : new boolean[] {false, true})
    {
      Image image = blank(10, 10);
      if (leftToRight)
      {
        // The vertical gradient steps across 9 columns and the other down 9 rows, each 6 pixels
        // deep.
        canvas.drawGradientVertical(image.getGraphics(), 0, 0, 9, 6, 0x000000, 0x0000fc);
      }
      else
      {
        canvas.drawGradient(image.getGraphics(), 0, 0, 6, 9, 0x000000, 0x0000fc);
      }
      boolean mixed = false;
      for (int i = 0; i < 9; i++)
      {
        // For i = 3, 252 * 3 / 8 = 94, cut to 92, so the pixels hold 92 or 96 depending on the
        // dither.
        int step = (252 * i / 8) & ~3;
        int first = -1;
        for (int d = 0; d < 6; d++)
        {
          int p = leftToRight ? Phone.pixel(image, i, d) : Phone.pixel(image, d, i);
          assertTrue(p == step || p == step + 4, "step " + i + ": " + p);
          mixed |= first != -1 && p != first;
          first = p;
        }
      }
      assertPixels(image, 0x000000, 0, 0);
      assertPixels(image, 0x0000fc, leftToRight ? 8 : 0, leftToRight ? 0 : 8);
      assertTrue(mixed, "dithered");
    }
  }

  /**
   * The unpack string is a count of 3, then the low seven bits 1, 2 and 0x7f, then 5, which sets
   * the top bit of bytes 0 and 2, giving 0x81, 0x02 and 0xff.
   */
  @Test
  void upperCaseAndUnpackedBytes()
  {
    assertEquals('A', GameScreen.toUpperCase('a'));
    assertEquals('À', GameScreen.toUpperCase('à'));
    assertEquals('Ü', GameScreen.toUpperCase('ü'));
    // ÿ stays as it is, since its capital is not a Latin-1 character.
    assertEquals('ÿ', GameScreen.toUpperCase('ÿ'));
    assertEquals("ÀBC Ü1!", GameScreen.toUpperString("àbc ü1!"));
    // Three bytes, then their high bits, packed 1, 0, 1
    assertArrayEquals(bytes(0x81, 0x02, 0xff),
      GameScreen.unpackBytes(new String(new char[] {3, 1, 2, 0x7f, 5})));
  }
}
