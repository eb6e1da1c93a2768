/*
 * Drives the Gunmetry_ver010 plug-in through its Swing window and checks the tab-separated rows it
 * writes to its Results window and the "Images" stack it shows. The tests share static state on
 * Gunmetry_ver010 (mainFrame, twResult, waterDialog), so each one starts from a fresh start() and
 * is torn down by close(). The helpers find buttons and combo boxes in the frame, read the last
 * Results row and count rows. One test calls segment directly and reads the private Morphology
 * field; the last one checks FirstInFirstOut on its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ByteProcessor;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GunmetryTest {

	static final Color NUCLEUS = new Color(80, 60, 120);
	// Four nuclei apart and two that touch.
	static final int[][] CENTRES = {{30, 30}, {100, 40}, {160, 100}, {170, 30}, {60, 110}, {84, 110}};

	Gunmetry_ver010 plugin;

	@Before
	public void start() {
		// Closing every window first lets getImage("Images") and getImageCount start from nothing
		// left by an earlier test.
		WindowManager.closeAllWindows();
		plugin = new Gunmetry_ver010();
		plugin.run("");
	}

	@After
	public void close() {
		JFrame frame = Gunmetry_ver010.mainFrame;
		// Sending WINDOW_CLOSING before dispose gives the frame's closing listeners a chance to
		// run, which dispose alone would not.
		frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		frame.dispose();
		WindowManager.closeAllWindows();
	}

	static ImagePlus cells(String title, int[][] centres) {
		Color[] colours = new Color[centres.length];
		java.util.Arrays.fill(colours, NUCLEUS);
		return Cells.image(title, 200, 150, 12, centres, colours, 0);
	}

	static String[] lastRow() {
		// trim drops the trailing newline, so the last element is the final row, and its columns
		// are split on tabs.
		String[] lines = Gunmetry_ver010.twResult.getTextPanel().getText().trim().split("\n");
		return lines[lines.length - 1].split("\t");
	}

	static void chooseAnalysis(int index) {
		// Sets every combo box in the content pane; the batch tests use index 1.
		for (Component c : Gunmetry_ver010.mainFrame.getContentPane().getComponents()) {
			if (c instanceof JComboBox) {
				((JComboBox) c).setSelectedIndex(index);
			}
		}
	}

	static int rows() {
		// An empty panel still counts as one row, because "".split("\n") has one element; tests
		// compare only differences, so this offset cancels.
		return Gunmetry_ver010.twResult == null ? 0 : Gunmetry_ver010.twResult.getTextPanel().getText().trim().split("\n").length;
	}

	@Test
	public void singleCountsTheNucleiAndShowsTheImages() {
		JFrame frame = Gunmetry_ver010.mainFrame;
		// A second run must reuse the static mainFrame instead of opening another window.
		new Gunmetry_ver010().run("");
		assertSame("a second start keeps the window", frame, Gunmetry_ver010.mainFrame);
		assertTrue(Gunmetry_ver010.waterDialog.isShowing());
		cells("cells", CENTRES).show();
		Cells.button(frame, "ANALYZE").doClick();

		String[] row = lastRow();
		assertEquals("cells", row[0]);
		assertEquals("6", row[1]);
		// six disks of about 450 pixels in 200x150
		double area = Double.parseDouble(row[3]);
		assertTrue(row[3], area > 400 && area < 480);
		// Column 2 is six times the area over 300: with an area of 450 that gives 9.
		assertEquals(6 * area / 300.0, Double.parseDouble(row[2]), 0.1);
		assertTrue(row[4], Double.parseDouble(row[4]) < 10);
		// equal sizes fall in one bin: no entropy
		assertEquals("0.0000", row[5]);
		assertEquals("0.0000", row[6]);

		// Each analysed image adds four labelled slices to this stack.
		ImagePlus images = WindowManager.getImage("Images");
		assertEquals(4, images.getStackSize());
		assertEquals("Original: cells", images.getStack().getSliceLabel(1));
		assertEquals("Segmentation: cells", images.getStack().getSliceLabel(2));
		assertEquals("Background: cells", images.getStack().getSliceLabel(3));
		assertEquals("Neighbors: cells", images.getStack().getSliceLabel(4));
	}

	@Test
	public void entropiesFollowTheSizesOfNearestNeighbours() {
		// Two large nuclei and a small one in a row; the middle one is nearest to the small one.
		ImagePlus imp = cells("sizes", new int[0][]);
		imp.getProcessor().setColor(NUCLEUS);
		imp.getProcessor().fillOval(14, 59, 32, 32);
		imp.getProcessor().fillOval(84, 59, 32, 32);
		imp.getProcessor().fillOval(142, 67, 16, 16);
		imp.show();
		Cells.button(Gunmetry_ver010.mainFrame, "ANALYZE").doClick();
		String[] row = lastRow();
		assertEquals("3", row[1]);
		assertTrue(row[4], Double.parseDouble(row[4]) > 250);
		// sizes in units of the mean: 1, 1, 0; neighbours: large to large, large to small, small
		// to large
		assertEquals("0.9183", row[5]);
		// 0.6667 equals the entropy of the three equally likely neighbour pairs, log2 3 = 1.585,
		// minus the size entropy 0.918.
		assertEquals("0.6667", row[6]);
	}

	@Test
	public void segmentationLabelsEveryPixel() throws Exception {
		plugin.segment("two", cells("two", new int[][] {{88, 75}, {112, 75}}).getProcessor());
		// mo is private, so it is read through reflection after segment has filled it.
		Field field = Gunmetry_ver010.class.getDeclaredField("mo");
		field.setAccessible(true);
		Morphology mo = (Morphology) field.get(plugin);
		boolean[] seen = new boolean[2];
		// Two nuclei must give exactly two zone labels, 0 and 1, with none left unassigned.
		for (int pn = 0; pn < mo.imageSize; pn++) {
			assertTrue("pixel " + pn + " is " + mo.cluster[pn], mo.cluster[pn] == 0 || mo.cluster[pn] == 1);
			seen[mo.cluster[pn]] = true;
		}
		assertTrue(seen[0] && seen[1]);
		// the touching pair is split between the centres, and each zone holds its own nucleus
		assertTrue(mo.cluster[75 * 200 + 80] != mo.cluster[75 * 200 + 120]);
		// The gradient is zero at (80,75), 8 pixels from a centre, and positive at (10,75), out in
		// the background.
		assertEquals(0, mo.gradient[75 * 200 + 80]);
		assertTrue(mo.gradient[75 * 200 + 10] > 0);
	}

	@Test
	public void batchGivesOneRowForEachImage() throws Exception {
		File dir = Files.createTempDirectory("gunmetry").toFile();
		Cells.save(cells("a", CENTRES), dir.getPath());
		String b = Cells.save(cells("b", new int[][] {{50, 50}, {150, 100}}), dir.getPath());
		// The gray image sits in the same folder; the expected two new rows show it is skipped.
		Cells.save(new ImagePlus("gray", new ByteProcessor(20, 20)), dir.getPath());
		int before = rows();
		chooseAnalysis(1);
		Cells.clickAndChoose(Cells.button(Gunmetry_ver010.mainFrame, "ANALYZE"), b);
		assertEquals(before + 2, rows());
		String text = Gunmetry_ver010.twResult.getTextPanel().getText();
		assertTrue(text, text.contains("a.tif\t6\t") && text.contains("b.tif\t2\t"));
		// Eight slices are four for each of the two RGB images.
		assertEquals(8, WindowManager.getImage("Images").getStackSize());
	}

	@Test
	public void leavesWhatIsNotAnRGBImageAlone() throws Exception {
		int before = rows();
		new ImagePlus("gray", new ByteProcessor(50, 50)).show();
		Cells.button(Gunmetry_ver010.mainFrame, "ANALYZE").doClick();
		assertEquals(before, rows());
		assertNull(WindowManager.getImage("Images"));
		WindowManager.closeAllWindows();
		// after a run that showed its images
		ImagePlus imp = cells("cells", CENTRES);
		imp.show();
		Cells.button(Gunmetry_ver010.mainFrame, "ANALYZE").doClick();
		imp.close();
		WindowManager.getImage("Images").close();
		before = rows();
		new ImagePlus("gray", new ByteProcessor(50, 50)).show();
		Cells.button(Gunmetry_ver010.mainFrame, "ANALYZE").doClick();
		WindowManager.getCurrentImage().close();
		// with no image open, a file that is not RGB; in Batch, its folder holds no RGB image
		File dir = Files.createTempDirectory("gray").toFile();
		String gray = Cells.save(new ImagePlus("gray", new ByteProcessor(20, 20)), dir.getPath());
		Cells.clickAndChoose(Cells.button(Gunmetry_ver010.mainFrame, "ANALYZE"), gray);
		assertEquals(before, rows());
		chooseAnalysis(1);
		Cells.clickAndChoose(Cells.button(Gunmetry_ver010.mainFrame, "ANALYZE"), null);
		// as on the first run, when there is no Results window yet
		Gunmetry_ver010.twResult.dispose();
		// Clearing the static reference recreates the state before any Results window exists.
		Gunmetry_ver010.twResult = null;
		Cells.clickAndChoose(Cells.button(Gunmetry_ver010.mainFrame, "ANALYZE"), gray);
		// A non-RGB file must not create a Results window.
		assertNull(Gunmetry_ver010.twResult);
		assertEquals(0, WindowManager.getImageCount());
	}

	@Test
	public void watershedUncheckedHidesTheAnimationAndDisposeClosesTheImages() {
		for (Component c : Gunmetry_ver010.mainFrame.getContentPane().getComponents()) {
			if (c instanceof JCheckBox && ((JCheckBox) c).getText().equals("Watershed")) {
				((JCheckBox) c).setSelected(false);
			}
		}
		cells("cells", CENTRES).show();
		Cells.button(Gunmetry_ver010.mainFrame, "ANALYZE").doClick();
		assertFalse(Gunmetry_ver010.waterDialog.isShowing());
		assertEquals("6", lastRow()[1]);
		Cells.button(Gunmetry_ver010.mainFrame, "DISPOSE").doClick();
		assertEquals(0, WindowManager.getImageCount());
	}

	@Test
	public void queueReplaysWhatWasTakenSinceTheMarker() {
		// The queue takes four items although it is built with 2.
		FirstInFirstOut fifo = new FirstInFirstOut(2);
		fifo.add(1);
		assertEquals(1, fifo.get());
		fifo.setMarker();
		for (int i = 2; i <= 4; i++) {
			fifo.add(i);
		}
		assertEquals(2, fifo.get());
		assertEquals(3, fifo.get());
		// Rewinding restores the items taken since setMarker, so 2, 3 and 4 come out again in
		// order.
		fifo.rewindToMarker();
		assertEquals(3, fifo.getSize());
		assertEquals(2, fifo.toArray()[0]);
		assertEquals(2, fifo.get());
		assertEquals(3, fifo.get());
		assertEquals(4, fifo.get());
		assertTrue(fifo.isEmpty());
	}
}
