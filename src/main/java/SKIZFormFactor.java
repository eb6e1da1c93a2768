/*
 * Applies the inherited form-factor calculation to the SKIZ regions instead of the nuclei, and
 * caches its own list.
 */
import java.util.ArrayList;

import jp.sourceforge.sos.gunmetry.main.Region;

public class SKIZFormFactor extends RegionFormFactor {

	private ArrayList<Double> result = null;
	
	@Override
	public ArrayList<Double> analyze(Region[] nuclei, Region[] skiz){
		if(result == null){
			result = new ArrayList<Double>();
			for(int i = 0; i < skiz.length; ++i)
				result.add(calcFormFactor(skiz[i]));
		}
		return result;
	}
}
