import ij.ImagePlus;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.ImageProcessor;

/*
 * A ParticleAnalyzer that also keeps the image of the particles it measured.
 */

public class GunmaParticleAnalyzer extends ParticleAnalyzer {
	// Binary image of the particles within the sizes given: particles black (0) on white (255).
	ImageProcessor ip2;

	public GunmaParticleAnalyzer(int options, int measurements, ResultsTable rt, double minSize, double maxSize) {
		// SHOW_MASKS is always added, so getOutputImage has a mask for run2.
		super(options | SHOW_MASKS, measurements, rt, minSize, maxSize);
		// No window opens for the mask.
		setHideOutputImage(true);
	}

	/**
	 * ip2 is set only after run2.
	 */
	public void run2(ImagePlus imp, ImageProcessor ip) {
		analyze(imp, ip);
		// The mask draws each particle 255 under an inverted LUT; inverted, they are 0 on 255.
		ip2 = getOutputImage().getProcessor();
		ip2.invert();
	}
}
