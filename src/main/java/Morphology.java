import jp.sourceforge.sos.lib.morphology.connection.NeighborSimple;

//モルフォロジー演算とWatershed

class Morphology {
	// Labels: the background (-1 by default) and every cluster from 0 up are basins; the two below
	// mark pixels not yet flooded and watershed pixels.
	final int INIT_LABEL = -2;
	final int WATERSHED = -3;

	int width;
	int height;
	int imageSize;
	int[] cluster;
	//勾配(1..256)
	int[] gradient;
	FirstInFirstOut fifoMain;
	FirstInFirstOut fifoWshed;

	private int background;
	private NeighborSimple neighbor4;
	private NeighborSimple neighbor8;
	/**
	 * Set while a pixel waits in fifoMain, so it enters a wave only once.
	 */
	private boolean[] queued;

	public Morphology(int width, int height, int background) {
		this.width = width;
		this.height = height;
		this.background = background;
		imageSize = width * height;
		cluster = new int[imageSize];
		gradient = new int[imageSize];
		queued = new boolean[imageSize];
		fifoMain = new FirstInFirstOut(imageSize);
		fifoWshed = new FirstInFirstOut(imageSize);
		neighbor4 = new NeighborSimple(width, height);
		// One table each, as the connection is chosen per NeighborSimple.
		neighbor4.set4();
		neighbor8 = new NeighborSimple(width, height);
		neighbor8.set8();
	}

	public Morphology(int width, int height) {
		this(width, height, -1);
	}

	public void initCluster() {
		for (int pn = 0; pn < imageSize; pn++) {
			cluster[pn] = INIT_LABEL;
		}
	}

	//近傍
	public int[] getExist4(int pn) {
		return neighbor4.getExist(pn);
	}

	public int[] getDir4(int pn) {
		return neighbor4.getDir(pn);
	}

	public int[] getDir8(int pn) {
		return neighbor8.getDir(pn);
	}

	//RGBのSobelエッジ
	public void calcSobelRGB(int[][] rgb) {
		double[] magnitude = new double[imageSize];
		double max = 0;
		for (int pn = 0; pn < imageSize; pn++) {
			// Directions 0..7 run clockwise from the upper right; a step out of the image stays on
			// the pixel itself.
			int[] d = getDir8(pn);
			double sum = 0;
			for (int c = 0; c < 3; c++) {
				// gx is the right column minus the left, gy the lower row minus the upper, each
				// weighted 1, 2, 1.
				int gx = rgb[pn + d[0]][c] + 2 * rgb[pn + d[1]][c] + rgb[pn + d[2]][c]
					- rgb[pn + d[6]][c] - 2 * rgb[pn + d[5]][c] - rgb[pn + d[4]][c];
				int gy = rgb[pn + d[4]][c] + 2 * rgb[pn + d[3]][c] + rgb[pn + d[2]][c]
					- rgb[pn + d[6]][c] - 2 * rgb[pn + d[7]][c] - rgb[pn + d[0]][c];
				sum += gx * gx + gy * gy;
			}
			magnitude[pn] = Math.sqrt(sum);
			if (magnitude[pn] > max) {
				max = magnitude[pn];
			}
		}
		// Scaled so that the strongest edge of the image is 256 and a flat area 1.
		for (int pn = 0; pn < imageSize; pn++) {
			// Example: half the strongest edge gives 1 + round(127.5) = 129; with no edge at all,
			// every pixel is 1.
			gradient[pn] = 1 + (max > 0 ? (int) Math.round(255 * magnitude[pn] / max) : 0);
		}
	}

	//4近傍平均
	public int[] mean4(int[] data) {
		int[] result = new int[imageSize];
		for (int pn = 0; pn < imageSize; pn++) {
			int[] neighbor = getExist4(pn);
			int sum = data[pn];
			for (int n = 0; n < neighbor.length; n++) {
				sum += data[pn + neighbor[n]];
			}
			// A border pixel averages over fewer pixels: a corner over 3.
			result[pn] = Math.round((float) sum / (neighbor.length + 1));
		}
		return result;
	}

	//再構成(マーカーをマスクの下で膨張、マーカーを書き換える)
	public void reconstruct4(int[] mask, int[] marker) {
		// Raster scan from the upper and left neighbours, then the reverse scan from the lower and
		// right ones; the pixels that can still raise a neighbour are propagated through a queue.
		for (int pn = 0; pn < imageSize; pn++) {
			int[] d = getDir4(pn);
			// d[3] is up and d[2] left, and in the reverse scan d[0] right and d[1] down; a step
			// out of the image gives offset 0, so the pixel meets itself.
			int value = Math.max(marker[pn], Math.max(marker[pn + d[3]], marker[pn + d[2]]));
			marker[pn] = Math.min(value, mask[pn]);
		}
		FirstInFirstOut fifo = new FirstInFirstOut(imageSize);
		for (int pn = imageSize - 1; pn >= 0; pn--) {
			int[] d = getDir4(pn);
			int value = Math.max(marker[pn], Math.max(marker[pn + d[0]], marker[pn + d[1]]));
			marker[pn] = Math.min(value, mask[pn]);
			for (int n = 0; n < 2; n++) {
				int cn = pn + d[n];
				if (marker[cn] < marker[pn] && marker[cn] < mask[cn]) {
					fifo.add(pn);
					break;
				}
			}
		}
		while (!fifo.isEmpty()) {
			int cp = fifo.get();
			int[] neighbor = getExist4(cp);
			for (int n = 0; n < neighbor.length; n++) {
				int cn = cp + neighbor[n];
				// Marker never exceeds mask after the scans, so this stops at neighbours already
				// at their mask.
				if (marker[cn] < marker[cp] && marker[cn] != mask[cn]) {
					marker[cn] = Math.min(marker[cp], mask[cn]);
					fifo.add(cn);
				}
			}
		}
	}

	//クロージング(n回の膨張の後n回の収縮)
	public int[] close4(int[] data, int n) {
		// With n 0, data itself is returned, not a copy.
		int[] result = data;
		for (int i = 0; i < n; i++) {
			result = rank4(result, true);
		}
		for (int i = 0; i < n; i++) {
			result = rank4(result, false);
		}
		return result;
	}

	private int[] rank4(int[] data, boolean dilation) {
		int[] result = new int[imageSize];
		for (int pn = 0; pn < imageSize; pn++) {
			int[] neighbor = getExist4(pn);
			int value = data[pn];
			for (int n = 0; n < neighbor.length; n++) {
				int v = data[pn + neighbor[n]];
				value = dilation ? Math.max(value, v) : Math.min(value, v);
			}
			result[pn] = value;
		}
		return result;
	}

	//測地距離: 0はマップ外、マップ上はマップ外の最も近い画素までの4連結距離
	public int[] geodesicDistance4(boolean[] map) {
		int[] distance = new int[imageSize];
		FirstInFirstOut fifo = new FirstInFirstOut(imageSize);
		for (int pn = 0; pn < imageSize; pn++) {
			if (!map[pn]) {
				fifo.add(pn);
			}
		}
		while (!fifo.isEmpty()) {
			int cp = fifo.get();
			int[] neighbor = getExist4(cp);
			for (int n = 0; n < neighbor.length; n++) {
				int cn = cp + neighbor[n];
				// Distance 0 means not reached yet, as every reached map pixel gets at least 1;
				// with no pixel off the map, all stay 0.
				if (map[cn] && distance[cn] == 0) {
					distance[cn] = distance[cp] + 1;
					fifo.add(cn);
				}
			}
		}
		return distance;
	}

	//勾配のソート: cumHist[h]はレベルh以下の画素数
	public int[] sortGradient(Sorting so) {
		// A new flooding starts with empty queues.
		fifoMain = new FirstInFirstOut(imageSize);
		fifoWshed = new FirstInFirstOut(imageSize);
		so.max = 0;
		int lowest = Integer.MAX_VALUE;
		for (int pn = 0; pn < imageSize; pn++) {
			so.max = Math.max(so.max, gradient[pn]);
			if (cluster[pn] == INIT_LABEL) {
				lowest = Math.min(lowest, gradient[pn]);
			}
		}
		// Example: lowest unflooded level 5 gives min 4; with nothing left to flood, min equals
		// max and no level floods.
		so.min = (lowest == Integer.MAX_VALUE) ? so.max : Math.max(lowest - 1, 0);
		int[] cumHist = new int[so.max + 1];
		for (int pn = 0; pn < imageSize; pn++) {
			cumHist[gradient[pn]]++;
		}
		for (int h = 1; h <= so.max; h++) {
			cumHist[h] += cumHist[h - 1];
		}
		so.index = new int[imageSize];
		int[] place = new int[so.max + 1];
		for (int h = 1; h <= so.max; h++) {
			// place[h] is where level h starts in index; level 0 starts at 0.
			place[h] = cumHist[h - 1];
		}
		for (int pn = 0; pn < imageSize; pn++) {
			so.index[place[gradient[pn]]++] = pn;
		}
		return cumHist;
	}

	//1レベル分の浸水: index[from..to)はそのレベルの画素
	public void watershed4(int[] index, int from, int to) {
		if (from >= to) {
			return;
		}
		// index[from..to) must all share one level; the first pixel gives it.
		int level = gradient[index[from]];
		// The flood enters this level from the pixels already settled.
		for (int i = from; i < to; i++) {
			int pn = index[i];
			if (cluster[pn] == INIT_LABEL && isNextToSettled(pn)) {
				enqueue(pn);
			}
		}
		// Breadth first, one wave at a time: a pixel takes the label of the one basin among the
		// pixels settled before its wave, or becomes a watershed pixel where two basins meet. The
		// flood goes on into unsettled pixels of this level or below.
		while (!fifoMain.isEmpty()) {
			int[] wave = new int[fifoMain.getSize()];
			int[] label = new int[wave.length];
			// All labels of a wave are found before any is written, so pixels of one wave never
			// see each other.
			for (int i = 0; i < wave.length; i++) {
				wave[i] = fifoMain.get();
				label[i] = basinAround(wave[i]);
			}
			for (int i = 0; i < wave.length; i++) {
				cluster[wave[i]] = label[i];
				queued[wave[i]] = false;
				if (label[i] == WATERSHED) {
					fifoWshed.add(wave[i]);
				}
			}
			for (int i = 0; i < wave.length; i++) {
				int[] neighbor = getExist4(wave[i]);
				for (int n = 0; n < neighbor.length; n++) {
					int cn = wave[i] + neighbor[n];
					// Lower levels are let in too, so pixels the earlier levels never reached are
					// flooded now.
					if (cluster[cn] == INIT_LABEL && !queued[cn] && gradient[cn] <= level) {
						enqueue(cn);
					}
				}
			}
		}
	}

	private void enqueue(int pn) {
		queued[pn] = true;
		fifoMain.add(pn);
	}

	private boolean isNextToSettled(int pn) {
		int[] neighbor = getExist4(pn);
		for (int n = 0; n < neighbor.length; n++) {
			if (cluster[pn + neighbor[n]] != INIT_LABEL) {
				return true;
			}
		}
		return false;
	}

	private int basinAround(int pn) {
		int label = WATERSHED;
		int[] neighbor = getExist4(pn);
		for (int n = 0; n < neighbor.length; n++) {
			int c = cluster[pn + neighbor[n]];
			// Only basin labels count; this holds while background stays above INIT_LABEL.
			if (c >= background) {
				if (label == WATERSHED) {
					label = c;
				} else if (label != c) {
					return WATERSHED;
				}
			}
		}
		// A pixel with no settled basin beside it, only watershed pixels, stays WATERSHED.
		return label;
	}

	//浸水されなかった画素をWatershedに
	public void undeterminedToWatershed() {
		for (int pn = 0; pn < imageSize; pn++) {
			if (cluster[pn] == INIT_LABEL) {
				cluster[pn] = WATERSHED;
				fifoWshed.add(pn);
			}
		}
	}
}
