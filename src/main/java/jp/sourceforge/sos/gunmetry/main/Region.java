package jp.sourceforge.sos.gunmetry.main;

//領域: 外接矩形とその中のマスク
public class Region {

	private int width;
	private int height;
	private boolean[] unmask;
	private int size;

	/**
	 * unmask[x + y*width] is true for each pixel of the bounding box that belongs to the region.
	 */
	public Region(int width, int height, boolean[] unmask) {
		this.width = width;
		this.height = height;
		this.unmask = unmask;
		for (int i = 0; i < unmask.length; ++i) {
			// size is counted once here; unmask is kept, not copied, so later changes show in
			// getUnmask but not in getSize.
			if (unmask[i]) size++;
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean getUnmask(int i) {
		return unmask[i];
	}

	//画素数
	public int getSize() {
		return size;
	}
}
