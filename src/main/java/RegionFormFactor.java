/*
 * Computes the circularity 4πA/P² of each region, where P is the step count of a boundary trace.
 * The mask is padded by one pixel and dilated with 4-neighbours, then traced with 8-neighbours
 * from its first pixel until the trace returns there. analyze computes the list once and caches
 * it.
 */
import java.util.ArrayList;

import jp.sourceforge.sos.gunmetry.common.AnalysisPlugin;
import jp.sourceforge.sos.gunmetry.main.Region;
import jp.sourceforge.sos.lib.morphology.connection.NeighborSimple;

public class RegionFormFactor implements AnalysisPlugin {

	/**
	 * Filled on the first analyze call; later calls return this same list whatever regions they
	 * pass.
	 */
	private ArrayList<Double> result = null;
	
	/*
	 * 真円度
	 * r:size=r*r*Pi,r=root(size/Pi),p:perimeter=2*Pi*r
	 * f:formFactor=4Pi*size/(p*p)=1 ⇔ 真円 
	 */
	protected double calcFormFactor(Region roi){
		int width = roi.getWidth();
		int height = roi.getHeight();
		
		//周辺1画素を拡張
		boolean textureCircle[] = new boolean[(width+2)*(height+2)];
	    for (int y = 0;	 y < height; y++) {
	    	int offset = y*width;
	    	for (int x = 0; x < width; x++) {
	    		if (roi.getUnmask(x+offset)) {
	    			textureCircle[x + 1 + (y + 1) * (width + 2)] = true;
	    		}
	    	}
	    }
	    
	    //テクスチャーアウトライントレース用4近傍拡張
	    NeighborSimple nf = new NeighborSimple(width+2, height+2);
  		nf.set4();
  		
  		// Dilation reads the copy so that pixels set in this pass do not spread further.
  		boolean original[] = textureCircle.clone();
	    for(int pn = 0; pn < textureCircle.length; ++pn){
	    	if(original[pn]) continue;
	    	int[] neighbor = nf.getExist(pn);
			
			for(int n = 0; n < neighbor.length; ++n){
				if(original[pn+neighbor[n]]){
					textureCircle[pn] = true;
					break;
				}
			}
	    }
	    
		//初期画素探索:左から
		int index = width+2;
		// Starts at the second padded row and needs some set pixel there or later, or the scan
		// runs off the array.
		for(; !textureCircle[index]; index++);
		int cp = index;
		
		//アウトライントレース用8近傍拡張
		int direction = -1;
		int perimeter = 0;
  		
  		nf.set8();
		do{
			int[] neighbor = nf.getDir(cp);
			for(int i = 0; i < 8; ++i){
				// After a move, direction is advanced by 4, so the next search begins near the
				// reverse of the step just taken.
				direction = (direction + 1) % 8;
				int cn = cp+neighbor[direction];				
	    		if(cn != cp && textureCircle[cn]){
	    			cp = cn;
	    			direction += 4;
	    			++perimeter;
	    			break;
	    		}
	    	}
		}while(cp != index);
		
		// Each step counts one unit of perimeter; a size of 30 with perimeter 20 gives 4π·30/400 ≈
		// 0.94.
		return 4.0 * Math.PI * roi.getSize() / (perimeter*perimeter);
	}
	
	public ArrayList<Double> analyze(Region[] nuclei, Region[] skiz){
		if(result == null){
			result = new ArrayList<Double>();
			for(int i = 0; i < nuclei.length; ++i)
				result.add(calcFormFactor(nuclei[i]));
		}
		return result;
	}
}
