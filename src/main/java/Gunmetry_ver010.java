/*
 * Runs as an ImageJ plugin that segments cell nuclei in RGB images and reports their morphometry.
 * A static Swing frame chooses single or batch mode, and each image goes through segment. segment
 * splits the pixels into channels and finds seeds on the inverted red channel. It then floods a
 * watershed to split nuclei and floods a second watershed over a distance map to give each nucleus
 * a zone of influence. Last, it measures count, area, size spread and neighbour-size entropies as
 * one tab-separated row. Rows go to a shared Results window, while optional images are kept in cps
 * per case and later padded into one stack.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.io.OpenDialog;
import ij.io.Opener;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Frame, dialog, checkboxes and Results window are static, so a second run reuses the open UI; the
 * analysis itself uses the fields of the instance that built the frame, since its listeners call
 * its methods.
 */
public class Gunmetry_ver010 implements PlugIn {

    /**
     * Background label in mo.cluster; nuclei get labels from 0 upward, so cluster > BACKGROUND
     * selects nuclei and cluster >= BACKGROUND also admits background.
     */
    private final int BACKGROUND = -1;
    /**
     * Starting minimum for the colour-difference search in floodNuclei: 255*255*3 = 195075.
     */
    private final int MAX_DIFFERENCE = 255 * 255 * 3;
    /**
     * Dividing natural-log entropies by this gives them in bits.
     */
    private final double LN2 = Math.log(2);

    private final int WHITE = 0xFFFFFF;
    private final int LIGHT_GRAY = 0x9F9F9F;
    private final int GRAY = 0x5F5F5F;
    /**
     * Slice titles; index i here matches cps[i], and the stack lists types in this order for each
     * case.
     */
    private final String[] cpTitle = {"Original", "Segmentation",
	"Background", "Neighbors"};
    /**
     * Column order matches the row segment returns: title, count, nuclear area percentage, mean
     * and SD of nuclear size, entropy and conditional entropy.
     */
    private final String headings = "File\tTOTALnumber\tTOTALarea\tMeanArea\tSDofArea"
	+ "\tEntropy\tEntropyCond";

    static TextWindow twResult;

    /**
     * Holds indices of RGB files during a batch; the analysis loop takes back each queued index,
     * so a batch that finishes normally leaves it empty for the next.
     */
    private static FirstInFirstOut fifo = new FirstInFirstOut(1000);

    // UI components
    static JFrame mainFrame;
    private static JComboBox jComboAnalysis;
    private static JCheckBox jCheckShowOriginal;
    private static JCheckBox jCheckShowSegment;
    private static JCheckBox jCheckShowResult;
    private static JCheckBox jCheckWatershed;
    static JDialog waterDialog;
    private static WaterCanvas canvasWater;

    // Objects
    private Morphology mo = new Morphology(640, 480, BACKGROUND);
    private Sorting so = new Sorting();

    // Variables
    private int[][] RGB = new int[640 * 480][3];
    /**
     * Watershed-line pixel indices from the nuclear flood, kept so drawSegmentation can use them
     * after segment returns.
     */
    private int[] watershedNuclei;
    private int nuclearNumber;
    private String currentFileName;
    private String currentDir;
    private int maxWidth;
    private int maxHeight;
    private String[] cases;
    /**
     * First index follows cpTitle, second the case number; a row stays null when its checkbox is
     * off, which convertArraysToStack and the button listener test.
     */
    private ColorProcessor[][] cps = new ColorProcessor[cpTitle.length][];
    /**
     * Overlay drawn during segment; analyze hands it to cps[3] and drops the reference so the next
     * image gets a fresh one.
     */
    private ColorProcessor cpAnalysis;

    // CONSTRUCTOR
    public Gunmetry_ver010() {
    }

    // IMAGEJ
    public void run(String arg) {
	IJ.showStatus("Initializing...");
	// Initialize the UIs.
	if (mainFrame != null) {
	    mainFrame.toFront();
	    return;
	}
	mainFrame = new JFrame("Gunmetry 1.0 plugin");
	mainFrame.addWindowListener(new WindowAdapter() {

	    // Nulling the statics lets the next run build a new frame and dialog.
	    public void windowClosing(WindowEvent evt) {
		waterDialog = null;
		if (twResult != null) {
		    twResult.dispose();
		}
		IJ.showStatus("");
		mainFrame.dispose();
		mainFrame = null;
	    }
	});
	initComponents();
	waterDialog = new JDialog(mainFrame, "Watershed");
	waterDialog.setLocation(0, mainFrame.getHeight());
	canvasWater = new WaterCanvas();
	waterDialog.getContentPane().add(canvasWater);
	waterDialog.pack();
	waterDialog.show();
	IJ.showStatus("Welcome to Gunmetry !");
    }

    /**
     * Dimensions restart at zero so analyze can grow them to the largest image, and a row of n
     * processors is allocated only for each ticked type; Segmentation and Background share one
     * checkbox.
     */
    private void preparation(int n) {

	// maxWidth and maxHeight
	maxWidth = 0;
	maxHeight = 0;

	// Case title
	cases = new String[n];

	// Processors
	for (int i = 0; i < cpTitle.length; i++) {
	    cps[i] = null;
	}
	if (jCheckShowOriginal.isSelected()) {
	    cps[0] = new ColorProcessor[n];
	}
	if (jCheckShowSegment.isSelected()) {
	    cps[1] = new ColorProcessor[n];
	    cps[2] = new ColorProcessor[n];
	}
	if (jCheckShowResult.isSelected()) {
	    cps[3] = new ColorProcessor[n];
	}
    }

    /**
     * Prefers the image already open in ImageJ and asks for a file only if none is open; a non-RGB
     * image ends the run before preparation, so no stack is shown.
     */
    private void analyzeSingle() {
	ImagePlus imp = WindowManager.getCurrentImage();
	if (imp == null) {
	    selectFileAndDir();
	    imp = getIMP(currentFileName);
	}
	if (imp == null || imp.getType() != ImagePlus.COLOR_RGB) {
	    return;
	}
	// Initialization
	preparation(1);
	// Analysis
	analyze(0, imp);
    }

    /**
     * The chosen file only names the folder, and every file in it is tried; each RGB file is
     * opened twice, once to count it and once to analyze it, so the arrays can be sized first.
     */
    private void analyzeBatch() {
	selectFileAndDir();
	if (currentDir == null) {
	    return;
	}
	// Check whether this is a directory or not
	String[] fileList = new File(currentDir).list();
	if (fileList == null) {
	    return;
	}

	// First, check the number of color images in the folder.
	for (int i = 0; i < fileList.length; i++) {
	    IJ.showStatus("Checking files...(" + (i + 1) + "/"
		    + fileList.length + ")");
	    ImagePlus imp = getIMP(fileList[i]);
	    if (imp != null) {
		fifo.add(i);
	    }
	}

	// Second, Initialize the result window and image arrays
	int nImage = fifo.getSize();
	if (nImage == 0) {
	    return;
	}
	preparation(nImage);

	// Third, analyze each file.
	for (int i = 0; i < nImage; i++) {
	    int fn = fifo.get();
	    analyze(i, getIMP(fileList[fn]));
	}
	// An empty line separates this batch's rows from later ones.
	twResult.append("");
    }

    private void selectFileAndDir() {
	// Both fields are cleared first so a cancelled dialog leaves them null, which callers test.
	currentDir = null;
	currentFileName = null;
	OpenDialog od = new OpenDialog("Select a file to analyze ...", "");
	currentFileName = od.getFileName();
	if (currentFileName == null) {
	    return;
	} else {
	    currentDir = od.getDirectory();
	}
    }

    /**
     * Anything that fails to open from currentDir or is not 24-bit RGB comes back as null, so
     * callers need one null check.
     */
    private ImagePlus getIMP(String fileName) {
	if (fileName == null) {
	    return null;
	}
	// Check whether this is a color image or not.
	ImagePlus imp = new Opener().openImage(currentDir, fileName);
	if (imp != null && imp.getType() == ImagePlus.COLOR_RGB) {
	    return imp;
	} else {
	    return null;
	}
    }

    private void analyze(int n, ImagePlus imp) {

	// Max size
	if (imp.getWidth() > maxWidth) {
	    maxWidth = imp.getWidth();
	}
	if (imp.getHeight() > maxHeight) {
	    maxHeight = imp.getHeight();
	}

	// Analysis
	if (twResult == null || !twResult.isDisplayable()) {
	    twResult = new TextWindow("Results", headings, "", 350, 150);
	}
	cases[n] = imp.getTitle();
	// Main
	ImageProcessor ip = imp.getProcessor();
	twResult.append(segment(cases[n], ip));

	// Processors for final output
	if (jCheckShowOriginal.isSelected()) {
	    // The duplicates are taken after segment, so drawSegmentation and drawBackground can read
	    // the lines and distances segment left in watershedNuclei and mo.
	    cps[0][n] = (ColorProcessor) ip.duplicate();
	}
	if (jCheckShowSegment.isSelected()) {
	    cps[1][n] = drawSegmentation(ip.duplicate());
	    cps[2][n] = drawBackground(ip.duplicate());
	}
	if (jCheckShowResult.isSelected()) {
	    cps[3][n] = cpAnalysis;
	    cpAnalysis = null;
	}
    }

    /**
     * Smaller images are pasted at the top-left of a white canvas; with a 640x480 and a 320x240
     * case, the second gets white space to its right and below.
     */
    private void convertArraysToStack() {
	// ImageStack
	ImageStack stack = new ImageStack(maxWidth, maxHeight);
	// Slices run through all enabled types for case 0, then case 1, and so on.
	for (int i = 0; i < cases.length; i++) {
	    for (int TYPE = 0; TYPE < cpTitle.length; TYPE++) {
		if (cps[TYPE] != null) {
		    if (cps[TYPE][i].getWidth() == maxWidth
			    && cps[TYPE][i].getHeight() == maxHeight) {
			stack.addSlice(cpTitle[TYPE] + ": " + cases[i],
				cps[TYPE][i]);
		    } else {
			ColorProcessor cpNew = new ColorProcessor(maxWidth,
				maxHeight);
			cpNew.setColor(Color.white);
			cpNew.fill();
			cpNew.insert(cps[TYPE][i], 0, 0);
			stack.addSlice(cpTitle[TYPE] + ": " + cases[i], cpNew);
		    }
		    // for Garbage collection
		    cps[TYPE][i] = null;
		}
	    }
	}
	// All is shown; the next run shows only what it analyzes.
	Arrays.fill(cps, null);
	new ImagePlus("Images", stack).show();
    }

    // UIs
    private void initComponents() {

	// InitComponents
	jComboAnalysis = new JComboBox(new String[]{"Single", "Batch"});
	jCheckWatershed = new JCheckBox("Watershed", true);
	jCheckShowOriginal = new JCheckBox("Original", true);
	jCheckShowSegment = new JCheckBox("Segmentation", true);
	jCheckShowResult = new JCheckBox("Analysis", true);
	JButton jButtonAnalysis = new JButton();
	JButton jButtonDispose = new JButton();

	Container framePane = mainFrame.getContentPane();
	framePane.setLayout(new GridBagLayout());

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.fill = GridBagConstraints.BOTH;
	gbc.weightx = 1.0;
	gbc.weighty = 1.0;
	gbc.gridwidth = 2;
	int i = 0;

	setComponent(gbc, 0, i, new JLabel("ANALYSIS"));
	i++;
	setComponent(gbc, 0, i, jComboAnalysis);
	i++;

	setComponent(gbc, 0, i, new JLabel("SHOW IMAGES"));
	i++;
	setComponent(gbc, 0, i, jCheckWatershed);
	i++;
	setComponent(gbc, 0, i, jCheckShowOriginal);
	i++;
	setComponent(gbc, 0, i, jCheckShowSegment);
	i++;
	setComponent(gbc, 0, i, jCheckShowResult);
	i++;

	jButtonAnalysis.setText("ANALYZE");
	jButtonAnalysis.addActionListener(new ActionListener() {

	    public void actionPerformed(ActionEvent evt) {

		// The timer covers analysis and stack building; 1234 ms shows as "1.23 sec".
		long startTime = System.currentTimeMillis();

		// For watershed
		if (jCheckWatershed.isSelected()) {
		    waterDialog.setVisible(true);
		} else {
		    waterDialog.setVisible(false);
		}

		// Analysis
		if (jComboAnalysis.getSelectedIndex() == 0) {
		    analyzeSingle();
		} else {
		    analyzeBatch();
		}
		IJ.showStatus("Showing...");

		// Creating a stack of ColorProcessors
		boolean isShowingImage = false;
		// A non-null row means preparation ran with at least one image type ticked.
		for (int i = 0; i < cpTitle.length; i++) {
		    if (cps[i] != null) {
			isShowingImage = true;
			break;
		    }
		}
		// Show image stack
		if (isShowingImage) {
		    convertArraysToStack();
		}

		long finishTime = System.currentTimeMillis();
		IJ.showStatus("Time required: "
			+ IJ.d2s(((double) (finishTime - startTime)) / 1000,
			2) + " sec");

		// Garbage collection
		System.gc();
	    }
	});
	setComponent(gbc, 0, i, jButtonAnalysis);
	i++;
	jButtonDispose.setText("DISPOSE");
	jButtonDispose.addActionListener(new ActionListener() {

	    public void actionPerformed(ActionEvent evt) {
		WindowManager.closeAllWindows();
	    }
	});
	setComponent(gbc, 0, i, jButtonDispose);
	i++;

	// Pack
	mainFrame.pack();
	mainFrame.show();
    }

    /**
     * gbc is shared and mutated, so only gridx and gridy change between calls and the fill,
     * weights and width of 2 carry over.
     */
    private void setComponent(GridBagConstraints gbc, int x, int y,
	    Component comp) {

	// getting the contentPane
	Container framePane = mainFrame.getContentPane();

	// getting the layout of the contentPane
	GridBagLayout gb = (GridBagLayout) framePane.getLayout();

	gbc.gridx = x;
	gbc.gridy = y;
	gb.setConstraints(comp, gbc);
	framePane.add(comp);
    }

    // Essential methods
    public final String segment(String title, ImageProcessor ip) {

	IJ.showStatus(title + ": Initializing...");

	// Initialization
	if (mo.width != ip.getWidth() || mo.height != ip.getHeight()) {
	    IJ.showStatus(title + ": Finding neighbors...");
	    mo = new Morphology(ip.getWidth(), ip.getHeight());
	    canvasWater.setSize(mo.width, mo.height);
	    waterDialog.pack();
	    RGB = new int[mo.imageSize][3];
	}
	mo.initCluster();
	cpAnalysis = new ColorProcessor(mo.width, mo.height);

	// Creating 2-D array to use later
	int[] pixels = (int[]) ip.getPixels();
	int pn; // pixel number

	// Showing Progress
	IJ.showStatus(title + ": Converting to RGB arrays...");

	// Unpacks each pixel; 0x336699 gives red 51, green 102, blue 153.
	for (pn = 0; pn < mo.imageSize; pn++) {
	    RGB[pn][0] = (pixels[pn] & 0x00FF0000) >> 16;
	    RGB[pn][1] = (pixels[pn] & 0x0000FF00) >> 8;
	    RGB[pn][2] = (pixels[pn] & 0x000000FF);
	}

	// Showing Progress
	IJ.showStatus(title + ": Calculating edges...");

	mo.calcSobelRGB(RGB);

	// Showing Progress
	IJ.showStatus(title + ": Extracting markers...");

	setMarker();

	// Showing Progress
	IJ.showStatus(title + ": Watershed (nuclei)...");

	floodNuclei();

	// Showing Progress
	IJ.showStatus(title + ": Watershed (SKIZ)...");

	floodSKIZ();

	// Showing Progress
	IJ.showStatus(title + ": Analyzing...");

	// Getting morphometry
	return title + "\t" + calcMorphometry();
    }

    /**
     * Finds one seed region per nucleus. Low red values become high feature values, and an H-dome
     * with Otsu threshold marks the background. Distance inside the nuclear area, scaled and added
     * to the feature, is closed and reduced to peaks by an H-dome of height 1. Each 8-connected
     * peak region that never touches background becomes a seed labelled 0 to nuclearNumber-1.
     */
    private void setMarker() {
	// init
	int[] iFeature = new int[mo.imageSize];
	for (int pn = 0; pn < mo.imageSize; pn++) {
	    // A red value of 30 gives a feature of 225.
	    iFeature[pn] = 255 - RGB[pn][0];
	}

	// Smoothing of the original image
	iFeature = mo.mean4(iFeature);

	// Finding H-dome.
	int[] iHdome = new int[mo.imageSize];
	System.arraycopy(iFeature, 0, iHdome, 0, mo.imageSize);
	int mean = 0;
	int max = 0;
	for (int pn = 0; pn < mo.imageSize; pn++) {
	    mean += iHdome[pn];
	    if (iHdome[pn] > max) {
		max = iHdome[pn];
	    }
	}
	// Integer mean; with max 200 and mean 80, the first dome uses h = 120.
	mean = mean / mo.imageSize;
	getHDome(max - mean, iHdome);
	// For the latter distance function; a log analysis starts at 1, since log 0 is not finite.
	OtsuThreshold th = new OtsuThreshold(iHdome);
	th.findThresholdValue(1, th.max, true);
	int thres = th.thres[1];

	// Background
	for (int pn = 0; pn < mo.imageSize; pn++) {
	    // Every dome value at or below the Otsu threshold becomes background; other pixels keep
	    // the label initCluster gave them.
	    if (iHdome[pn] <= thres) {
		mo.cluster[pn] = BACKGROUND;
	    }
	}

	// This array is nuclear area.
	boolean[] nuclearMap = new boolean[mo.imageSize];
	for (int pn = 0; pn < mo.imageSize; pn++) {
	    nuclearMap[pn] = (mo.cluster[pn] != BACKGROUND);
	}
	// Find the nuclear edges.
	iHdome = mo.geodesicDistance4(nuclearMap);

	// Determine max
	max = 0;
	for (int pn = 0; pn < mo.imageSize; pn++) {
	    if (max < iHdome[pn]) {
		max = iHdome[pn];
	    }
	}
	// Tri-dithering
	for (int pn = 0; pn < mo.imageSize; pn++) {
	    // Scales distance to 0..255 and adds the smoothed feature; distance 3 with max 12 and
	    // feature 100 gives 63 + 100 = 163. With no nuclear pixel, max is 0, 0/0 is NaN and the
	    // int cast yields 0.
	    iHdome[pn] = (int) (255.0 * iHdome[pn] / max) + iFeature[pn];
	}

	// Closing
	iHdome = mo.close4(iHdome, 1);
	getHDome(1, iHdome);

	// Clustering
	nuclearNumber = 0;
	for (int pn = 0; pn < mo.imageSize; pn++) {
	    if (iHdome[pn] > 0 && mo.cluster[pn] == mo.INIT_LABEL) {
		mo.cluster[pn] = nuclearNumber;
		boolean touchBackground = false;
		// Marking the queue before adding pn lets rewindToMarker replay exactly this region's
		// pixels if it must be discarded.
		mo.fifoMain.setMarker();
		mo.fifoMain.add(pn);
		int cp;
		while (true) {
		    if (mo.fifoMain.isEmpty()) {
			if (touchBackground == false) {
			    // Normal segmentation
			    nuclearNumber++;
			    break;
			} else {
			    // Discard the region touching the background
			    mo.fifoMain.rewindToMarker();
			    while (!mo.fifoMain.isEmpty()) {
				cp = mo.fifoMain.get();
				mo.cluster[cp] = mo.INIT_LABEL;
				// Zeroing the dome keeps these pixels from seeding again later in the scan.
				iHdome[cp] = 0;
			    }
			    break;
			}
		    }
		    cp = mo.fifoMain.get();
		    int[] neighbor = mo.getExist4(cp);
		    // Judge whether touching background or not
		    for (int n = 0; n < neighbor.length; n++) {
			if (mo.cluster[cp + neighbor[n]] == BACKGROUND) {
			    touchBackground = true;
			}
		    }
		    // Distribute to the other points.
		    neighbor = mo.getDir8(cp);
		    for (int n = 0; n < 8; n++) {
			int cn = cp + neighbor[n];
			if (iHdome[cn] > 0 && mo.cluster[cn] == mo.INIT_LABEL) {
			    mo.cluster[cn] = nuclearNumber;
			    mo.fifoMain.add(cn);
			}
		    }
		}
	    }
	}
    }

    /**
     * Subtracts h from every value to form the marker, lets mo.reconstruct4 rework it against
     * iMask, then overwrites the caller's array with mask minus marker; a pixel of 120 with h = 5
     * starts with marker 115.
     */
    private void getHDome(int h, int[] iMask) {
	int[] iMarker = new int[mo.imageSize];
	for (int pn = 0; pn < mo.imageSize; pn++) {
	    iMarker[pn] = iMask[pn] - h;
	}
	mo.reconstruct4(iMask, iMarker);
	for (int pn = 0; pn < mo.imageSize; pn++) {
	    iMask[pn] = iMask[pn] - iMarker[pn];
	}
    }

    /**
     * Floods mo.gradient level by level over the pixel order mo.sortGradient writes into so, with
     * cumHist giving each level's range in so.index; line pixels collect in mo.fifoWshed for the
     * caller.
     */
    private void transformWatershed(boolean animated) {

	// Sorting gradient images
	int[] cumHist = mo.sortGradient(so);

	// For animation
	if (animated) {
	    canvasWater.init(mo);
	}

	// Watershed algorithm
	if (animated) {
	    // Level h covers so.index entries from cumHist[h-1] to cumHist[h]; the animated branch
	    // repaints the canvas after each level.
	    for (int h = so.min + 1; h <= so.max; h++) {
		mo.fifoMain.setMarker();
		mo.watershed4(so.index, cumHist[h - 1], cumHist[h]);
		mo.fifoMain.rewindToMarker();
		// For animation
		canvasWater.updateMap(mo);
	    }
	} else {
	    for (int h = so.min + 1; h <= so.max; h++) {
		mo.watershed4(so.index, cumHist[h - 1], cumHist[h]);
	    }
	}
	// Resolve the pixels left undetermined by the flooding.
	mo.undeterminedToWatershed();
    }

    /**
     * Floods the gradient mo holds after calcSobelRGB, then draws each watershed-line pixel gray
     * and merges it into the adjacent labelled region whose colour is closest.
     */
    private void floodNuclei() {

	// Watershed algorithm
	if (waterDialog.isShowing()) {
	    transformWatershed(true);
	} else {
	    transformWatershed(false);
	}

	// Create a list of watershed points
	watershedNuclei = mo.fifoWshed.toArray();

	// For Analysis and Segmentation
	int[] pixels = (int[]) cpAnalysis.getPixels();

	for (int i = 0; i < watershedNuclei.length; i++) {
	    int cp = watershedNuclei[i];
	    // Watershed line.
	    pixels[cp] = GRAY;
	    // Attributing to the neighbor clusters
	    int[] neighbor = mo.getDir4(cp);
	    // Only neighbours labelled BACKGROUND or higher compete; if none qualifies, assignRegion
	    // stays -1, which equals BACKGROUND.
	    int minValue = MAX_DIFFERENCE;
	    int assignRegion = -1;
	    for (int n = 0; n < neighbor.length; n++) {
		int cn = cp + neighbor[n];
		if (mo.cluster[cn] >= BACKGROUND) {
		    int difference = MathVector.norm(RGB[cp], RGB[cn]);
		    if (difference < minValue) {
			minValue = difference;
			assignRegion = mo.cluster[cn];
		    }
		}
	    }
	    // Attribution
	    mo.cluster[cp] = assignRegion;
	}
    }

    /**
     * Splits the background among nuclei: non-nucleus pixels are unlabelled, a distance map over
     * background becomes the gradient, and a second flood grows each nucleus label outward; line
     * pixels then join their closest-distance labelled neighbour.
     */
    private void floodSKIZ() {
	// Initialization for geodesic distance
	boolean[] backgroundMap = new boolean[mo.imageSize];

	// For Analysis and Segmentation
	int[] pixels = (int[]) cpAnalysis.getPixels();
	for (int pn = 0; pn < mo.imageSize; pn++) {
	    if (mo.cluster[pn] > BACKGROUND) {
		backgroundMap[pn] = false;
		pixels[pn] = LIGHT_GRAY;
	    } else {
		mo.cluster[pn] = mo.INIT_LABEL;
		backgroundMap[pn] = true;
		pixels[pn] = WHITE;
	    }
	}

	// Then, Watershed again
	mo.gradient = mo.geodesicDistance4(backgroundMap);

	// Watershed algorithm
	transformWatershed(false);
	int cp;
	while (!mo.fifoWshed.isEmpty()) {
	    cp = mo.fifoWshed.get();
	    pixels[cp] = LIGHT_GRAY;
	    // Background
	    int[] neighbor = mo.getDir4(cp);
	    // imageSize bounds any distance; neighbours labelled at distances 4 and 6 give the first
	    // one's label and a gradient of 5.
	    int minValue = mo.imageSize;
	    for (int n = 0; n < neighbor.length; n++) {
		int cn = cp + neighbor[n];
		int assignRegion = mo.cluster[cn];
		if (assignRegion > BACKGROUND && mo.gradient[cn] < minValue) {
		    minValue = mo.gradient[cn];
		    mo.cluster[cp] = assignRegion;
		    mo.gradient[cp] = mo.gradient[cn] + 1;
		}
	    }
	}
    }

    /**
     * Builds the count, area, size mean and SD and entropy columns from final labels and
     * distances, and draws centroids and nearest-neighbour links on cpAnalysis.
     */
    private String calcMorphometry() {

	int cp;

	// Variables
	int[] sizeNuclei = new int[nuclearNumber];
	int[] sizeSKIZ = new int[nuclearNumber];
	int[][] centerNuclei = new int[nuclearNumber][2];
	int[][] centerSKIZ = new int[nuclearNumber][2];
	int[] nearestNeighbor = new int[nuclearNumber];
	int currentRegion, minDistance, putativeNeighbor;
	int direction, nd;
	int totalNuclearArea = 0;

	// Scanning
	for (int y = 0; y < mo.height; y++) {
	    int offset = y * mo.width;
	    for (int x = 0; x < mo.width; x++) {
		cp = x + offset;
		// Indexing by label assumes every pixel now holds a label from 0 to nuclearNumber-1.
		sizeSKIZ[mo.cluster[cp]]++;
		centerSKIZ[mo.cluster[cp]][0] += x;
		centerSKIZ[mo.cluster[cp]][1] += y;
		if (mo.gradient[cp] == 0) {
		    totalNuclearArea++;
		    sizeNuclei[mo.cluster[cp]]++;
		    centerNuclei[mo.cluster[cp]][0] += x;
		    centerNuclei[mo.cluster[cp]][1] += y;
		}
	    }
	}

	// Area of nuclei (%).
	double NAP = 100.0 * totalNuclearArea / mo.imageSize;
	// Mean nuclear size
	double NSmean = 1.0 * totalNuclearArea / nuclearNumber;
	// String output
	String strResult = nuclearNumber + "\t" + IJ.d2s(NAP, 1) + "\t"
		+ IJ.d2s(NSmean, 1);

	// SD nuclear size
	double NSSD = 0.0;
	for (int i = 0; i < nuclearNumber; i++) {
	    // Population SD, divided by nuclearNumber rather than by one less.
	    NSSD += (1.0 * sizeNuclei[i] - NSmean) * (sizeNuclei[i] - NSmean);
	    centerNuclei[i][0] = (int) Math.round(1.0 * centerNuclei[i][0]
		    / sizeNuclei[i]);
	    centerNuclei[i][1] = (int) Math.round(1.0 * centerNuclei[i][1]
		    / sizeNuclei[i]);
	    centerSKIZ[i][0] = (int) Math.round(1.0 * centerSKIZ[i][0]
		    / sizeSKIZ[i]);
	    centerSKIZ[i][1] = (int) Math.round(1.0 * centerSKIZ[i][1]
		    / sizeSKIZ[i]);
	}
	NSSD = Math.sqrt(NSSD / nuclearNumber);
	// String output
	strResult = strResult + "\t" + IJ.d2s(NSSD, 1);

	// Neighbor regions of each region
	Arrays.fill(nearestNeighbor, -1);
	for (int pn = 0; pn < mo.imageSize; pn++) {
	    // A region's first pixel in raster order starts a walk along its border; the neighbouring
	    // region seen from the border pixel with the smallest distance becomes its nearest
	    // neighbour.
	    if (nearestNeighbor[mo.cluster[pn]] == -1) {
		// Search the nearest neighbor
		minDistance = mo.imageSize;
		putativeNeighbor = 0;
		cp = pn;
		currentRegion = mo.cluster[pn];
		// Trace the SKIZ of the region
		direction = 3;
		while (true) {
		    int[] neighbor8 = mo.getDir8(cp);
		    for (nd = 0; nd < 4; nd++) {
			direction = (direction + 2) % 8;
			int cn = cp + neighbor8[direction];
			if (cn != cp) {
			    if (mo.cluster[cn] == currentRegion) {
				// Goto the neighbor
				cp = cn;
				// Turns back toward the pixel just left; after a move in direction 5 it holds 9,
				// and the next try is (9 + 2) % 8 = 3.
				direction = direction + 4;
				break;
			    } else if (mo.gradient[cp] < minDistance) {
				minDistance = mo.gradient[cp];
				putativeNeighbor = mo.cluster[cn];
			    }
			}
		    }
		    // Loop
		    if (cp == pn) {
			nearestNeighbor[mo.cluster[pn]] = putativeNeighbor;
			break;
		    }
		}
	    }
	}
	// Calculation of Markov entropy
	strResult = strResult + "\t"
		+ calcEntropies(sizeNuclei, NSmean, nearestNeighbor);

	// Identification of a centroid
	for (int i = 0; i < nuclearNumber; i++) {
	    // A red cross marks the centroid of the whole zone, and a black line joins the nucleus
	    // centroid to its nearest neighbour's.
	    cpAnalysis.setColor(Color.red);
	    cpAnalysis.drawLine(centerSKIZ[i][0] - 1, centerSKIZ[i][1],
		    centerSKIZ[i][0] + 1, centerSKIZ[i][1]);
	    cpAnalysis.drawLine(centerSKIZ[i][0], centerSKIZ[i][1] - 1,
		    centerSKIZ[i][0], centerSKIZ[i][1] + 1);
	    cpAnalysis.setColor(Color.black);
	    cpAnalysis.drawLine(centerNuclei[i][0], centerNuclei[i][1],
		    centerNuclei[nearestNeighbor[i]][0],
		    centerNuclei[nearestNeighbor[i]][1]);
	}

	// Return result
	return strResult;
    }

    /**
     * Bins each nucleus size by size / NSmean and counts pairs of own bin and neighbour bin.
     * entropy is the Shannon entropy of the own-bin shares, and entropyMarkov is the row-weighted
     * entropy of neighbour bins, both in bits. Sizes 50, 100 and 150 with mean 100 give bins 0, 1
     * and 1, and an entropy of about 0.918.
     */
    private String calcEntropies(int[] sizeNuclei, double NSmean,
	    int[] nearestNeighbor) {

	// Search the max nuclear size and determine the size of matrix
	int maxSize = 0;
	for (int i = 0; i < nuclearNumber; i++) {
	    if (sizeNuclei[i] > maxSize) {
		maxSize = sizeNuclei[i];
	    }
	}
	// Bins needed so the largest size fits; max 150 with mean 100 gives 1 + 1 = 2.
	maxSize = (int) (maxSize / NSmean) + 1;

	// Creating array
	int[][] sizeMatrix = new int[maxSize][maxSize];
	for (int i = 0; i < nuclearNumber; i++) {
	    int ti = (int) (sizeNuclei[i] / NSmean);
	    int tj = (int) (sizeNuclei[nearestNeighbor[i]] / NSmean);
	    sizeMatrix[ti][tj]++;
	}

	// Entropy calculation
	double entropyMarkov = 0.0;
	double entropy = 0.0;
	for (int i = 0; i < maxSize; i++) {
	    int sum = 0;
	    for (int j = 0; j < maxSize; j++) {
		sum += sizeMatrix[i][j];
	    }
	    // Conditional entropy
	    double entropyNeighbor = 0.0;
	    if (sum > 0) {
		double piJ;
		double pI = 1.0 * sum / nuclearNumber;
		entropy += (-pI * Math.log(pI));

		for (int j = 0; j < maxSize; j++) {
		    piJ = 1.0 * sizeMatrix[i][j] / sum;
		    if (sizeMatrix[i][j] > 0) {
			entropyNeighbor += (-piJ * Math.log(piJ));
		    }
		}

		entropyMarkov += (pI * entropyNeighbor);
	    }
	}
	// Entropy
	entropyMarkov /= LN2;
	entropy /= LN2;
	// String result
	return IJ.d2s(entropy, 4) + "\t" + IJ.d2s(entropyMarkov, 4);
    }

    // Result images
    public ColorProcessor drawBackground(ImageProcessor ip) {
	// For Analysis and Segmentation
	int[] pixels = (int[]) ip.getPixels();

	// Background
	for (int pn = 0; pn < mo.imageSize; pn++) {
	    if (mo.gradient[pn] == 0) {
		pixels[pn] = WHITE;
	    }
	}
	return new ColorProcessor(mo.width, mo.height, pixels);
    }

    /**
     * 0xFF in packed RGB is pure blue, so watershed lines appear blue over the duplicated
     * original.
     */
    public ColorProcessor drawSegmentation(ImageProcessor ip) {
	// For Analysis and Segmentation
	int[] pixels = (int[]) ip.getPixels();

	for (int i = 0; i < watershedNuclei.length; i++) {
	    // Watershed line.
	    pixels[watershedNuclei[i]] = 0xFF;
	}
	return new ColorProcessor(mo.width, mo.height, pixels);
    }

    // ~~~ DEBUG ~~~
    private void showImage(String title, int[] data) {
	byte[] pixels = new byte[data.length];
	for (int i = 0; i < data.length; i++) {
	    int value = data[i];
	    if (value > 0xFF) {
		value = 0xFF;
	    }
	    if (value < 0) {
		value = 0;
	    }
	    pixels[i] = (byte) value;
	}
	ByteProcessor bp = new ByteProcessor(mo.width, mo.height, pixels, null);
	new ImagePlus(title, bp).show();
    }
    // ~~~

}
