package jp.sourceforge.sos.gunmetry.common;

import java.util.ArrayList;

import jp.sourceforge.sos.gunmetry.main.Region;

//解析プラグイン: ホストが核とSKIZの領域を渡す
public interface AnalysisPlugin {

	/**
	 * Returns one value for each region analysed.
	 */
	public ArrayList<Double> analyze(Region[] nuclei, Region[] skiz);
}
