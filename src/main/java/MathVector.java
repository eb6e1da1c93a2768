//ベクトル演算

class MathVector {

	//二乗距離
	static int norm(int[] a, int[] b) {
		// Sums the squared difference of each component; a=(1,2), b=(4,6) gives 9+16=25.
		int sum = 0;
		for (int i = 0; i < a.length; i++) {
			int d = a[i] - b[i];
			sum += d * d;
		}
		return sum;
	}
}
