/*
 * Stand-in for the phone's Nokia UI API: DirectGraphics over MIDP 2.0's
 * Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
  public static DirectGraphics getDirectGraphics(final Graphics g)
  {
    return new DirectGraphics()
    {
      public void drawImage(Image img, int x, int y, int anchor, int manipulation)
      {
        int transform;
        // Rotations are ignored here; Nokia's DirectGraphics also rotates by 90, 180 and 270.
        switch (manipulation & 0x6000)
        {
          case 0x2000: transform = Sprite.TRANS_MIRROR; break;
          case 0x4000: transform = Sprite.TRANS_MIRROR_ROT180; break;
          case 0x6000: transform = Sprite.TRANS_ROT180; break;
          default: transform = Sprite.TRANS_NONE;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
      }
    };
  }
}
