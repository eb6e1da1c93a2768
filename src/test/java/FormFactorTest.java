/*
 * Checks the form factor plugins on regions built from masks: disks and rectangles made by the
 * helpers, a single pixel and an L shape. The expected values follow 4·π·area / outline², so a
 * disk comes near 1, a square gives π/4 and a long thin rectangle less. The SKIZ variant is
 * expected to give one value per zone and to hand back the same list object on a later call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import jp.sourceforge.sos.gunmetry.main.Region;

import org.junit.Test;

public class FormFactorTest {

	/**
	 * The box has side 2r+1 and keeps the pixels within r of its centre; r=20 gives a 41×41 box.
	 */
	static Region disk(int radius) {
		int size = 2 * radius + 1;
		boolean[] unmask = new boolean[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				unmask[x + y * size] = (x - radius) * (x - radius) + (y - radius) * (y - radius) <= radius * radius;
			}
		}
		return new Region(size, size, unmask);
	}

	static Region rectangle(int width, int height) {
		boolean[] unmask = new boolean[width * height];
		java.util.Arrays.fill(unmask, true);
		return new Region(width, height, unmask);
	}

	@Test
	public void regionFormFactorIsHighestForTheDisk() {
		Region[] nuclei = {disk(20), rectangle(40, 40), rectangle(60, 6)};
		ArrayList<Double> result = new RegionFormFactor().analyze(nuclei, new Region[0]);
		assertEquals(3, result.size());
		// The tolerance is wide because the disk is drawn on a pixel grid.
		assertEquals(1.0, result.get(0), 0.25);
		// a square's outline takes 40 steps a side: 4*pi*1600 / 160^2
		assertEquals(Math.PI / 4, result.get(1), 1e-9);
		assertTrue(result.get(2) < result.get(1));
	}

	@Test
	public void skizFormFactorAnalysesTheZonesOnceAndKeepsItsOwnList() {
		RegionFormFactor plugin = new SKIZFormFactor();
		Region[] nuclei = {disk(5)};
		Region[] skiz = {rectangle(30, 30), disk(12)};
		ArrayList<Double> result = plugin.analyze(nuclei, skiz);
		assertEquals(2, result.size());
		assertTrue(result.get(1) > result.get(0));
		// The second call, with no zones, is expected to return the very list object of the first.
		assertSame(result, plugin.analyze(nuclei, new Region[0]));
	}

	@Test
	public void outlineOfOnePixelAndOfAShapeOnItsBoxEdge() {
		// one pixel grows to a cross of 5 whose outline takes 4 diagonal steps: 4*pi/16
		ArrayList<Double> one = new RegionFormFactor().analyze(new Region[] {rectangle(1, 1)}, null);
		assertEquals(Math.PI / 4, one.get(0), 1e-9);
		// an L whose pixels lie on every edge of its box
		boolean[] l = new boolean[9];
		// In the 3×3 box these are the left column and the bottom row, so (0,0) touches the top
		// edge and (2,2) the right edge.
		l[0] = l[3] = l[6] = l[7] = l[8] = true;
		ArrayList<Double> shape = new RegionFormFactor().analyze(new Region[] {new Region(3, 3, l)}, null);
		assertTrue(shape.get(0) > 0 && shape.get(0) < Math.PI / 4);
	}
}
