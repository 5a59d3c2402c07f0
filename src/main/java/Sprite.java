import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A rectangular frame cut out of a shared image, drawable with
 * optional horizontal and vertical flipping.
 **/
public class Sprite {
	private Image image;
	public short left, top;
	public short width, height;
	public short frameX, frameY;
	public short frameWidth, frameHeight;
	public short offsetX, offsetY;

	/**
	 * Nokia direct graphics transforms indexed by flip state:
	 * bit 1 flips vertically, bit 2 flips horizontally.
	 **/
	public static final short[] flipTransforms = {
		0, 16384, 8192, 24576
	};

	/**
	 * Constructor
	 * Assigns the provided image.
	 **/
	public Sprite(Image image) {
		this.image = image;
	}

	/**
	 * Assign location data to the sprite.
	 **/
	public void setFrameData(short[] frameData) {
		this.left = frameData[0];
		this.top = frameData[1];
		this.offsetX = frameData[2];
		this.offsetY = frameData[3];
		this.width = frameData[4];
		this.height = frameData[5];
		this.frameX = frameData[6];
		this.frameY = frameData[7];
		this.frameWidth = frameData[8];
		this.frameHeight = frameData[9];
	}

	/**
	 * Draw this sprite.
	 **/
	public void drawFrame(Graphics g, int x, int y, int flip) {
		// When flipped, the frame is mirrored about the anchor, so x moves left by left + width,
		// e.g. left 3, width 10 gives x - 13.
		x += ((flip & 2) == 0? this.left : -(this.left + this.width));
		y += ((flip & 1) == 0? this.top : -(this.top + this.height));

		// Save the current clip.
		int clipX = g.getClipX(), clipY = g.getClipY();
		int clipW = g.getClipWidth(), clipH = g.getClipHeight();
		// Translation is only undone for flipped drawing.
		int translateX = 0, translateY = 0;

		// The translation is read only for flipped frames, because only the direct graphics path
		// has it cleared.
		if (flip != 0) {
			translateX = g.getTranslateX();
			translateY = g.getTranslateY();
		}

		if (translateX != 0 || translateY != 0) {
			// Clear any translation to ensure correct drawing.
			g.translate(-translateX, -translateY);
			// Adjust coordinates by the translation shift.
			x += translateX;
			y += translateY;
			// The clip is re-applied in untranslated coordinates so it still covers the same
			// screen area.
			g.setClip(clipX + translateX, clipY + translateY, clipW, clipH);
		}

		// Clipping to the frame keeps the rest of the shared image from being drawn.
		g.clipRect(x, y, this.width, this.height);
		x += (flip & 2) == 0 ?
			-this.offsetX :
			this.offsetX + this.width - this.image.getWidth();
		y += (flip & 1) == 0 ?
			-this.offsetY :
			this.offsetY + this.height - this.image.getHeight();

		// Flipped frames are drawn through Nokia direct graphics.
		if (flip == 0) {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			DirectUtils.getDirectGraphics(g).drawImage(image, x, y,
				Graphics.TOP | Graphics.LEFT, flipTransforms[flip]
			);
		}

		// The translation is restored before the clip so the saved clip is set in translated
		// coordinates again.
		if (flip != 0 && (translateX != 0 || translateY != 0)) {
			g.translate(translateX, translateY);
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}
}
