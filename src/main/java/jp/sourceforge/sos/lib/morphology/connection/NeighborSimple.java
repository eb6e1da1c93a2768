package jp.sourceforge.sos.lib.morphology.connection;

//近傍画素のオフセット表
public class NeighborSimple {

	/*
	 * The eight directions go clockwise round the circle from the upper right: 0 upper right,
	 * 1 right, 2 lower right, 3 down, 4 lower left, 5 left, 6 upper left, 7 up. Adding 4 gives the
	 * opposite step, and the odd directions are the 4-neighbours: right, down, left, up.
	 */
	private static final int[] DX = {1, 1, 1, 0, -1, -1, -1, 0};
	private static final int[] DY = {-1, 0, 1, 1, 1, 0, -1, -1};

	private int width;
	private int height;
	// [0] 4-connectivity, [1] 8-connectivity; then one table for each way a pixel can touch the
	// image's edges (left, right, top, bottom as bits).
	private int[][][] dir = new int[2][16][];
	private int[][][] exist = new int[2][16][];
	/**
	 * 8-connectivity until set4 is called.
	 */
	private int connection = 1;

	public NeighborSimple(int width, int height) {
		this.width = width;
		this.height = height;
		for (int c = 0; c < 2; ++c) {
			// Step 2 takes the odd directions, the 4-neighbours; step 1 takes all eight.
			int step = (c == 0) ? 2 : 1;
			for (int edge = 0; edge < 16; ++edge) {
				int[] d = new int[8 / step];
				int n = 0;
				for (int i = step - 1, k = 0; i < 8; i += step, ++k) {
					boolean out = (DX[i] < 0 && (edge & 1) != 0) || (DX[i] > 0 && (edge & 2) != 0)
						|| (DY[i] < 0 && (edge & 4) != 0) || (DY[i] > 0 && (edge & 8) != 0);
					if (!out) {
						// Row-major offset; a step out of the image stays 0 in dir, pointing at
						// the pixel itself.
						d[k] = DX[i] + DY[i] * width;
						++n;
					}
				}
				dir[c][edge] = d;
				exist[c][edge] = new int[n];
				for (int k = 0, m = 0; k < d.length; ++k) {
					// exist keeps only the steps that stay in the image.
					if (d[k] != 0) exist[c][edge][m++] = d[k];
				}
			}
		}
	}

	public void set4() {
		connection = 0;
	}

	public void set8() {
		connection = 1;
	}

	private int edge(int pn) {
		int x = pn % width;
		int y = pn / width;
		// A one-pixel-wide image sets both the left and the right bit.
		return (x == 0 ? 1 : 0) | (x == width - 1 ? 2 : 0) | (y == 0 ? 4 : 0) | (y == height - 1 ? 8 : 0);
	}

	//画像内の近傍のオフセット
	public int[] getExist(int pn) {
		return exist[connection][edge(pn)];
	}

	//方向ごとのオフセット(画像外は0)
	public int[] getDir(int pn) {
		return dir[connection][edge(pn)];
	}
}
