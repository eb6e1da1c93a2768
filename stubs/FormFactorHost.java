/*
 * Stand-in for the program that loads the form-factor analysis plug-ins, which is not available.
 * It does that program's part and no more: it reads a label image of nuclei and one of their SKIZ
 * zones (each grey level above 0 is one region), builds the Region arrays and prints what
 * RegionFormFactor and SKIZFormFactor return.
 * Run, with the built classes and ImageJ on the class path:
 *   java -cp plugins/Gunma_Plugins.jar:<ij.jar> stubs/FormFactorHost.java nuclei.tif skiz.tif
 */
import ij.IJ;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import jp.sourceforge.sos.gunmetry.common.AnalysisPlugin;
import jp.sourceforge.sos.gunmetry.main.Region;

public class FormFactorHost {

	public static void main(String[] args) throws Exception {
		Region[] nuclei = readRegions(args[0]);
		Region[] skiz = readRegions(args[1]);
		for (String name : new String[] {"RegionFormFactor", "SKIZFormFactor"}) {
			AnalysisPlugin plugin = (AnalysisPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
			ArrayList<Double> result = plugin.analyze(nuclei, skiz);
			System.out.println(name + ": " + result);
		}
	}

	// One region for each grey level above 0, in the order of the levels.
	static Region[] readRegions(String path) {
		ImageProcessor ip = IJ.openImage(path).getProcessor();
		Map<Integer, int[]> boxes = new TreeMap<>(); // level -> minX, minY, maxX, maxY
		for (int y = 0; y < ip.getHeight(); y++) {
			for (int x = 0; x < ip.getWidth(); x++) {
				int level = ip.get(x, y);
				if (level > 0) {
					int[] b = boxes.get(level);
					if (b == null) {
						boxes.put(level, b = new int[] {x, y, x, y});
					}
					b[0] = Math.min(b[0], x);
					b[1] = Math.min(b[1], y);
					b[2] = Math.max(b[2], x);
					b[3] = Math.max(b[3], y);
				}
			}
		}
		Region[] regions = new Region[boxes.size()];
		int i = 0;
		for (Map.Entry<Integer, int[]> e : boxes.entrySet()) {
			int[] b = e.getValue();
			int width = b[2] - b[0] + 1;
			int height = b[3] - b[1] + 1;
			boolean[] unmask = new boolean[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					unmask[x + y * width] = ip.get(b[0] + x, b[1] + y) == e.getKey();
				}
			}
			regions[i++] = new Region(width, height, unmask);
		}
		return regions;
	}
}
