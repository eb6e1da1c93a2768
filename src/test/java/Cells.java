import ij.ImagePlus;
import ij.io.FileSaver;
import ij.Macro;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Window;
import java.util.Random;

import javax.swing.AbstractButton;

/*
 * Test images of round nuclei on a light background, and the clicks a user makes.
 */
class Cells {

	// Disks of the given colours (one per centre) on a light background; noise > 0 adds that much
	// grain to every channel, as a camera would.
	static ImagePlus image(String title, int width, int height, int radius, int[][] centres, Color[] colours, int noise) {
		ColorProcessor cp = new ColorProcessor(width, height);
		cp.setColor(new Color(235, 235, 235));
		cp.fill();
		for (int i = 0; i < centres.length; i++) {
			cp.setColor(colours[i]);
			cp.fillOval(centres[i][0] - radius, centres[i][1] - radius, 2 * radius, 2 * radius);
		}
		if (noise > 0) {
			// Fixed seed: the same grain, and so the same counts, on every run.
			Random random = new Random(1);
			int[] pixels = (int[]) cp.getPixels();
			for (int i = 0; i < pixels.length; i++) {
				int n = random.nextInt(2 * noise + 1) - noise;
				int value = 0xff000000;
				// Red, green and blue each get the same offset, clamped to 0..255, and alpha stays
				// opaque: 250 + 10 gives 255.
				for (int shift = 0; shift <= 16; shift += 8) {
					value |= Math.max(0, Math.min(255, ((pixels[i] >> shift) & 0xff) + n)) << shift;
				}
				pixels[i] = value;
			}
		}
		return new ImagePlus(title, cp);
	}

	static String save(ImagePlus imp, String dir) {
		String path = dir + "/" + imp.getTitle() + ".tif";
		new FileSaver(imp).saveAsTiff(path);
		return path;
	}

	static AbstractButton button(Container container, String text) {
		// Depth first; the first match wins, null if none.
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton b = button((Container) c, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	// Clicks as a user who then picks the file at path in the open dialog, or cancels it when path
	// is null; what the click throws fails the test.
	static void clickAndChoose(final AbstractButton button, final String path) throws InterruptedException {
		// Lets the click's thread hand back what it threw.
		final Throwable[] thrown = new Throwable[1];
		// Named Run$_test, as ImageJ reads macro options only on threads whose names start with
		// Run$_.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					if (path != null) {
						Macro.setOptions("path=[" + path + "]");
					}
					button.doClick();
				} catch (Throwable e) {
					thrown[0] = e;
				}
			}
		}, "Run$_test");
		t.start();
		while (t.isAlive()) {
			for (Window w : Window.getWindows()) {
				// Disposes any file dialog still showing, which cancels it when no path was given;
				// polled every 100 ms.
				if (w instanceof FileDialog && w.isShowing()) {
					w.dispose();
				}
			}
			t.join(100);
		}
		if (thrown[0] != null) {
			// Rethrown here so JUnit sees it on the test thread.
			throw new AssertionError(thrown[0]);
		}
	}
}
