import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

/*
 * Shows an example of how to generate an RGB image.
 */

public class Red_And_Blue implements PlugIn {
    /**
     * Creates an image and demonstrates how to set pixels.
     */
    public void run(String arg) {
    	int width = 400;
		int height = 400;
		ImageProcessor processor = new ColorProcessor(width, height);
		int[] pixels = (int[])processor.getPixels();
	
		// set up an rgb color gradient from red to blue
		int pixelIndex = 0;
		for (int y=0; y<height; y++) {
			// Dividing by height-1 makes the last row reach 255 exactly; row 399 gives 399*255/399
			// = 255.
			int red = y*255/(height-1);
			for (int x=0; x<width; x++) {
				int blue = x*255/(width-1);
				// Red sits in bits 16 to 23 and blue in the low byte; the top byte sets full
				// alpha.
				pixels[pixelIndex++] = 0xff000000 | red<<16 | blue;
			}
		}
	
		new ImagePlus("Red and Blue", processor).show();
    }
}
