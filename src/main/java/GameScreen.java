/*
 * Runs a game loop on its own thread and gives subclasses shared services: banked resource
 * loading, record-store persistence, a UTF-8 text table, text drawing with a bitmap or system
 * font, packed sprite animation, dithered gradients and latched key input. Each pass of run()
 * calls processEvents for hide and show handling, then update() and the optional updater, then
 * repaint and serviceRepaints, which block until paint() has called renderScene. Resource ids hold
 * a bank number above bit 10 and a record index below it, and selectBank swaps in the bank before
 * any accessor reads bankData. The sprite methods share state: loadSprite appends rows to parallel
 * arrays, initSprite fills an eight-short slot in spriteState, advanceSprite moves that slot on,
 * and drawing calls selectSpriteFrame to set currentSprite before decoding parts.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply update and renderScene. The constructor stores the MIDlet and applies the
 * default 176 by 208 screen area.
 */
public abstract class GameScreen extends FullCanvas implements Runnable
{
  /*
   * MIDlet access
   */

  public MIDlet midlet;

  /**
   * Returns the MIDlet passed to the constructor; platformRequest goes through it.
   */
  public final MIDlet getMIDlet()
  {
    return midlet;
  }


  /*
   * Persistence utilities
   */

  public static byte[] unpackBytes(String dict)
  {
    // The first char gives the output length. The next length chars each supply one byte's low
    // seven bits, because the cast keeps the low byte. Any chars after that set the top bits, as
    // handled in the else branch below.
    byte[] bytes = new byte[dict.charAt(0)];
    for (int i = 0, b = 0, c = 1; c < dict.length(); c++)
    {
      char v = dict.charAt(c);
      if (c <= bytes.length)
      {
        bytes[c-1] = (byte)v;
      }
      else
      {
        // Each extra char sets bit 7 of up to seven consecutive bytes, reading its own bits 0 to 6
        // in order, and b carries on across chars. For example, an extra char of value 5 (bits 0
        // and 2) ORs 0x80 into bytes b and b+2.
        for (int k = 7; k > 0 && b < bytes.length; k--, b++)
        {
          bytes[b] |= (v << k) & 0x80;
        }
      }
    }
    return bytes;
  }

  /**
   * The store name is the decimal id, and the store is opened without being created. All records
   * from 1 to the count are joined in order. Any failure, including a missing store, gives null.
   */
  public byte[] readRecordStore(int id)
  {
    byte[] bytes;
    RecordStore store = null;

    try
    {
      store = RecordStore.openRecordStore(String.valueOf(id), false);

      int numRecords = store.getNumRecords();
      int size = 0;
      for (int r = 1; r <= numRecords; r++)
      {
        size += store.getRecordSize(r);
      }

      bytes = new byte[size];
      for (int r = 1, b = 0; r <= numRecords; r++)
      {
        // getRecord returns the number of bytes it copied, so b moves to where the next record
        // starts.
        b += store.getRecord(r, bytes, b);
      }
    }
    catch (Throwable t)
    {
      bytes = null;
    }

    // Closing has its own try, so a failure to close cannot change the result already computed.
    try
    {
      if (store != null)
      {
        store.closeRecordStore();
      }
    }
    catch (Throwable t) {}

    return bytes;
  }

  /**
   * 768 * 1024 = 786432 bytes, the largest single record writeRecordStore adds.
   */
  private static final int MAX_RECORD_SIZE = 768 * 1024;

  /**
   * An existing store with the same name is deleted first, so old records never mix with the new
   * data, and a null array only deletes. A failure while deleting, opening or adding returns
   * false; a failure while closing is ignored.
   */
  public boolean writeRecordStore(int id, byte[] bytes)
  {
    String storeName = String.valueOf(id);
    RecordStore store = null;
    boolean ok = true;

    try
    {
      String[] names = RecordStore.listRecordStores();
      if (names != null)
      {
        for (int n = 0; n < names.length; n++)
        {
          if (storeName.equals(names[n]))
          {
            RecordStore.deleteRecordStore(storeName);
            break;
          }
        }
      }

      if (bytes != null)
      {
        store = RecordStore.openRecordStore(storeName, true);

        // Rounds up. For 1,000,000 bytes, (1000000 + 786431) / 786432 = 2 records, of 786432 and
        // 213568 bytes. An empty array creates a store with no records, which readRecordStore then
        // reads back as an empty array.
        int numRecords = (bytes.length + MAX_RECORD_SIZE - 1) / MAX_RECORD_SIZE;
        for (int r = 1, b = 0; r <= numRecords; r++)
        {
          int size = bytes.length - b;
          if (size > MAX_RECORD_SIZE)
          {
            size = MAX_RECORD_SIZE;
          }
          store.addRecord(bytes, b, size);
          b += size;
        }
      }
    }
    catch (Throwable t)
    {
      ok = false;
    }

    try
    {
      if (store != null)
      {
        store.closeRecordStore();
      }
    }
    catch (Throwable t) {}

    return ok;
  }

  /**
   * The id becomes the store name "-9" through readRecordStore and writeRecordStore.
   */
  private static final int OPTIONS_STORE_ID = -9;
  /**
   * Set before the first read, so options are loaded at most once even when that read fails.
   */
  private boolean optionsLoaded;
  public boolean soundOn;
  private boolean vibrateOn, lightOn;

  /**
   * With save true it writes the three option bytes. With save false it loads them only on the
   * first call; later loads do nothing.
   */
  public synchronized void persistOptions(boolean save)
  {
    if (save || !optionsLoaded)
    {
      if (save)
      {
        byte[] b = new byte[3];
        // While paused, soundOn has been forced false by postEvent, so the user's setting is taken
        // from savedSoundOn.
        b[0] = (paused ? savedSoundOn : soundOn) ? (byte) 1 : 0;
        b[1] = vibrateOn ? (byte) 1 : 0;
        b[2] = lightOn ? (byte) 1 : 0;
        writeRecordStore(OPTIONS_STORE_ID, b);
      }
      else
      {
        optionsLoaded = true;

        byte[] b = readRecordStore(OPTIONS_STORE_ID);
        // A missing or wrong-length store is replaced by all three options on (0xff), and that
        // default is written back at once.
        if (b == null || b.length != 3)
        {
          b = new byte[3];
          b[0] = b[1] = b[2] = (byte)0xff;
          writeRecordStore(OPTIONS_STORE_ID, b);
        }

        // While paused, the loaded sound setting goes into savedSoundOn so that keyPressed applies
        // it on resume instead of unmuting now.
        if (paused)
        {
          savedSoundOn = b[0] != 0;
        }
        else
        {
          soundOn = b[0] != 0;
        }
        vibrateOn = b[1] != 0;
        lightOn = b[2] != 0;
      }
    }
  }


  /*
   * Resource store abstraction
   */

  public abstract void update();
  /**
   * run() calls update once per frame before the updater. paint calls renderScene with the clip
   * already set to the screen area and the graphics translated for centring.
   */
  public abstract void renderScene(Graphics g);


  /**
   * Parses a font resource without changing the palette of its image.
   */
  public final Sprite[] loadFont(int id)
  {
    return parseFont(id, null);
  }

  /**
   * Reused by every parseFont call; entry b is true when bit b of the flag word is zero.
   */
  private boolean[] layoutFlags;

  /**
   * Stream layout: image id (char), a skipped byte, a header length (short), a flag word (char), a
   * glyph count (char), then the info bytes. The header length minus 4 gives the info size, the 4
   * being the flag word and count chars. Any exception gives null.
   */
  public final Sprite[] parseFont(int id, byte[] palette)
  {
    try
    {
      DataInputStream stream = openStream(id);
      int image = stream.readChar();

      stream.readByte();
      byte[] info = new byte[stream.readShort() - 4];
      char layoutFlagBits = stream.readChar();
      char numGlyphs = stream.readChar();
      stream.readFully(info);

      // Parse layout flags
      if (layoutFlags == null) layoutFlags = new boolean[17];
      // Only the low 12 bits count, so at most 4095 glyphs.
      numGlyphs &= 4095;
      for (int b = 0; b < 16; b++) layoutFlags[b] = ((layoutFlagBits >> b) & 1) == 0;

      // Element sizes: 0 = absent, 1 = one byte, 2 = two bytes
      int shift = 5;
      int index = 0;
      int[] layout = new int[10];

      for (int s = 0; s < 3; s++)
      {
        for (int i = 0, count = s == 0 ? 2 : 4; i < count; i++)
        {
          // The ten elements fall into three groups of 2, 4 and 4. Group s is present when flag s
          // is set. A present element takes its width flag from flags 5 onward, and shift moves
          // only for present groups, so two bytes if that flag is set, otherwise one; an absent
          // element is read as 0.
          layout[index++] = layoutFlags[s] ? (layoutFlags[shift++] ? 2 : 1) : 0;
        }
      }

      Image bitmap = loadImageData(image, palette);

      // Read glyph data, stored element by element for all glyphs
      short[] data = new short[layout.length];
      // The same data array is refilled for every glyph and passed to setFrameData each time.
      Sprite[] glyphs = new Sprite[numGlyphs];
      for (int i = 0; i < numGlyphs; i++)
      {
        glyphs[i] = new Sprite(bitmap);

        // Unpack elements
        index = 0;
        int d = 0;
        for (int l = 0; l < data.length; l++)
        {
          int value = 0;

          if ((layout[l] - 1) >= 0)
          {
            // The info bytes are stored element by element: each element's column holds numGlyphs
            // values. This step moves to glyph i within the column, and the step after the read
            // moves past the rest of it. With 10 one-byte glyphs, glyph 3 reads info[3] and then
            // index becomes 10, the start of the next column.
            index += i << (layout[l] - 1);

            if (layout[l] >= 2)
            {
              // Two bytes
              value = ((info[index] & 255) << 8) | (info[index + 1] & 255);
              index += (numGlyphs - i) << (layout[l] - 1);
            }
            else
            {
              // One byte
              value = info[index];
              // One-byte elements 0, 1, 6 and 7 stay sign-extended; the others are read as 0 to
              // 255.
              if ((l > 1) && (l != 6) && (l != 7)) {
                value &= 255;
              }
              index += (numGlyphs - i) << (layout[l] - 1);
            }
          }

          data[d++] = (short)value;
        }

        glyphs[i].setFrameData(data);
      }

      return glyphs;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public final Image loadImage(int id)
  {
    return loadImageData(id, null);
  }

  /**
   * The palette, when given, is swapped into the PNG's PLTE data just for createImage and then
   * swapped back, which restores both bankData and the caller's array. With a null palette both
   * swaps return at once.
   */
  public final Image loadImageData(int id, byte[] palette)
  {
    Image img = null;

    selectBank(id);
    id &= ID_MASK;

    int offset = getOffset(id);
    // A 48-byte palette, for example, replaces the first 16 RGB entries of the PLTE data.
    swapBlock(bankData, offset, palette);
    img = Image.createImage(bankData, offset, recordSizes[id]);
    swapBlock(bankData, offset, palette);

    return img;
  }

  /**
   * Exchanges the bytes of the given block with the PLTE chunk data of the
   * PNG stored at the offset. Calling it twice restores both arrays.
   */
  private void swapBlock(byte[] data, int offset, byte[] block)
  {
    if (block == null)
    {
      return;
    }
    DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data,
      offset, data.length - offset));
    try
    {
      readHeaderLength(ds);
      // headerLength is measured from the PNG start, so adding offset gives the position in the
      // bank array of the first PLTE data byte.
      int index = offset + headerLength;
      for (int j = 0; j < block.length; j++)
      {
        byte b = data[index];
        data[index++] = block[j];
        block[j] = b;
      }
    }
    catch (Exception e)
    {
    }

  }

  // Offset of the PLTE chunk data from the start of the PNG
  private int headerLength;

  /**
   * Skips the PNG signature and the chunks before the PLTE chunk, leaving
   * headerLength at the start of the PLTE data.
   *
   * @return the length of the PLTE chunk, or -1 if IEND comes first
   * @throws IOException
   */
  private int readHeaderLength(DataInputStream ds) throws IOException
  {
    // Example: 8 signature bytes, then an IHDR chunk of length 13 brings headerLength to 16 after
    // its length and type, then 33 after its data and CRC. A following PLTE chunk brings it to 41,
    // the start of the palette data.
    ds.skip(8); // skip PNG signature
    headerLength = 8;
    while (true)
    {
      int length = ds.readInt();
      int type = ds.readInt();
      headerLength += 8;
      if (PLTE_CHUNK_TYPE == type)
      {
        return length;
      }
      else if (IEND_CHUNK_TYPE == type)
      {
        return -1;
      }
      ds.skip(length + 4); // skip data and CRC
      headerLength += length + 4;
    }
  }

  private static final int PLTE_CHUNK_TYPE = 0x504c5445; // 'PLTE'
  private static final int IEND_CHUNK_TYPE = 0x49454e44; // 'IEND'

  /**
   * Returns a new array holding a copy of the record, so the caller can change it without touching
   * the bank.
   */
  public final byte[] getBytes(int id)
  {
    selectBank(id);
    id &= ID_MASK;

    byte[] data = new byte[recordSizes[id]];

    System.arraycopy(bankData, getOffset(id), data, 0, data.length);

    return data;
  }

  /**
   * ByteArrayInputStream reads the bank array directly with no copy. A later bank switch replaces
   * the field but not the array the stream holds.
   */
  public final DataInputStream openStream(int id)
  {
    selectBank(id);
    id &= ID_MASK;

    return new DataInputStream(new ByteArrayInputStream(bankData, getOffset(id),
      recordSizes[id]));
  }


  /*
   * Resource bank implementation
   */

  private int[] recordSizes;
  public byte[] bankFlags;
  /**
   * Records in a bank are stored back to back; getOffset finds a record's start from recordSizes.
   */
  private byte[] bankData;

  /**
   * Sums the sizes of all earlier records, so the cost grows with the id. For sizes {10, 20, 5}
   * and id 2 the offset is 30.
   */
  private int getOffset(int id)
  {
    int offset = 0;
    while ( --id >= 0 )
    {
      offset += recordSizes[id];
    }
    return offset;
  }

  /**
   * -1 means no bank is loaded. Bank 0 stands for a bank given straight to loadBank.
   */
  private int currentBank = -1;

  /**
   * Id 2053 gives bank 2 and, after masking with ID_MASK, record 5. Bank 0 leaves the current bank
   * in place, and so does the bank that is already loaded.
   */
  private void selectBank(int id)
  {
    int bank = id >> 10;
    if ((bank == 0) || (bank == currentBank))
      return;

    // A positive bank is read from the class resource named by its decimal number. If reading
    // fails, the bank is still recorded as current.
    if (bank > 0)
    {
      try
      {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(bank + ""));
        loadBank(stream);
        stream.close();
      }
      catch (Exception e) {}
    }
    else
    {
      loadBank(null);
    }

    currentBank = bank;
  }

  /**
   * Bank format: one byte whose low bit picks 2- or 4-byte sizes, a record count (char),
   * big-endian sizes, one flag byte per record, then an int length and the data. Returns false on
   * null or a read failure.
   */
  public boolean loadBank(DataInputStream stream)
  {
    recordSizes = null;
    bankFlags = null;
    bankData = null;

    if (stream == null)
    {
      currentBank = -1;
      return false;
    }
    // A bank loaded through this call counts as bank 0, so ids below 1024 read from it. selectBank
    // overwrites this value with its own bank number afterwards.
    currentBank = 0;

    try
    {
      // Record sizes, 2 or 4 bytes each
      int sizeLength = ((stream.read() & 1) + 1) << 1;
      // ((b & 1) + 1) << 1 gives 2 when the low bit is clear and 4 when it is set.
      int numRecords = stream.readChar();

      byte[] sizeBytes = new byte[sizeLength * numRecords];
      stream.readFully(sizeBytes);

      recordSizes = new int[numRecords];

      int length = 0;

      for (int i = 0, m = 0; i < recordSizes.length; i++)
      {
        for (int b = sizeLength - 1; b >= 0; m++, b--)
        {
          // Builds each size big-endian: with 2-byte sizes, the bytes 0x01 0x2C give 300.
          recordSizes[i] |= (sizeBytes[m] & 255) << (b << 3);
        }

        length += recordSizes[i];
      }

      // Per-record flags
      bankFlags = new byte[recordSizes.length];
      stream.readFully(bankFlags);

      // Bank data
      bankData = new byte[stream.readInt()];
      stream.readFully(bankData);
    }
    catch (Exception e)
    {
      return false;
    }

    return true;
  }


  /*
   * Text database
   */

  private byte[] textBytes;
  /**
   * Entry i holds the start of string i in textBytes. The last entry is a sentinel placed two
   * bytes past the end of the final string.
   */
  private char[] textOffsets;

  // Text methods

  public final String getText(int stringId)
  {
    // The next offset minus this one also covers the next entry's 2-byte length prefix, which is
    // taken off below. An id outside the table throws from the array access, which happens before
    // the try.
    char offset = textOffsets[stringId];
    int length = textOffsets[stringId + 1] - offset;

    // Exclude the length prefix of the following entry
    if (textOffsets[0] != 0)
    {
      // Once setTextTable has filled the table, the first offset is at least 4, so this condition
      // holds.
      length -= 2;
    }

    try
    {
      return new String(textBytes, offset, length, "UTF-8");
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Keeps a reference to data rather than a copy. Offsets are chars, so all strings must lie
   * within the first 65535 bytes. Parse failures are swallowed.
   */
  public final void setTextTable(byte[] data)
  {
    textBytes = null;
    textOffsets = null;
    if (data == null)
      return;

    try
    {
      int i, len;
      char pos = 2;
      // Layout: a 2-byte count, then each string as a 2-byte length followed by its UTF-8 bytes.
      len = (data[0] << 8) | (data[1] & 255);
      textOffsets = new char[len + 1];
      textBytes = data;

      // Each entry is preceded by its two byte length
      for (i = 0; i < textOffsets.length - 1; i++)
      {
        len = data[pos++] << 8;
        len |= data[pos++] & 255;
        textOffsets[i] = pos;
        pos = (char) (pos + len);
      }
      // Example: "Hi" and "Yes" give offsets 4 and 8 and the sentinel 13. getText(0) returns 8 - 4
      // - 2 = 2 bytes and getText(1) returns 13 - 8 - 2 = 3.
      textOffsets[i] = (char) (pos + 2); // same spacing as a length prefix
    }
    catch (Exception e) {}
  }


  /*
   * General drawing methods
   */

  public static void fillRect(Graphics g, int x, int y, int width, int height)
  {
    g.fillRect(x, y, width, height);
  }

  public void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3,
    int y3)
  {
    g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  /**
   * Draws RGB data; provided to allow subclasses to control the drawing.
   */
  public void drawRgb(Graphics g, int[] rgb, int offset, int scanlength, int x,
    int y, int width, int height, boolean processAlpha)
  {
    // Not static, so a subclass can override how RGB data is drawn.
    drawRgbClipped(g, rgb, offset, scanlength, x, y, width, height,
      processAlpha);
  }

  /**
   * Removes the Graphics' translation values for
   * {@link javax.microedition.lcdui.Graphics#drawRGB(int[], int, int, int, int,
   * int, int, boolean)} and applies them to the coordinates instead.
   */
  public static void drawRgbClipped(Graphics g, int[] rgb, int offset,
    int scanlength, int x, int y, int width, int height, boolean processAlpha)
  {
    // Coordinates are shifted by the translation while it is removed, so the pixels land where a
    // translated call would put them.
    int translateX = g.getTranslateX();
    int translateY = g.getTranslateY();

    g.translate(-translateX, -translateY);
    g.drawRGB(rgb, offset, scanlength, x + translateX, y + translateY, width,
      height, processAlpha);
    g.translate(translateX, translateY);
  }

  /**
   * Shared static flag that drawGradientVertical sets around its call to drawGradient; it changes
   * which axis the colour follows.
   */
  private static boolean verticalGradient;
  private static byte[] ditherTable;

  /**
   * With the flag set, the colour varies along x over the width, and the strip is tiled downward
   * over the height.
   */
  public void drawGradientVertical(Graphics g, int x, int y, int w, int h,
    int argb1, int argb2)
  {
    verticalGradient = true;
    drawGradient(g, x, y, w, h, argb1, argb2);
    verticalGradient = false;
  }

  /**
   * Fills the rectangle with a linear gradient from argb1 to argb2 and ignores alpha in the
   * output. A 4-pixel strip is built once with ordered dithering and then drawn repeatedly to
   * cover the rest of the area. A zero width or height draws nothing.
   */
  public void drawGradient(Graphics g, int x, int y, int w, int h, int argb1,
    int argb2)
  {
    if (w == 0 || h == 0)
      return;

    // Each channel is cut to a multiple of 4, and r2, g2 and b2 hold the signed change from start
    // to end.
    int r1 = (argb1 >> 16) & 0xfc, r2 = ((argb2 >> 16) & 0xfc) - r1;
    int g1 = (argb1 >> 8) & 0xfc, g2 = ((argb2 >> 8) & 0xfc) - g1;
    int b1 = argb1 & 0xfc, b2 = (argb2 & 0xfc) - b1;

    // Built on first use and kept in a static field.
    if (ditherTable == null)
      ditherTable = unpackBytes("\100\0\200\40\240\10\210\50\250\300\100\340\140\310\110\350\150\60\260\20\220\70\270\30\230\360\160\320\120\370\170\330\130\14\214\54\254\4\204\44\244\314\114\354\154\304\104\344\144\74\274\34\234\64\264\24\224\374\174\334\134\364\164\324\124");

    // The colour changes along lineLength; a strip of up to 4 pixels is
    // repeated over the remaining dimension
    int lineLength, remaining;
    if (verticalGradient)
    {
      lineLength = w;
      remaining = h;
    }
    else
    {
      lineLength = h;
      remaining = w;
    }
    // Fewer than 4 pixels in the repeat direction make the strip that thin.
    int stripSize = Math.min(4, remaining);

    int[] pixels = new int[stripSize * lineLength];
    // Render a single strip
    for (int i = 0; i < lineLength; i++)
    {
      // With a line of one pixel, steps stays 1 to avoid dividing by zero, and the start colour is
      // used.
      int steps = Math.max(1, lineLength - 1);
      int red = r1 + r2 * i / steps;
      int green = g1 + g2 * i / steps;
      int blue = b1 + b2 * i / steps;

      // Interpolating between multiples of 4 leaves a remainder of 0 to 3. The dither below
      // decides whether each pixel rounds that remainder up by 4 or drops it.
      int redFrac = red & 3;
      int greenFrac = green & 3;
      int blueFrac = blue & 3;

      red -= redFrac;
      green -= greenFrac;
      blue -= blueFrac;

      // The remainder becomes 0, 64, 128 or 192 for comparison with a table byte from 0 to 255.
      // Example: red 16 to 32 over 9 pixels gives 18 at i = 1, so remainder 2 becomes 128; pixels
      // whose threshold is below 128 get 20, the rest 16.
      redFrac <<= 6;
      greenFrac <<= 6;
      blueFrac <<= 6;

      // Ordered dither of the low bits against the threshold table
      for (int d = 0; d < stripSize; d++)
      {
        // The table is read as 8 by 8; the line position picks one axis and the strip row picks
        // the other, so only rows 0 to 3 apply.
        int threshold = ditherTable[verticalGradient ? ((i & 7) + (d << 3))
          : (d + ((i & 7) << 3))] & 255;
        int r0 = red + (redFrac > threshold ? 4 : 0);
        int g0 = green + (greenFrac > threshold ? 4 : 0);
        int b0 = blue + (blueFrac > threshold ? 4 : 0);

        // A vertical strip is stored as stripSize rows of lineLength pixels; a horizontal strip as
        // lineLength rows of stripSize pixels. Channels are clamped because 252 + 4 would overflow
        // into the next channel.
        pixels[verticalGradient ? (d * lineLength + i) : (d + i * stripSize)] = (0xff << 24)
          | ((r0 <= 255 ? r0 : 255) << 16)
          | ((g0 <= 255 ? g0 : 255) << 8)
          | (b0 <= 255 ? b0 : 255);
      }
    }

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    // The last strip can pass the rectangle (a height of 10 draws strips at 0, 4 and 8), so the
    // clip is narrowed here and the saved clip is restored afterwards.
    g.clipRect(x, y, w, h);

    // Render the strips
    while (remaining > 0)
    {
      if (verticalGradient)
      {
        drawRgbClipped(g, pixels, 0, lineLength, x, y, lineLength, stripSize, false);
      }
      else
      {
        drawRgbClipped(g, pixels, 0, stripSize, x, y, stripSize, lineLength, false);
      }

      remaining -= stripSize;
      if (verticalGradient)
      {
        y += stripSize;
      }
      else
      {
        x += stripSize;
      }
    }

    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }


  /*
   * Sprite font
   */

  private Sprite[] fontGlyphs;
  /**
   * Shared scratch buffer for measure and draw calls; it only grows and is overwritten by each
   * call.
   */
  private char[] charBuffer;
  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  private int fontScale = 1;

  /**
   * Glyph 0's frame height is the line height, glyph 1's the baseline and glyph 2's the advance
   * for characters without a glyph.
   */
  public void setFontGlyphs(Sprite[] glyphs)
  {
    fontGlyphs = glyphs;
    if (fontGlyphs == null)
      return;

    // A frame height of 255 on glyph 3 marks glyphs not yet converted. Setting it to 0 stops a
    // second call from converting them again.
    if (glyphs[3].frameHeight == 255)
    {
      glyphs[3].frameHeight = 0;
      short charCode = 0;
      for (int i = 0; i < glyphs.length; i++)
      {
        Sprite s = glyphs[i];
        // Character codes are stored as deltas: left is the high byte and top the low byte, added
        // to a running total. Deltas (0,32), (0,1) and (1,0) give codes 32, 33 and 289. After
        // this, left and top take the frame position and frameX holds the code that findGlyph
        // searches.
        charCode += (s.left << 8) + (s.top & 255);
        s.left = s.frameX;
        s.top = s.frameY;
        s.frameX = charCode;
      }
    }
  }

  /**
   * Grows only when too short and never shrinks.
   */
  private void ensureCharBuffer(int length)
  {
    if (charBuffer == null || charBuffer.length < length)
    {
      charBuffer = new char[length];
    }
  }

  public int measureString(String s)
  {
    return measureSubstring(s, 0, s.length());
  }

  public int measureSubstring(String s, int offset, int length)
  {
    ensureCharBuffer(length);
    for (int i = 0; i < length; i++)
    {
      charBuffer[i] = s.charAt(offset + i);
    }
    return measureChars(charBuffer, 0, length);
  }

  public int measureChar(char c)
  {
    ensureCharBuffer(1);
    charBuffer[0] = c;
    return measureChars(charBuffer, 0, 1);
  }

  /**
   * With a sprite font, each character adds its glyph's frame width, or the advance from glyph 2
   * when no glyph matches. Otherwise the system font measures it, and an empty run returns 0
   * before the font is asked.
   */
  public int measureChars(char[] chars, int offset, int length)
  {
    // Sprite font
    if (fontGlyphs != null)
    {
      int width = 0;
      int end = offset + length;
      while (offset < end)
      {
        Sprite g = findGlyph(chars[offset++]);
        width += g != null ? g.frameWidth : fontGlyphs[2].frameHeight;
      }
      return width;
    }

    if (length == 0)
    {
      return 0;
    }

    return font.charsWidth(chars, offset, length);
  }

  /**
   * Binary search on frameX read as a char. It needs glyphs sorted by code, which holds when the
   * deltas decoded in setFontGlyphs are never negative.
   */
  private Sprite findGlyph(char c)
  {
    int start = 0;
    int end = fontGlyphs.length - 1;
    while (start <= end)
    {
      int center = (start + end) >> 1;
      char g = (char) fontGlyphs[center].frameX;
      if (g < c)
      {
        start = center + 1;
        continue;
      }
      if (g > c)
      {
        end = center - 1;
        continue;
      }
      return fontGlyphs[center];
    }
    return null;
  }

  /**
   * With a sprite font, the baseline comes from glyph 1's frame height.
   */
  public int getBaseline()
  {
    if (fontGlyphs != null)
    {
      return fontGlyphs[1].frameHeight;
    }
    else
    {
      return font.getBaselinePosition();
    }
  }

  /**
   * With a sprite font, the line height comes from glyph 0's frame height.
   */
  public int getLineHeight()
  {
    if (fontGlyphs != null)
    {
      return fontGlyphs[0].frameHeight;
    }
    else
    {
      return font.getHeight();
    }
  }

  public void drawString(Graphics g, String s, int x, int y, int anchor)
  {
    drawSubstring(g, s, 0, s.length(), x, y, anchor);
  }

  public void drawSubstring(Graphics g, String s, int offset, int length,
    int x, int y, int anchor)
  {
    ensureCharBuffer(length);
    for (int i = 0; i < length; i++)
    {
      charBuffer[i] = s.charAt(offset + i);
    }
    drawChars(g, charBuffer, 0, length, x, y, anchor);
  }

  public void drawStringBuffer(Graphics g, StringBuffer s, int x, int y,
    int anchor)
  {
    int length = s.length();
    ensureCharBuffer(length);
    s.getChars(0, length, charBuffer, 0);
    drawChars(g, charBuffer, 0, length, x, y, anchor);
  }

  /**
   * Turns the anchor into a top-left position, then draws with the sprite font or the system font.
   * VCENTER leaves y unchanged.
   */
  public void drawChars(Graphics g, char[] s, int offset, int length, int x,
    int y, int anchor)
  {
    if ((anchor & Graphics.BASELINE) != 0)
    {
      y -= getBaseline();
    }
    else if ((anchor & Graphics.BOTTOM) != 0)
    {
      y -= getLineHeight();
    }

    // Full width for RIGHT, half width for HCENTER
    if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0)
    {
      // In MIDP, HCENTER is 1 and RIGHT is 8, so the shift is 1 for centred text and 0 for
      // right-aligned text. A width of 40 moves x back 20 or 40.
      x -= measureChars(s, offset, length) >> (anchor & Graphics.HCENTER);
    }

    // Sprite font
    if (fontGlyphs != null)
    {
      int end = offset + length;
      while (offset < end)
      {
        Sprite glyph = findGlyph(s[offset++]);
        if (glyph != null)
        {
          glyph.drawFrame(g, x, y, 0);

          x += glyph.frameWidth;
        }
        else
        {
          x += fontGlyphs[2].frameHeight;
        }
      }

      return;
    }

    if (length != 0)
    {
      if (g.getFont() != font)
        g.setFont(font);
      // x and y are already top-left here, so the system font draws with TOP | LEFT. The font is
      // set only when it differs from the current one.
      g.drawChars(s, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }


  /*
   * Sprite management
   */

  private static final int ID_MASK = 1023;
  /**
   * An entry in spriteIds holds the resource id in its low 15 bits. Bit 15, the sign bit of the
   * short, marks a sprite to keep, and compactSprites tests it with spriteIds[i] < 0.
   */
  private static final int SPRITE_ID_MASK = 0x7fff;
  private static final int FLAG_MASK = 32768;

  /**
   * The parallel arrays below are indexed by row, the position of a sprite's id in spriteIds.
   */
  private short[] spriteIds;
  /**
   * Per animation: first frame index in bits 16 to 31, frame count in the low 10 bits and a 6-bit
   * repetition count at bits 10 to 15.
   */
  private int[][] spriteFrames;
  /**
   * Per frame: bits 0 to 5 pick an entry in frameDurations and bits 6 and 7 give the priority.
   */
  private byte[][] frameData;
  /**
   * Per frame: part-set index in bits 22 to 31, signed x at bits 12 to 21, signed y at bits 2 to
   * 11 and an interpolation flag in bits 0 and 1.
   */
  private int[][] frameOffsets;
  private char[][] frameStarts;
  /**
   * partRanges holds, per part set, the first part (bits 16 and up), the vertex count (bits 8 to
   * 15) and the part count (low 8 bits). partIds holds, per part, an image index, x and y as in
   * frameOffsets, and 2 flip bits.
   */
  private int[][] partRanges, partIds;
  /**
   * Per vertex: signed 11-bit values at bits 21 to 31 and 10 to 20, and an unsigned value in the
   * low bits. vertexAux packs two values, one shifted left by 6.
   */
  private int[][] vertexData;
  private char[][] vertexAux;
  private char[][] frameDurations;
  /**
   * Set only while loadSprite runs so that readPacked and readSignedPacked can read from it.
   */
  private DataInputStream spriteReader;

  /**
   * Does nothing if the id is already loaded; the keep flag is ignored in that check. The id is
   * appended first, so index is the row that each section below adds. Read errors are swallowed.
   */
  public void loadSprite(int id)
  {
    if (spriteIds != null)
    {
      for (int i = 0; i < spriteIds.length; i++)
      {
        if (id == (spriteIds[i] & SPRITE_ID_MASK))
        {
          return;
        }
      }
    }

    // Add sprite
    spriteIds = appendShort(spriteIds, (short)id);
    int index = spriteIds.length - 1;

    try
    {
      spriteReader = openStream(id);

      int numValues;

      /* Animations */

      spriteReader.read(); // skipped header byte
      numValues = spriteReader.readChar();

      spriteFrames = appendIntRow(spriteFrames, numValues);
      int[] animRow = spriteFrames[index];
      // Stores each animation's first frame and frame count; the returned total sizes the frame
      // rows.
      int numFrames = readSpriteOffsets(animRow);

      // Repetition count
      for (int i = 0; i < numValues; i++)
      {
        // Only 6 bits are kept. initSprite reads them back signed, so a stored 63 becomes -1,
        // which advanceSprite treats as repeating without end.
        animRow[i] |= (readSignedPacked() & 0x3f) << 10;
      }

      /* Frames */

      frameData = appendByteRow(frameData, numFrames);
      byte[] frameRow = frameData[index];
      frameOffsets = appendIntRow(frameOffsets, numFrames);
      int[] offsetRow = frameOffsets[index];
      for (int i = 0; i < numFrames; i++)
      {
        numValues = readPacked();

        frameRow[i] = (byte)numValues;
        // The low byte goes to frameData and the high byte becomes the low bits of frameOffsets,
        // which readSpriteCoords then fills with the part-set index and position.
        offsetRow[i] = numValues >> 8;
      }
      readSpriteCoords(offsetRow);

      /* Frame parts */

      numValues = spriteReader.readChar();

      frameStarts = appendCharRow(frameStarts, numValues);
      partRanges = appendIntRow(partRanges, numValues);
      // numValues is now the number of part sets; the returned total is the number of parts.
      int numParts = readSpriteOffsets(partRanges[index]);
      partIds = appendIntRow(partIds, numParts);

      // Two flip bits per part, four parts per packed value
      int[] idRow = partIds[index];
      int packedFlags = 0;
      // Each packed value supplies four parts' flip bits, taken from the high pair down:
      // 0b10010011 gives 2, 1, 0 and 3.
      for (int i = 0, bits = 0; i < numParts; i++)
      {
        if (bits == 0)
        {
          packedFlags = readPacked();
          bits = 8;
        }
        bits -= 2;
        idRow[i] = 3 & (packedFlags >> bits);
      }
      readSpriteCoords(idRow);

      int total = 0;
      for (int i = 0; i < numValues; i++)
      {
        int count = readPacked();

        // The vertex count goes in bits 8 to 15, between the first-part index and the part count,
        // so both counts must stay below 256.
        partRanges[index][i] |= count << 8;

        frameStarts[index][i] = (char)total;
        total += count;
      }

      /* Vector shapes */

      vertexData = appendIntRow(vertexData, total);
      vertexAux = appendCharRow(vertexAux, total);

      int[] dataRow = vertexData[index];
      char[] auxRow = vertexAux[index];

      // Two signed 11-bit values in the upper bits, an unsigned value below
      for (int i = 0; i < total; i++)
      {
        // Each field is read for all vertices before the next field, in the same order as the
        // encoding.
        dataRow[i] = readSignedPacked() << 21;
      }
      for (int i = 0; i < total; i++)
      {
        // Shifting left 21 then right 11 without sign places the signed value's low 11 bits at
        // bits 10 to 20.
        dataRow[i] |= (readSignedPacked() << 21) >>> 11;
      }
      for (int i = 0; i < total; i++)
      {
        dataRow[i] |= readPacked();
      }
      for (int i = 0; i < total; i++)
      {
        auxRow[i] = (char)(readPacked() << 6);
      }
      for (int i = 0; i < total; i++)
      {
        auxRow[i] |= readPacked();
      }

      /* Frame durations */

      numValues = spriteReader.readChar();

      frameDurations = appendCharRow(frameDurations, numValues);
      for (int i = 0; i < numValues; i++)
      {
        frameDurations[index][i] = (char)readPacked();
      }
    }
    catch (Exception e)
    {
    }
    // Cleared on success and on failure alike, so the readers cannot be used outside loading.
    spriteReader = null;
  }

  /**
   * Reads a packed count for each entry, storing the sum of the preceding
   * counts in the upper 16 bits and the count in the lower bits.
   *
   * @return the sum of all counts
   */
  private int readSpriteOffsets(int [] dest)
    throws Exception
  {
    int index = 0;
    for (int i = 0, numValues; i < dest.length; i++)
    {
      numValues = readPacked();

      // Counts 3, 2 and 4 store (0 << 16) | 3, (3 << 16) | 2 and (5 << 16) | 4 and return 9.
      dest[i] = (index << 16) | numValues;

      index += numValues;
    }
    return index;
  }

  /**
   * ORs into each entry an unsigned value at bits 22-31 and two signed
   * 10-bit values (x and y) at bits 12-21 and 2-11.
   */
  private void readSpriteCoords(int [] dest)
    throws Exception
  {
    for (int i = 0, length = dest.length; i < length; )
    {
      dest[i++] |= readPacked() << 22;
    }
    for (int i = 0, length = dest.length; i < length; )
    {
      // Shifting left 22 then right 10 without sign keeps the low 10 bits of the signed value at
      // bits 12 to 21, so the range is -512 to 511.
      dest[i++] |= (readSignedPacked() << 22) >>> 10;
    }
    for (int i = 0, length = dest.length; i < length; )
    {
      dest[i++] |= (readSignedPacked() << 22) >>> 20;
    }
  }

  /**
   * One unsigned byte, with 255 escaping to a 16-bit unsigned value: 0x05 gives 5, and 0xFF 0x01
   * 0x2C gives 300.
   */
  private int readPacked()
    throws Exception
  {
    int value = spriteReader.read();
    return value == 255 ? spriteReader.readChar() : value;
  }

  /**
   * One signed byte, with -128 escaping to a signed 16-bit value: 0x80 0xFE 0x0C gives -500.
   */
  private int readSignedPacked()
    throws Exception
  {
    byte value = spriteReader.readByte();
    return value == -128 ? spriteReader.readShort() : value;
  }


  /*
   * Array manipulation
   */

  private short[] appendShort(short[] array, short element)
  {
    if (array == null)
    {
      array = new short[0];
    }

    // Every append copies the outer array, so each loadSprite call costs time in proportion to the
    // rows already loaded. The row references are shared, not copied.
    short[] temp = new short[array.length + 1];
    System.arraycopy(array, 0, temp, 0, array.length);
    temp[array.length] = element;

    return temp;
  }

  private int[][] appendIntRow(int[][] array, int length)
  {
    if (array == null)
    {
      array = new int[0][];
    }

    int[][] temp = new int[array.length + 1][];
    System.arraycopy(array, 0, temp, 0, array.length);
    temp[array.length] = new int[length];

    return temp;
  }

  private byte[][] appendByteRow(byte[][] array, int length)
  {
    if (array == null)
    {
      array = new byte[0][];
    }

    byte[][] temp = new byte[array.length + 1][];
    System.arraycopy(array, 0, temp, 0, array.length);
    temp[array.length] = new byte[length];

    return temp;
  }

  private char[][] appendCharRow(char[][] array, int length)
  {
    if (array == null)
    {
      array = new char[0][];
    }

    char[][] temp = new char[array.length + 1][];
    System.arraycopy(array, 0, temp, 0, array.length);
    temp[array.length] = new char[length];

    return temp;
  }

  /**
   * Grows to exactly the requested capacity and keeps the old contents; a larger array is returned
   * unchanged.
   */
  private short[] ensureShortCapacity(short[] array, int capacity)
  {
    if (array == null)
    {
      array = new short[0];
    }
    if (capacity > array.length)
    {
      short[] temp = new short[capacity];
      System.arraycopy(array, 0, temp, 0, array.length);
      array = temp;
    }
    return array;
  }


  /*
   * Sprite methods
   */

  public void setSpriteFlag(int id, boolean set)
  {
    // The id must already be loaded: the loop has no end test and stops only on a match.
    for (int i = 0; ; i++)
    {
      if (id == (spriteIds[i] & SPRITE_ID_MASK))
      {
        if (set) spriteIds[i] |= FLAG_MASK;
        else     spriteIds[i] &= SPRITE_ID_MASK;
        break;
      }
    }
  }

  /**
   * Row i of dest becomes the old row named by indices[i]; the rows are shared, not copied.
   */
  private void copyByteRows(byte[][] src, char[] indices, byte[][] dest)
  {
    for (int i = 0; i < indices.length; i++)
      dest[i] = src[indices[i]];
  }

  private void copyCharRows(char[][] src, char[] indices, char[][] dest)
  {
    for (int i = 0; i < indices.length; i++)
      dest[i] = src[indices[i]];
  }

  private void copyIntRows(int[][] src, char[] indices, int[][] dest)
  {
    for (int i = 0; i < indices.length; i++)
      dest[i] = src[indices[i]];
  }

  /**
   * Keeps only the sprites whose keep flag is set and packs their rows to the front, in their old
   * order.
   */
  public void compactSprites()
  {
    // Count the sprites flagged to be kept
    int selectedCount = 0;
    if (spriteIds != null)
    {
      for (int i = 0; i < spriteIds.length; i++)
      {
        if (spriteIds[i] < 0)
          selectedCount++;
      }
    }

    if (selectedCount > 0)
    {
      char[] indices = new char[selectedCount];

      // Collect sprite id indices
      // Shrink the arrays and retain rows with selected sprite ids
      short[] oldSpriteIds = spriteIds;
      // The kept ids still carry the keep flag. spriteState is not changed here, so slots filled
      // before this call still hold the row numbers from before it.
      spriteIds = new short[selectedCount];
      int index = 0;
      for (int i = 0; i < oldSpriteIds.length; i++)
      {
        if (oldSpriteIds[i] < 0)
        {
          indices[index] = (char)i;
          spriteIds[index++] = oldSpriteIds[i];
        }
      }

      /* Sprites */

      int[][] oldSpriteFrames = spriteFrames;
      spriteFrames = new int[selectedCount][];
      copyIntRows(oldSpriteFrames, indices, spriteFrames);

      byte[][] oldFrameData = frameData;
      frameData = new byte[selectedCount][];
      copyByteRows(oldFrameData, indices, frameData);

      int[][] oldFrameOffsets = frameOffsets;
      frameOffsets = new int[selectedCount][];
      copyIntRows(oldFrameOffsets, indices, frameOffsets);

      char[][] oldFrameStarts = frameStarts;
      frameStarts = new char[selectedCount][];
      copyCharRows(oldFrameStarts, indices, frameStarts);

      int[][] oldPartRanges = partRanges;
      partRanges = new int[selectedCount][];
      copyIntRows(oldPartRanges, indices, partRanges);

      int[][] oldPartIds = partIds;
      partIds = new int[selectedCount][];
      copyIntRows(oldPartIds, indices, partIds);

      int[][] oldVertexData = vertexData;
      vertexData = new int[selectedCount][];
      copyIntRows(oldVertexData, indices, vertexData);

      char[][] oldVertexAux = vertexAux;
      vertexAux = new char[selectedCount][];
      copyCharRows(oldVertexAux, indices, vertexAux);

      char[][] oldFrameDurations = frameDurations;
      frameDurations = new char[selectedCount][];
      copyCharRows(oldFrameDurations, indices, frameDurations);
    }
    else
    {
      // With no sprite flagged, every table and all slot state are released.
      spriteIds = null;

      spriteFrames = null;
      frameData = null;
      frameOffsets = null;
      frameStarts = null;
      partRanges = null;
      partIds = null;

      vertexData = null;
      vertexAux = null;
      frameDurations = null;
      spriteState = null;
    }
  }

  /**
   * Eight shorts per slot: row, animation, frame, repetition left, time in the frame, last x, last
   * y and the frame with the highest priority.
   */
  private short[] spriteState;

  /**
   * The sprite must be loaded, because the row search below has no end test. Slot 2, for example,
   * uses spriteState[16] to spriteState[23].
   */
  public void initSprite(int slot, int spriteId, int anim)
  {
    // Retrieve id row
    int row;
    for (row = 0; spriteId != (spriteIds[row] & SPRITE_ID_MASK); row++);

    // Init logic and timing info
    int index = slot << 3;
    spriteState = ensureShortCapacity(spriteState, index + 8);

    spriteState[index++] = (short)row;
    spriteState[index++] = (short)anim;

    spriteState[index++] = 0; // Current frame

    // Shifting left 16 then right 26 reads bits 10 to 15 as a signed 6-bit count.
    spriteState[index++] = (short) ((spriteFrames[row][anim] << 16) >> 26); // Repetition
    spriteState[index++] = 0; // Frame time

    spriteState[index++] = 0; // Last frame X
    spriteState[index++] = 0; // Last frame Y
    spriteState[index++] = 0; // Highest priority frame index
  }

  /**
   * The movement produced by the last advanceSprite call, relative to the position the slot held
   * before that call.
   */
  public int deltaX, deltaY;

  /**
   * Adds timeStep to the slot's time and steps through frames while the time covers the current
   * frame's duration. Returns false once the repetition count reaches zero.
   */
  public boolean advanceSprite(int slot, int timeStep)
  {
    int index = slot << 3;

    // Read information
    int repetition = spriteState[index + 3];
    // A finished animation reports no movement and stays where it is.
    if (repetition == 0)
    {
      deltaX = deltaY = 0;
      return false;
    }

    short row = spriteState[index];
    int frame = spriteState[index + 2];

    // The stored time is read as unsigned.
    int time = timeStep + (spriteState[index + 4] & 65535);
    int lastX = spriteState[index + 5];
    int lastY = spriteState[index + 6];

    int animation = spriteFrames[row][spriteState[index + 1]];
    int startId = animation >>> 16;
    int numFrames = animation & 1023;

    int priorityFrame = frame;
    // If the current frame is the one drawn last time, the bar starts at 0 so any frame reached
    // can replace it. Otherwise the current frame keeps its own priority as the bar.
    int topPriority = frame == spriteState[index + 7] ? 0 : (frameData[row][startId + priorityFrame] >> 6) & 3;

    char duration;
    while (time >= (duration = frameDurations[row][frameData[row][startId + frame] & 63]))
    {
      // Subtract time remaining until next frame
      time -= duration;

      // Determine next appropriate frame
      if (++frame == numFrames)
      {
        // A positive count goes down at the end of each pass, and the final pass holds on the last
        // frame with its time full. A negative count never reaches zero, so it loops without end.
        if (repetition > 0 && --repetition == 0)
        {
          frame--;
          time = duration;
          break;
        }
        frame = 0;

        // Wrapping subtracts the last frame's offset from the last position, so the movement
        // carries over into the next pass instead of jumping back.
        int lastOffset = frameOffsets[row][startId + (numFrames - 1)];
        lastX -= (lastOffset << 10) >> 22;
        lastY -= (lastOffset << 20) >> 22;
      }

      // Using >= means that, among equal priorities, the later frame is the one drawn.
      int priority = (frameData[row][startId + frame] >> 6) & 3;
      if (priority >= topPriority)
      {
        topPriority = priority;
        priorityFrame = frame;
      }
    }

    // Calculate animation
    int current = frameOffsets[row][startId + frame];
    int nextX = (current << 10) >> 22;
    int nextY = (current << 20) >> 22;

    // Interpolate towards the offset of the following frame
    if ((current & 3) > 0 && repetition != 0
      && (frame + 1 != numFrames || repetition != 1))
    {
      int offX;
      int offY;
      int referenced;

      // The last frame moves toward its own offset plus frame 0's offset, which continues the
      // motion into the next pass.
      if (frame + 1 == numFrames)
      {
        offX = (frameOffsets[row][startId + frame] << 10) >> 22;
        offY = (frameOffsets[row][startId + frame] << 20) >> 22;
        referenced = 0;
      }
      else
      {
        offX = 0;
        offY = 0;
        referenced = frame + 1;
      }

      int targetX = offX + ((frameOffsets[row][startId + referenced] << 10) >> 22);
      int targetY = offY + ((frameOffsets[row][startId + referenced] << 20) >> 22);

      // The fraction of the frame that has passed, in 4096ths. From 10 toward 30, with 25 of 100
      // ms gone, the ratio is 1024 and x becomes 10 + (20 * 1024 >> 12) = 15.
      int ratio = (time << 12) / duration;

      nextX += (targetX - nextX) * ratio >> 12;
      nextY += (targetY - nextY) * ratio >> 12;
    }

    // Save delta position
    deltaX = nextX - lastX;
    deltaY = nextY - lastY;

    // Store information
    spriteState[index + 2] = (short)frame;
    spriteState[index + 3] = (short)repetition;
    spriteState[index + 4] = (short)time;
    spriteState[index + 5] = (short)nextX;
    spriteState[index + 6] = (short)nextY;
    spriteState[index + 7] = (short)priorityFrame;

    // The stored values are truncated to shorts.
    return repetition != 0;
  }

  /**
   * Computes the box in sprite coordinates, then moves only its corner to x and y; width and
   * height are unchanged.
   */
  public void getSpriteBounds(Sprite[] images, int slot, int x, int y, int flags, int[] resultBox)
  {
    computeBounds(images, selectSpriteFrame(slot), flags, resultBox);
    resultBox[0] += x;
    resultBox[1] += y;
  }

  /**
   * resultBox receives x, y, width and height covering every part of the chosen part set. It reads
   * currentSprite, so selectSpriteFrame must run first.
   */
  private void computeBounds(Sprite[] images, int start, int flags, int[] resultBox)
  {
    // Decode part data
    int startPart = partRanges[currentSprite][start] >>> 16;

    int[] partValues = partIds[currentSprite];

    int lastPart = startPart + (partRanges[currentSprite][start] & 255);

    int partX, partY, flip;
    int minX, minY, maxX, maxY;
    minX = Integer.MAX_VALUE;
    minY = Integer.MAX_VALUE;
    maxX = Integer.MIN_VALUE;
    maxY = Integer.MIN_VALUE;

    for (int p = startPart; p < lastPart; p++)
    {
      int packed = partValues[p];
      // The caller's flags are XORed with each part's own flip bits.
      flip = (packed & 3) ^ flags;
      int imageIndex = packed >>> 22;
      Sprite img = images[imageIndex];

      // We calculate draw position, mirrored by the flip bits
      partX = img.left + ((packed << 10) >> 22);
      // Mirroring reflects the part about the origin: left 0, offset 5 and width 10 span 5 to 15,
      // and flipped they span -15 to -5.
      if ((flip & 2) != 0)
      {
        partX = -(partX + img.width);
      }
      partY = img.top + ((packed << 20) >> 22);
      if ((flip & 1) != 0)
      {
        partY = -(partY + img.height);
      }

      minX = Math.min(minX, partX);
      minY = Math.min(minY, partY);

      maxX = Math.max(maxX, partX + img.width);
      maxY = Math.max(maxY, partY + img.height);
    }

    resultBox[0] = minX;
    resultBox[1] = minY;
    resultBox[2] = maxX - minX;
    resultBox[3] = maxY - minY;
  }

  /**
   * The part set comes from the slot's animation and its highest-priority frame.
   */
  public void drawSprite(Graphics g, Sprite[] img, int slot, int ax, int ay, int transform)
  {
    int start = selectSpriteFrame(slot);
    drawSpriteParts(g, img, start, ax, ay, transform);
  }

  /**
   * Draws each part of the part set at ax and ay. It reads currentSprite, which selectSpriteFrame
   * sets.
   */
  private void drawSpriteParts(Graphics g, Sprite[] images, int start, int ax, int ay, int flags)
  {
    // Decode part data
    int startPart = partRanges[currentSprite][start] >>> 16;

    int[] partValues = partIds[currentSprite];

    int lastPart = startPart + (partRanges[currentSprite][start] & 255);

    // Draw parts
    int partX, partY;
    for (int p = startPart; p < lastPart; p++)
    {
      // Decode texture information
      int packed = partValues[p];
      partX = (packed << 10) >> 22;
      partY = (packed << 20) >> 22;

      int imageIndex = packed >>> 22;

      // Draw the image alone and compensate
      Sprite img = images[imageIndex];

      // The shared Sprite's offsets are moved only for this draw and restored afterwards, so other
      // users see the values unchanged.
      img.left += partX;
      img.top += partY;
      img.drawFrame(g, ax, ay, (packed & 3) ^ flags);
      img.left -= partX;
      img.top -= partY;
    }
  }

  // Sprite row chosen by selectSpriteFrame
  private int currentSprite;

  /**
   * Sets currentSprite for the part-drawing and bounds methods, then returns the part-set index
   * from bits 22 to 31 of the chosen frame.
   */
  private int selectSpriteFrame(int slot)
  {
    int index = slot << 3;

    // Choose row
    currentSprite = spriteState[index];

    // Selected animation
    short anim = spriteState[index + 1];
    // Uses the highest-priority frame from the last advanceSprite call, not the latest frame.
    int start = (spriteFrames[currentSprite][anim] >>> 16) + spriteState[index + 7]; // Add highest priority frame

    // Choose drawn frame
    int frameId = frameOffsets[currentSprite][start];

    return frameId >>> 22;
  }

  // Hook called while the key state is latched
  private void onFrameEnd() {}


  /*
   * Key input
   */

  private Object lock = new Object();

  /**
   * The position of a key code in this table is its bit number in the key masks. Index 0 is never
   * searched and 0 entries never match, so KEY_NUM5 at index 21 sets bit 1 << 21.
   */
  private static final byte[] keyCodeMap =
  {
    0,
    -1,
    -3,
    KEY_POUND,
    -8,
    -4,
    -2,
    0,
    -5,
    -10,
    KEY_STAR,
    0,
    0,
    0,
    0,
    0,
    KEY_NUM0,
    KEY_NUM1,
    KEY_NUM2,
    KEY_NUM3,
    KEY_NUM4,
    KEY_NUM5,
    KEY_NUM6,
    KEY_NUM7,
    KEY_NUM8,
    KEY_NUM9,
    0,
    -6,
    0,
    -7,
    0,
    0
  };

  /**
   * The latched masks, updated only by latchKeys and read by the game between latches.
   */
  private volatile int keysDown;
  private volatile int keysPressed;
  private volatile int keysReleased;

  /**
   * Filled by key events on the event thread and moved into the latched masks under lock.
   */
  private volatile int pendingDown, pendingHeld, pendingReleased;

  public boolean hasPressedKeys()
  {
    return keysPressed != 0;
  }

  /**
   * Clears pending and latched state; keys held at the time are ORed into pendingReleased.
   */
  public void resetKeyState()
  {
    synchronized (lock)
    {
      pendingDown = 0;
      pendingHeld = 0;
      pendingReleased |= keysDown;
      keysPressed = 0;
      keysDown = 0;
      keysReleased = 0;
    }
  }

  public int getHeldKeys()
  {
    return keysDown;
  }

  public int getPressedKeys()
  {
    return keysPressed;
  }

  /**
   * Call once per frame. A key pressed and released between two calls still appears in both
   * keysPressed and keysDown for one latch, because keysDown includes keysPressed.
   */
  public void latchKeys()
  {
    synchronized (lock)
    {
      keysPressed = pendingDown;
      pendingDown = 0;

      onFrameEnd();

      // Keep only releases of keys that are still marked held
      pendingReleased &= pendingHeld;

      // Released keys are no longer held
      pendingHeld &= ~pendingReleased;

      // Held keys are the keys still held plus those pressed since the last latch.
      keysDown = keysPressed | pendingHeld;
      keysReleased = pendingReleased;

      pendingReleased = 0;
    }
  }

  /**
   * Key code 0 is ignored. A press sets pending press and held bits and cancels a pending release;
   * a release only marks the key as released, and latchKeys clears it from held.
   */
  private void setKeyState(int key, boolean down)
  {
    if(key == 0)
    {
      return;
    }
    synchronized (lock)
    {
      int length = keyCodeMap.length;

      // Find key and update bits
      for (int i = 1; i < length; i++)
      {
        if (keyCodeMap[i] == key)
        {
          final int mask = 1 << i;

          if (down)
          {
            pendingDown |= mask;
            pendingHeld |= mask;
            pendingReleased &= ~mask;
          }
          else
          {
            pendingReleased |= mask;
          }
        }
      }
    }
  }

  /**
   * The first key press after processEvents marked a pause as resumable unpauses, restores sound
   * and asks processEvents to post event 5 on the game thread.
   */
  public void keyPressed(int keyCode)
  {
    if (paused && resumePending)
    {
      paused = false;
      soundOn = savedSoundOn;
      resumeRequested = true;
    }
    // mapKeyCode returns the code unchanged, so the table is matched against the raw code.
    keyCode = mapKeyCode(keyCode);
    setKeyState(keyCode, true);
    super.keyPressed(keyCode);
  }

  public void keyReleased(int keyCode)
  {
    // Update released key code
    keyCode = mapKeyCode(keyCode);
    setKeyState(keyCode, false);
    super.keyReleased(keyCode);
  }

  public void keyRepeated(int keyCode)
  {
    super.keyRepeated(keyCode);
  }

  private int mapKeyCode(int keyCode)
  {
    return keyCode;
  }


  /*
   * Updater
   */

  public Updater updater;

  /**
   * init, preUpdate and prepareScene are empty hooks called from the constructor and the game
   * loop.
   */
  private void init()
  {
  }

  private void preUpdate()
  {
  }

  private final void prepareScene()
  {
  }

  /*
   * Timing
   */

  private int maxFrameTime = 100;

  // Caps the measured frame delay
  public void setMaxFrameTime(int maxFrameTime)
  {
    this.maxFrameTime = maxFrameTime;
  }

  /**
   * frameDelay is the last frame time in ms, capped to 0 to maxFrameTime and raised to
   * targetFrameDelay when a frame finishes early.
   */
  private int frameDelay = 10;
  private int targetFrameDelay = 10;
  private long lastFrameTime;
  /**
   * When set, the next frame reports the target delay instead of a measured time.
   */
  private boolean firstFrame;

  public int getFrameDelay()
  {
    return frameDelay;
  }

  public void resetFrameDelay()
  {
    frameDelay = targetFrameDelay;
    firstFrame = true;
  }


  /*
   * Graphics
   */

  private int screenWidth, screenHeight;
  private int offsetX, offsetY;

  /**
   * rendering is true for a frame on which a full repaint was requested, so paint also draws the
   * borders. paintPending is set by run and cleared by paint, and run waits on it.
   */
  private volatile boolean rendering;
  private volatile boolean repaintRequested;
  private volatile boolean paintPending;

  /**
   * Holds the sound setting while paused, because soundOn is forced false then.
   */
  public boolean savedSoundOn;
  public boolean paused;
  private boolean resumePending;

  /**
   * Only paints frames queued by run. A call while hidden or without graphics asks run to repaint
   * instead.
   */
  public final void paint(Graphics g)
  {
    if (!isShown() || g == null)
    {
      // Ask for repaint from run method
      repaintRequested = true;
      return;
    }

    if (!paintPending)
    {
      return;
    }

    // Center the screen area on a 176x208 display
    if (176 != screenWidth || 208 != screenHeight)
    {
      if (rendering)
      {
        // Bars on the top and bottom
        int barHeight = 208 - screenHeight + 1;
        // Example: a height of 200 gives offsetY 4 and a bar height of (208 - 200 + 1) >>> 1 = 4,
        // with black bars at rows 0 to 3 and 204 to 207.
        barHeight >>>= 1;
        g.setColor(0xff000000);
        if (barHeight > 0)
        {
          if (offsetY > 0)
          {
            g.fillRect(0, 0, 176, offsetY);
          }
          g.fillRect(0, 208 - barHeight, 176, barHeight);
        }

        // Bars on the left and right
        int barWidth = 176 - (screenWidth - 1);
        // Uses the same formula: a width of 170 gives offsetX 3 and bars 3 pixels wide at x 0 and
        // x 173.
        barWidth >>>= 1;
        if (barWidth > 0)
        {
          if (offsetX > 0)
          {
            g.fillRect(0, offsetY, offsetX, screenHeight);
          }
          g.fillRect(176 - barWidth, offsetY, barWidth, screenHeight);
        }
      }
      // Later drawing is relative to the top-left of the centred screen area.
      g.translate(offsetX, offsetY);
    }

    setClipToScreen(g);
    renderScene(g);
    paintPending = false;
  }

  /**
   * Non-positive sizes fall back to 176 by 208. The offsets centre the screen area and force the
   * next frame to be a full repaint.
   */
  public void setScreenSize(int newWidth, int newHeight)
  {
    repaintRequested = true;
    if (newWidth <= 0)
    {
      newWidth = 176;
    }
    if (newHeight <= 0)
    {
      newHeight = 208;
    }
    screenWidth = newWidth;
    screenHeight = newHeight;
    offsetX = 176 - screenWidth;
    offsetY = 208 - screenHeight;
    // For a size larger than the display, the increment before the shift rounds toward zero: width
    // 181 gives -5, then -4, then -2, where -5 >> 1 would give -3.
    if (offsetX < 0)
    {
      offsetX++;
    }
    if (offsetY < 0)
    {
      offsetY++;
    }
    offsetX >>= 1;
    offsetY >>= 1;
  }

  public void setClipToScreen(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  public boolean isRendering()
  {
    return rendering;
  }

  public void requestRepaint()
  {
    repaintRequested = true;
  }


  /*
   * Lifecycle
   */

  public void onLifecycleEvent(int eventType)
  {
    // Event 3 exits only once: it shuts down the updater and notifies the MIDlet that it is
    // destroyed. Events 0, 1 and 2 force a full repaint, reset the frame timing and clear keys.
    // Subclasses can override this to handle others, such as 5.
    if(eventType == 3)
    {
      if(exited)
      {
        return;
      }
      exited = true;
      if (updater != null) updater.shutdown();
      midlet.notifyDestroyed();
    }
    if ((eventType == 0)
      || (eventType == 1)
      || (eventType == 2))
    {
      repaintRequested = true;
      firstFrame = true;
      resetKeyState();
    }
  }

  /**
   * Queued as event 1 for processEvents.
   */
  public final void hideNotify()
  {
    postEvent(1);
  }

  /**
   * Queued as event 2; the game thread starts on the first show.
   */
  public final void showNotify()
  {
    postEvent(2);
    if (gameThread == null)
    {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  private Thread gameThread;
  private volatile boolean running;
  private volatile boolean exited;
  private volatile long eventTime;
  /**
   * The newest event waiting for processEvents, or -1 when none is waiting. A later event
   * overwrites an earlier one.
   */
  private volatile int pendingEvent = -1;
  /**
   * The event last handled by processEvents; it starts at 2.
   */
  private int lastEventState = 2;

  private volatile boolean resumeRequested;
  public volatile boolean updaterBusy;

  /**
   * Ignored after exit. Event 3 is handled at once; events 1 and 2 are queued only once run has
   * started. A hide pauses and mutes right away and cancels a pending resume.
   */
  public void postEvent(int event)
  {
    if(exited)
    {
      return;
    }
    if(event == 3)
    {
      onLifecycleEvent(event);
    } else if (running && (event == 2 || event == 1))
    {
      if (event == 1)
      {
        resumePending = false;

        if(!paused)
        {
          paused = true;
          savedSoundOn = soundOn;
          soundOn = false;
        }
      }
      pendingEvent = event;
      eventTime = System.currentTimeMillis();
    }
  }

  private void processEvents()
  {
    while(pendingEvent != -1)
    {
      // Any queued event first passes through hide handling once, until a show is handled; the
      // updater gets setScreen(-1) while updaterBusy is set.
      if(lastEventState != 1)
      {
        if(updater != null)
        {
          updaterBusy = true;
          updater.setScreen(-1);
          updaterBusy = false;
        }
        onLifecycleEvent(1);
        lastEventState = 1;
      }
      // A queued hide is fully handled by the block above.
      synchronized(gameThread)
      {
        if(pendingEvent == 1)
        {
          pendingEvent = -1;
        }
      }
      // A show is handled only after the event is 750 ms old and the canvas is still shown. The
      // loop checks every 250 ms, so a hide arriving during the wait replaces the show.
      while((pendingEvent == 2) && isShown())
      {
        if(((int)(System.currentTimeMillis() - eventTime)) <
          (250 * 3))
        {
          try
          {
            Thread.sleep(250);
            Thread.yield();
          }
          catch(Exception e)
          {
          }
        }
        else
        {
          // Rechecked under the lock because postEvent may have replaced the event during the
          // wait.
          synchronized(gameThread)
          {
            if(pendingEvent != 2)
            {
              continue;
            }
            pendingEvent = -1;
          }
          if (updater != null)
          {
            updater.setLevel(-1);
          }
          onLifecycleEvent(2);
          // The pause remains until keyPressed sees the next key.
          lastEventState = 2;

          // The next key press resumes from the pause
          resumePending = true;
        }
      }
    }

    // Set by keyPressed and handled here so that event 5 runs on the game thread.
    if (resumeRequested)
    {
      resumeRequested = false;
      onLifecycleEvent(5);
    }
  }

  /**
   * Returns true if the request was made. If the MIDlet says it must exit first, event 3 exits.
   * Any exception returns false.
   */
  public boolean platformRequest(String uri)
  {
    if (updater != null) updater.setLevel(-1);

    try
    {
      if(getMIDlet().platformRequest(uri))
      {
        postEvent(3);
      }
      return true;
    }
    catch(Throwable e)
    {
      return false;
    }
  }

  private final void beforeUpdate()
  {
  }

  private final void afterFrame()
  {
  }

  public byte[] readResource(int id)
  {
    return getBytes(id);
  }

  /**
   * One pass of this loop is one frame: handle events, sleep while hidden, measure and cap timing,
   * update, run the updater, then paint and wait for the paint.
   */
  public final void run()
  {
    running = true;
    onLifecycleEvent(0);

    while (!exited)
    {
      beforeUpdate();

      // Process ui/lifecycle events such as restore
      processEvents();

      if (!isShown())
      {
        try
        {
          Thread.sleep(100);
        }
        catch (Exception e)
        {}
        // Force a frame delay reset when we are resumed
        firstFrame = true;
      }
      else
      {
        long now = System.currentTimeMillis();
        // The first frame after start, show or reset has no previous time to measure from.
        if (firstFrame)
        {
          firstFrame = false;
          frameDelay = targetFrameDelay;
        }
        else
        {
          // Cap frame time
          int nextFrameDelay = (int) (now - lastFrameTime);
          // A negative delay, from a clock that went back, is capped the same way as a long one.
          if (nextFrameDelay > maxFrameTime || nextFrameDelay < 0)
          {
            nextFrameDelay = maxFrameTime;
          }
          frameDelay = nextFrameDelay;

          // Cap frame rate
          if (frameDelay < targetFrameDelay)
          {
            // With the target of 10 ms, the sleep is always at least 10 ms: a frame measured at 4
            // ms sleeps 10, not 6. The frame still reports 10.
            nextFrameDelay = targetFrameDelay - frameDelay;
            if (nextFrameDelay < 10)
            {
              nextFrameDelay = 10;
            }
            frameDelay = targetFrameDelay;
            try
            {
              Thread.sleep(nextFrameDelay);
            }
            catch (Exception e)
            {}
          }
        }
        // Taken before the sleep, so the sleep counts toward the next frame's measured delay.
        lastFrameTime = now;

        afterFrame();

        // Call the pre-update method
        preUpdate();

        // Exit can happen during update or the updater, so it is checked after each of them.
        update();
        if (exited)
        {
          break;
        }

        // Delegate to the updater if one is available
        if (updater != null)
        {
          prepareScene();
          updater.run();
        }

        if (exited)
        {
          break;
        }

        if (isShown())
        {
          // Only a frame with a pending repaint request draws the borders in paint.
          rendering = repaintRequested;
          repaintRequested = false;
          paintPending = true;
          long paintStartTime = System.currentTimeMillis();

          do
          {
            // Queue repaint and block for its completion
            repaint();
            serviceRepaints();

            // If the paint has not finished after 250 ms or the canvas is hidden, the loop gives
            // up and asks for a full repaint on the next frame. Otherwise it yields, sleeps 20 ms
            // and queues the repaint again.
            if (paintPending)
            {
              if ((int) (System.currentTimeMillis() - paintStartTime) > 250
                || !isShown())
              {
                // Set a flag so we attempt to repaint in the next frame
                repaintRequested = true;
                break;
              }
              // Wait for pending repaint to finish
              Thread.yield();
              if (!paintPending)
              {
                break;
              }
              try
              {
                Thread.sleep(20);
              }
              catch (Exception e)
              {}
            }
          }
          while (paintPending);
          paintPending = false;
        }
      }
      Thread.yield();
    }
  }


  /*
   * Constructor
   */

  public GameScreen(MIDlet midlet)
  {
    super();

    this.midlet = midlet;

    // Runs the init hook, then sets the default screen size and offsets.
    init();
    setScreenSize(-1, -1);
  }


  /*
   * Upper case conversion utilities
   */

  private static Hashtable toLowerMap;

  /**
   * Lower-case accented Latin letters mapped to their upper-case forms, for toUpperCase.
   */
  private static Hashtable toUpperMap = new Hashtable();

  static
  {
    toUpperMap.put(new Character('à'), new Character('À'));
    toUpperMap.put(new Character('á'), new Character('Á'));
    toUpperMap.put(new Character('â'), new Character('Â'));
    toUpperMap.put(new Character('ã'), new Character('Ã'));
    toUpperMap.put(new Character('ä'), new Character('Ä'));
    toUpperMap.put(new Character('ç'), new Character('Ç'));
    toUpperMap.put(new Character('è'), new Character('È'));
    toUpperMap.put(new Character('é'), new Character('É'));
    toUpperMap.put(new Character('ê'), new Character('Ê'));
    toUpperMap.put(new Character('ì'), new Character('Ì'));
    toUpperMap.put(new Character('í'), new Character('Í'));
    toUpperMap.put(new Character('î'), new Character('Î'));
    toUpperMap.put(new Character('ñ'), new Character('Ñ'));
    toUpperMap.put(new Character('ò'), new Character('Ò'));
    toUpperMap.put(new Character('ó'), new Character('Ó'));
    toUpperMap.put(new Character('ô'), new Character('Ô'));
    toUpperMap.put(new Character('õ'), new Character('Õ'));
    toUpperMap.put(new Character('ö'), new Character('Ö'));
    toUpperMap.put(new Character('ù'), new Character('Ù'));
    toUpperMap.put(new Character('ú'), new Character('Ú'));
    toUpperMap.put(new Character('û'), new Character('Û'));
    toUpperMap.put(new Character('ü'), new Character('Ü'));

    // Upper-case accented letters mapped to lower case; the shown methods only read toUpperMap.
    toLowerMap = new Hashtable();
    toLowerMap.put(new Character('À'), new Character('à'));
    toLowerMap.put(new Character('Á'), new Character('á'));
    toLowerMap.put(new Character('Ã'), new Character('ã'));
    toLowerMap.put(new Character('Ä'), new Character('ä'));
    toLowerMap.put(new Character('Ç'), new Character('ç'));
    toLowerMap.put(new Character('È'), new Character('è'));
    toLowerMap.put(new Character('É'), new Character('é'));
    toLowerMap.put(new Character('Ê'), new Character('ê'));
    toLowerMap.put(new Character('Ì'), new Character('ì'));
    toLowerMap.put(new Character('Í'), new Character('í'));
    toLowerMap.put(new Character('Î'), new Character('î'));
    toLowerMap.put(new Character('Ó'), new Character('ó'));
    toLowerMap.put(new Character('Õ'), new Character('õ'));
    toLowerMap.put(new Character('Ú'), new Character('ú'));
    toLowerMap.put(new Character('Ü'), new Character('ü'));
  }

  /**
   * The map is checked first, then ASCII uses Character.toUpperCase, and any other character is
   * returned unchanged. 'é' gives 'É', 'q' gives 'Q', and 'ß' stays 'ß'.
   */
  public static char toUpperCase(char c)
  {
    char result = c;

    Character uc = (Character) toUpperMap.get(new Character(c));
    if (uc != null)
    {
      result = uc.charValue();
    }
    else if (c <= 127)
    {
      result = Character.toUpperCase(c);
    }

    return result;
  }

  /**
   * Converts each character with toUpperCase, so the result has the same length as s.
   */
  public static String toUpperString(String s)
  {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      sb.append(toUpperCase(s.charAt(i)));
    }

    return sb.toString();
  }
}
