/**
 * Builds an intensity histogram from pixel data and picks one threshold, or a pair of thresholds,
 * by maximizing the between-class variance (Otsu's method), optionally on log intensities. Each
 * constructor records the minimum and maximum and fills a histogram indexed by pixel value.
 * findThresholdValue must be called next: it clamps the range, builds cumulative omega and mu
 * arrays and the total variance, then mainProcess fills thres, q and seg. The getters and result
 * strings only read those fields, so they hold results only after that call.
 */
class OtsuThreshold {

	int[] histogram;
	int min;
	int max;

	int nPixels;
	double muNonLogT;
	double muLogT;

	/**
	 * thres[0] is the single threshold; thres[1] and thres[2] are the pair, with thres[1] at or
	 * below thres[0] and thres[2] above it.
	 */
	int[] thres = new int[3];
	double[] seg = new double[4];
	/**
	 * q[0] scores the single threshold and q[1] the pair; getQ reports whichever is larger.
	 */
	double[] q = new double[2];

	double[] omega;
	double[] muNonLog;
	double[] muLog;

	/**
	 * Needs a non-empty array of non-negative values, because the histogram has max+1 bins indexed
	 * directly by value.
	 */
	OtsuThreshold(int[] rowData) {
		int n = rowData.length;
		min = rowData[0];
		max = rowData[0];
		for(int i = 0; i < n; ++i){
			if(rowData[i] < min)	min = rowData[i];
			if(max < rowData[i]) max = rowData[i];
		}

		histogram = new int[max+1];
		for(int i = 0; i < n; ++i){
			++histogram[rowData[i]];
		}
	}

	OtsuThreshold(byte[] rowData) {
		int n = rowData.length;
		// Masking turns a signed byte into 0..255, so byte -1 counts in bin 255.
		min = rowData[0] & 0xFF;
		max = rowData[0] & 0xFF;
		for(int i = 0; i < n; ++i){
			int temp = rowData[i] & 0xFF;
			if(temp < min)	min = temp;
			if(max < temp) max = temp;
		}

		histogram = new int[max+1];
		for(int i = 0; i < n; ++i){
			int temp = rowData[i] & 0xFF;
			++histogram[temp];
		}
	}

	OtsuThreshold(float[] rowData) {
		int n = rowData.length;
		min = (int)rowData[0];
		max = (int)rowData[0];
		for(int i = 0; i < n; ++i){
			// The cast truncates toward zero, so 2.9 is counted in bin 2.
			int temp = (int)rowData[i];
			if(temp < min)	min = temp;
			if(max < temp) max = temp;
		}

		histogram = new int[max+1];
		for(int i = 0; i < n; ++i){
			int temp = (int)rowData[i];
			++histogram[temp];
		}
	}

	public void findThresholdValue(int limitMin, int limitMax, boolean logAnalysis) {
		// Bins outside the limits are left out of nPixels and of every later sum.
		if(min < limitMin)	min = limitMin;
		if(limitMax < max) max = limitMax;

		nPixels = 0;
		for (int i = min; i <= max; i++) {
			nPixels += histogram[i];
		}

		int bins = histogram.length;
		omega = new double[bins];
		muNonLog = new double[bins];
		muLog = new double[bins];

		//配列omega、muには(混合濃度、混合時の平均輝度値)をいれる。

		int cumHist = 0;
		long cumArea = 0;
		double cumLogArea = 0;

		double rhoNonLogT = 0;
		double rhoLogT = 0;

		for (int i = min; i <= max; i++) {
			//全ここまでのヒストグラム処理変数
			cumHist += histogram[i];
			cumArea += (long) i * histogram[i];
			cumLogArea += Math.log(i) * histogram[i];

			//混合濃度
			omega[i] = (double) cumHist / nPixels;
			muNonLog[i] =  (double) cumArea / nPixels;
			muLog[i] = cumLogArea / nPixels;
		}

		muNonLogT = muNonLog[max];
		muLogT = muLog[max];

		for (int i = min; i <= max; i++) {
			rhoNonLogT += (i - muNonLogT)*(i - muNonLogT)*histogram[i];
			rhoLogT += (Math.log(i) - muLogT)*(Math.log(i) - muLogT)*histogram[i];
		}
		rhoNonLogT /= nPixels;
		rhoLogT /= nPixels;

		if (logAnalysis) {
			mainProcess(muLog, muLogT, rhoLogT);
		} else {
			mainProcess(muNonLog, muNonLogT, rhoNonLogT);
		}
	}


	//muT:平均濃度
	//rhoT:全分散
	//maxrho:閾値における分散の変化 = 大津の変化(rho(thres)-muT*muT)
	//q:マルチ閾値の比較用結果 log(maxrho / (rhoT - maxrho)) - log(定数)

	//maxrho,q,seg
	void mainProcess(double[] mu, double muT, double rhoT) {
		double[] maxrho = new double[2];
		double[] rho1 = new double[max];
		double[] g1 = new double[max];

		//シングル閾値
		thres[0] = 0;
		for (int i = min; i < max; i++) {
			// mu²/omega plus (muT-mu)²/(1-omega) is the weighted sum of squared class means, so
			// subtracting muT² afterwards gives the between-class variance.
			rho1[i] = mu[i] * mu[i] / omega[i];
			g1[i] = (muT - mu[i]) * (muT - mu[i]) / (1 - omega[i]);

			double temp = rho1[i] + g1[i];
			if (temp > maxrho[0]) {
				maxrho[0] = temp;
				thres[0] = i;
			}
		}
		maxrho[0] -= muT * muT;
		// Compares explained with residual variance, less a log penalty of 3 for one threshold and
		// 8 for two.
		q[0] = Math.log(maxrho[0] / (rhoT - maxrho[0])) - Math.log(3);

		//ダブル閾値
		thres[1] = 0;
		thres[2] = 0;
		// The lower threshold stays at or below thres[0] and the upper one is above it; g2 is the
		// middle class, taken from the moment and weight differences between i and j.
		for (int j = thres[0] + 1; j < max; j++) {
			for (int i = min; i <= thres[0]; ++i) {
				if (omega[j] - omega[i] > 0) {
					double g2 = (mu[j] - mu[i]) * (mu[j] - mu[i]) / (omega[j] - omega[i]);
					double temp = rho1[i] + g1[j] + g2;
					if (temp > maxrho[1]) {
						maxrho[1] = temp;
						thres[1] = i;
						thres[2] = j;
					}
				}
			}
		}
		maxrho[1] -= muT * muT;
		q[1] = Math.log(maxrho[1] / (rhoT - maxrho[1])) - Math.log(8);

		//実測値ではなく混合濃度仕様
		seg[0] = formatDecimal(omega[thres[1]]);
		seg[1] = formatDecimal(omega[thres[0]]-seg[0]);
		seg[2] = formatDecimal(omega[thres[2]] - omega[thres[0]]);
		seg[3] = formatDecimal(1-seg[0]-seg[1]-seg[2]);
	}


	public int getThresholdValue(int i) {
		return thres[i];
	}

	int getQ() {
		return (q[1] >= q[0]) ? 1 : 0;
	}

	//結果出力(i0,i1,i2)
	public String getResultStrings1() {
		return new StringBuffer().append(thres[0]).append("\t").append(thres[1]).append("\t").append(thres[2]).toString();
	}

	//結果出力(decision,fi0,fi1,fi2,fin)
	public String getResultStrings2(){
		return new StringBuffer().append(getQ()).append(" ").append(seg[0]).append(" ").append(seg[1]).append(" ").append(seg[2]).append(" ").append(seg[3]).toString();
	}

	//結果出力(decision,fi0,fi1,fi2,fin,h0,h1,h2)
	public String getResultStrings3(){
		String strResult = getResultStrings2();
		double[] ratioThres = new double[3];
		for(int i = 0; i < 3; ++i){
			// Places each threshold within the clamped range; with min 10, max 110 and threshold
			// 60 the ratio is 0.5.
			ratioThres[i] = (double)(thres[i] - min) / (max - min);
			strResult = new StringBuffer().append(strResult).append(" ").append(formatDecimal(ratioThres[i])).toString();
		}
		return strResult;
	}

	//小数点以下2桁に丸める
	double formatDecimal(double value){
		// Rounds to two decimals, for example 0.12345 gives 0.12.
		return Math.round(value*100) / 100.0;
	}
}
