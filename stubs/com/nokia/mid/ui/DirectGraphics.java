/*
 * Stand-in for the phone's Nokia UI API: drawing with flips.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
  // Manipulation 0x2000 flips horizontally, 0x4000 vertically
  void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
