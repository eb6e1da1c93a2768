//勾配のソート結果

class Sorting {
	// Pixel numbers in the order of their level.
	int[] index;
	// Flooding runs from level min+1 to max; min is the level just below the lowest pixel left to
	// flood, so the basins lying there are left as they are.
	int min;
	/**
	 * Highest level; cumHist has max + 1 entries.
	 */
	int max;
}
