//整数のキュー(先入れ先出し)

class FirstInFirstOut {
	private int[] queue;
	// Place of the next entry to get, and the number of entries left to get.
	private int head;
	private int size;
	// Entries got since the marker; rewindToMarker makes them come out again.
	private int taken;

	/**
	 * At least 1, so doubling never leaves an empty buffer.
	 */
	public FirstInFirstOut(int capacity) {
		queue = new int[Math.max(capacity, 1)];
	}

	public void add(int value) {
		// Taken plus size never exceeds the buffer length, so a full buffer has taken 0 and the
		// copy starts at head.
		if (size == queue.length) {
			// Full of entries still to get: double the buffer, keeping the replayable ones.
			int[] larger = new int[queue.length * 2];
			int start = head - taken + queue.length;
			for (int i = 0; i < taken + size; ++i) {
				larger[i] = queue[(start + i) % queue.length];
			}
			head = taken;
			queue = larger;
		} else if (taken + size == queue.length) {
			// The oldest entry got since the marker gives its place to the new one.
			--taken;
		}
		queue[(head + size) % queue.length] = value;
		++size;
	}

	/**
	 * Only for a queue that is not empty.
	 */
	public int get() {
		int value = queue[head];
		head = (head + 1) % queue.length;
		--size;
		++taken;
		return value;
	}

	public int getSize() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	//取り出していない要素の配列
	public int[] toArray() {
		int[] array = new int[size];
		for (int i = 0; i < size; ++i) {
			array[i] = queue[(head + i) % queue.length];
		}
		return array;
	}

	public void setMarker() {
		taken = 0;
	}

	//マーカー以降に取り出した要素をもう一度取り出せるようにする
	public void rewindToMarker() {
		// Adding the length keeps the index non-negative.
		head = (head - taken + queue.length) % queue.length;
		size += taken;
		taken = 0;
	}
}
