import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.WindowManager;

import org.junit.Test;

public class RedAndBlueTest {

	@Test
	public void showsTheGradientFromTheMenuCommand() {
		new Red_And_Blue().run("");
		ImagePlus imp = WindowManager.getImage("Red and Blue");
		assertEquals(ImagePlus.COLOR_RGB, imp.getType());
		assertEquals(400, imp.getWidth());
		assertEquals(400, imp.getHeight());
		// The index is y × 400 + x, and the mask drops the alpha byte; row and column 200 give 127
		// (0x7f).
		int[] pixels = (int[]) imp.getProcessor().getPixels();
		// red 0 on the top row and 255 on the bottom one; blue 0 on the left column and 255 on the right
		assertEquals(0x000000, pixels[0] & 0xffffff);
		assertEquals(0x0000ff, pixels[399] & 0xffffff);
		assertEquals(0xff0000, pixels[399 * 400] & 0xffffff);
		assertEquals(0xff00ff, pixels[399 * 400 + 399] & 0xffffff);
		assertEquals(0x7f007f, pixels[200 * 400 + 200] & 0xffffff);
		imp.close();
	}
}
