/*
 * Runs an ImageJ plugin that measures a labeling index or a stain intensity from RGB images, using
 * a settings window, one image at a time or a whole folder. On start it reads the saved
 * preferences and downloads any missing or outdated weight files into the wData folder. It then
 * builds the Swing frame. Each analysis runs in the same order: background subtraction, splitting
 * the colour image into a positive and a negative gray image by chromogen rules, and Otsu
 * thresholds whose level a three-layer network picks. For counting, particle analysis follows.
 * Image name and size are kept in shared instance fields, so opening an image must come before
 * analysing it.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.io.OpenDialog;
import ij.io.Opener;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.plugin.filter.BackgroundSubtracter;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.Blitter;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class GunmaLI_ver017 implements PlugIn{
        final String sep = System.getProperty("file.separator");
        /**
         * Every file path is built under the plugins/GunmaLI folder of the ImageJ home directory.
         */
        final String pathGunmaLI = Prefs.getHomeDir()+sep+"plugins"+sep+"GunmaLI"+sep;
        final String pathPref = pathGunmaLI+"gunmaLIpref.txt";
        /**
         * The sorted listing of this folder is used with an offset of one: entry 0 is left out of
         * the stain-type combos and reported by showFileDate(0), so the entry that sorts first
         * must not be a stain type; a name beginning with "000", such as the size weight file,
         * sorts before names that begin with letters.
         */
        final String pathWdata = pathGunmaLI+"wData";  //wData folder is in the GunmaLI folder
        /**
         * Base address for both index.txt and each weight file name listed in it.
         */
        final String root = "http://weights.example/data/";
        /**
         * Chromogen names read from the preferences, indexed by chromogen[i] and parallel to
         * minmaxChr.
         */
        String[] strChr;
        /**
         * Indexed by indexLI; the tab-separated columns must stay in the same order as the strings
         * built at the end of analyzeImage.
         */
        final String[] headings = {"File\tEstimatedLI(%)\tLI-n(%)\tLI-a(%)\tnumber-p\tnumber-n\tarea-p\tarea-n\tmeanSize-p\tmeanSize-n",
                "File\tdifference\tmean(object)\tmean(back)\tpositive\tpositive/imageSize"};
        //GUI components
        static JFrame instanceFrame;
        /**
         * Content pane of the frame; setComp adds every control here.
         */
        Container framePane;
        GridBagLayout gb  = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        /**
         * Each two-element array holds index 0 for the positive stain and index 1 for the negative
         * stain.
         */
        JComboBox jComboLI, jComboBackground, jComboStainType[] = new JComboBox[2], jComboResult[] = new JComboBox[2], jComboChr[] = new JComboBox[2];
        /**
         * jRadioLoc[stain][0] is "Threshold", which means particle analysis, and [stain][1] is
         * "Unthreshold".
         */
        JRadioButton[][] jRadioLoc;
        JCheckBox jCheckShowOriginal, jCheckShowResult;
        //instance field
        String imageName, currentDir;
        /**
         * strPN labels are indexed by the same TYPE values, 0 for positive and 1 for negative.
         */
        String[] fileStainType, strPN = {"positive", "negative"};
        /**
         * The index fields mirror both the GUI selections and the preference file. imageWidth,
         * imageHeight and imageSize describe the image opened most recently. maxWidth and
         * maxHeight set the size of every result stack.
         */
        int indexLI, indexBackground, chrNumber, imageWidth, imageHeight, imageSize, 
        		maxWidth=0, maxHeight=0;
        /**
         * Each minmaxChr row holds two channel numbers, 0 to 2 for R, G or B, or -1 to turn that
         * test off; changeRGBtoGray reads them.
         */
        int[] indexStainType = new int[2],
              indexLoc = new int[2], 
              chromogen = new int[2],
              indexResColor = new int[2], minmaxChr[];
        //weight instance field
        int[] INPUT = new int[3], HIDDEN = new int[3], OUTPUT = new int[3];
        /**
         * Slot 0 holds the positive stain weights, slot 1 the negative stain weights and slot 2
         * the particle-size weights. run fills the slots with placeholders so that setElementAt
         * can replace them.
         */
        Vector w1 = new Vector(3,0), w2 = new Vector(3,0);
        //image instance field
        ImageStack[] stackImage = new ImageStack[3];	//Original, result, contrast for luminosity
        /**
         * For each TYPE, slice 1 is the gray image before thresholding; decideThresholdValue adds
         * one slice per threshold round while the THRESHOLD window is showing.
         */
        ImageStack[] stackCascadeGrayLevel = new ImageStack[2];
        //window instance field
        TextWindow[] twResult  = new TextWindow[2];
        /**
         * Log of every threshold decision. Whether it is showing also decides if the threshold
         * cascade stacks are built and displayed.
         */
        TextWindow twOtsu;
        
        /**
         * The static frame allows only one settings window at a time. A missing preference file
         * stops the run before any network access. updateWfile must run before initComponents,
         * because initComponents lists the wData folder.
         */
        public void run(String arg){
        	if (instanceFrame!=null) {instanceFrame.toFront(); return;}
    	    if (!loadFromPref()) return;
    	    updateWfile();
    	    JFrame frame=new JFrame();
    	    instanceFrame = frame;
    	    frame.setTitle("GunmaLI_ver017 plugin");
    	    // Clearing the static field lets the next run build a new frame; the result and
    	    // threshold windows are closed together with it.
    	    frame.addWindowListener(new WindowAdapter() {public void windowClosing(WindowEvent evt)
            	    {instanceFrame=null;evt.getWindow().dispose();for(int i=0;i<2;i++)
            	    {if(twResult[i]!=null){twResult[i].dispose();}}
    	    		if(twOtsu!=null){twOtsu.dispose();} }});
    	    //show twOtsu when this frame was dragged
    	    frame.addMouseMotionListener(new MouseMotionAdapter(){public void mouseDragged(MouseEvent evt) 
            	    {if(twOtsu!=null){twOtsu.show();}else{twOtsu = new TextWindow("THRESHOLD","",50,50);}}});
            framePane = frame.getContentPane();
            framePane.setLayout(gb);
    	    initComponents();
    	    frame.pack();
    	    frame.show();
    	    // Vector.setElementAt throws unless the index already exists, so three placeholder
    	    // matrices are added to each vector for loadWData to replace.
    	    for(int i=0; i<3; i++){
    	    	double[][] temp = new double[1][1];
    		    w1.add(temp);w2.add(temp);
    	    }
        }
        
        /**
         * Reads index.txt as a count line followed by pairs of lines: a file name and a
         * millisecond timestamp. The timestamp is compared with File.lastModified, and the file is
         * downloaded when it is missing locally or older. An IOException anywhere ends the loop,
         * and files already fetched are kept.
         */
        void updateWfile(){
            IJ.write("Connecting to the server...");
        	try{	//access to the server and get "index.txt"
	        	URL url = new URL(root+"index.txt");
	    	    BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
	    	    int numberFile = Integer.parseInt(br.readLine());	//the number of files on the server
	    	    for (int i=0; i<numberFile; i++){						//get the data of files on the server
		    	    String serverFileName = br.readLine();				//file name
		    	    long serverFileDate = Long.parseLong(br.readLine());//last modified date
		    	    File f = new File(pathWdata+sep+serverFileName);
		    	    //get a file from the server when the file doesn't exist or an old version
		    	    if(!f.exists() || f.lastModified()<serverFileDate) {
		    	    	getFileFromServer(serverFileName);
		    	    }
	    	    }
	    	    br.close();
	    	    IJ.write("Success!");
        	}catch(IOException e){IJ.write("Failure!");}
    	}
        
        /**
         * Reads the whole remote file into memory and writes it with a single Files.write, so a
         * download that fails part way leaves the earlier local copy unchanged. Names that resolve
         * outside wData are refused before any request is made.
         */
        void getFileFromServer(String name){
        	try{
        		File target = new File(pathWdata+sep+name);
        		if(!isInsideWdata(target)){IJ.write("Download error!"); return;}
        		ByteArrayOutputStream out = new ByteArrayOutputStream();	//the file is written once the whole of it has come
        		InputStream in = new URL(root+name).openStream();
        		int read;
        		while((read = in.read()) !=-1){ out.write(read);}
        		in.close();out.close();
        		Files.write(target.toPath(), out.toByteArray());
        		IJ.write(formatFileName(name)+" was updated!");
        	}catch(MalformedURLException e){IJ.write("Not exist on the server");}
        	catch(IOException e){IJ.write("Download error!");}
        }
        
        /**
         * Adding the separator to the prefix check rejects both the wData folder itself and
         * sibling folders whose names only begin the same way, such as wData2.
         */
        private boolean isInsideWdata(File f) throws IOException{
        	String base = new File(pathWdata).getCanonicalPath();
        	String target = f.getCanonicalPath();
        	return target.startsWith(base+File.separator);
        }
        
    	/**
    	 * Drops the first three and the last four characters. For example, "000size.txt" (11
    	 * characters) gives substring(3, 7), which is "size". A name shorter than seven characters
    	 * throws.
    	 */
    	String formatFileName(String arg){
    		return arg.substring(3, arg.length()-4);
    	}
        
        /**
         * Each line is read in a fixed order that must match makePref: single integers,
         * space-separated pairs such as "0 1", then chrNumber pairs of lines, each a chromogen
         * name followed by its min and max channel pair.
         */
        boolean loadFromPref(){
    	    try{
    		    BufferedReader br = new BufferedReader(new FileReader(new File(pathPref)));
    		    indexLI = Integer.parseInt(br.readLine());
    		    indexStainType = getInteger(br.readLine());
    		    indexLoc = getInteger(br.readLine());
    		    indexBackground = Integer.parseInt(br.readLine());
    		    indexResColor = getInteger(br.readLine());
    		    chrNumber = Integer.parseInt(br.readLine());
    		    chromogen = getInteger(br.readLine());
    		    strChr = new String[chrNumber];
    		    minmaxChr = new int[chrNumber][2];
    		    for (int i=0; i<chrNumber; i++){
    			    strChr[i] = br.readLine();
    			    minmaxChr[i] = getInteger(br.readLine());
    		    }
    		    br.close();
    		    return true;
    	    }catch(IOException e){IJ.error("Cannot find the preference."); return false;}
        }
        
        /**
         * Writes the same layout that loadFromPref reads. showTheResults calls it after every
         * analysis, so the last GUI choices become the next defaults.
         */
        void makePref(){
	        try{
		        PrintWriter pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(pathPref)));
		        pw.println(indexLI);
		        pw.println(indexStainType[0]+" "+indexStainType[1]);
		        pw.println(indexLoc[0]+" "+indexLoc[1]);
		        pw.println(indexBackground);
		        pw.println(indexResColor[0]+" "+indexResColor[1]);
		        pw.println(chrNumber);
		        pw.println(chromogen[0]+" "+chromogen[1]);
		        for (int i=0; i<chrNumber; i++){
			        pw.println(strChr[i]);
			        pw.println(minmaxChr[i][0]+" "+minmaxChr[i][1]);
		        }
		        pw.close();
	        }catch(IOException e){IJ.error("cannot make a preference file.");}
        }
        
        /**
         * The first line gives the input, hidden and output node counts. It is followed by INPUT+1
         * rows of HIDDEN weights and then HIDDEN+1 rows of OUTPUT weights; the last row of each
         * matrix is the bias. For example, "4 3 2" means five rows of three values, then four rows
         * of two. A missing line makes getDouble throw a NullPointerException, which is reported
         * as an improper file.
         */
        boolean loadWData(int TYPE, String path){
	        try{
		        BufferedReader br = new BufferedReader(new FileReader(path));
		        //Number of nodes
		        int[] UNITS = getInteger(br.readLine());
		        INPUT[TYPE] = UNITS[0];
		        HIDDEN[TYPE] = UNITS[1];
		        OUTPUT[TYPE] = UNITS[2];
		        double[][] thisW1 = new double[INPUT[TYPE]+1][HIDDEN[TYPE]];
		        double[][] thisW2 = new double[HIDDEN[TYPE]+1][OUTPUT[TYPE]];
		        int i,j;
		        for (i=0; i<INPUT[TYPE]+1; i++){thisW1[i] = getDouble(br.readLine());}
		        for (j=0; j<HIDDEN[TYPE]+1; j++){thisW2[j] = getDouble(br.readLine());}
		        br.close();
		        w1.setElementAt(thisW1, TYPE);
		        w2.setElementAt(thisW2, TYPE);
		    	return true;
	        }catch(FileNotFoundException e){
	        	IJ.error("Cannnot find a weight file.");
	        	return false;
	        }catch(IOException | RuntimeException e){
	        	IJ.error("Not a proper weight file.");
	        	return false;
	        }
        }
        
        /**
         * Copies the GUI choices into the fields and loads weights for TYPE 0 and 1 from the
         * chosen stain files and for TYPE 2 from the size file. Any failure returns before windows
         * or stacks are made. maxWidth and maxHeight must already be set, because the stacks take
         * their size.
         */
        boolean getSetupData(){
        	indexLI = jComboLI.getSelectedIndex();
        	indexBackground = jComboBackground.getSelectedIndex(); 
        	for (int i = 0; i < 2; i++) {
    		    indexStainType[i] = jComboStainType[i].getSelectedIndex();
    		    // The +1 skips sorted entry 0, which matches the offset used when the combo was
    		    // filled.
    		    String path =  pathWdata+sep+fileStainType[indexStainType[i]+1];
    		    if(!loadWData(i, path)){return false;}
    		    if (jRadioLoc[i][0].isSelected()) {indexLoc[i] = 0;}
    		    else {indexLoc[i] = 1;}
    		    chromogen[i] = jComboChr[i].getSelectedIndex();
    		    indexResColor[i] =  jComboResult[i].getSelectedIndex();
    	    }
    	    if(!loadWData(2, pathWdata+sep+"000size.txt")){return false;}
    	    // Each labeling-index mode keeps its own result window, because the two modes use
    	    // different column headings.
    	    if (twResult[indexLI]==null || !twResult[indexLI].isDisplayable()){
    			twResult[indexLI] = new TextWindow("ANALYSIS",headings[indexLI],"", 350,150);
    		}
    	    if(twOtsu==null || !twOtsu.isDisplayable()){
            	twOtsu = new TextWindow("THRESHOLD","",50,50);
            	twOtsu.hide();
            }
    	    if(jCheckShowOriginal.isSelected()){stackImage[0] = new ImageStack(maxWidth, maxHeight);}
    	    if (jCheckShowResult.isSelected()) {
    	    	// Counting mode creates only the result stack, slot 1; intensity mode also creates
    	    	// slot 2 for the difference image.
    	    	for (int i = 1; i <= indexLI+1; i++) {stackImage[i] = new ImageStack(maxWidth, maxHeight);}
    	    }
    	    return true;
        }
        
        /**
         * Both fields are cleared first, so a cancelled dialog leaves currentDir null, and batch
         * mode stops on that.
         */
        void selectFileAndDir() {
    		currentDir = null; imageName = null;
         	OpenDialog od = new OpenDialog("Select a file to analyse ...","");
         	imageName = od.getFileName();
         	if (imageName == null) return;
         	currentDir = od.getDirectory();
         }
        
        /**
         * Uses the frontmost image when it is RGB, or asks for a file when no image is open. A
         * non-RGB frontmost image leaves ip null and nothing is done. The stacks are sized exactly
         * to this single image.
         */
        void doSingleAnalysisMode(){
    	    //Get an image from ImageJ on single analysis mode.
        	ImageProcessor ip = null;
        	ImagePlus imp =WindowManager.getCurrentImage();
        	if (imp==null){
        		selectFileAndDir();
        		ip = getCurrentImageProcessor(imageName); //preparation
        	}else if (imp.getType()==ImagePlus.COLOR_RGB){
        		ip=imp.getProcessor();
        		imageName = imp.getTitle();
        		imageWidth = ip.getWidth();
        		imageHeight = ip.getHeight();
        	}
        	if (ip==null) return;
        	maxWidth = imageWidth; maxHeight = imageHeight;
    	    if(!getSetupData()){return;}
    	    analyzeImage(ip);
    	    if(twOtsu.isShowing()){
            	// Loops twice in counting mode and once in intensity mode, since only the positive
            	// cascade is built in intensity mode.
            	for(int i=0; i<(2-indexLI); i++){
                    new ImagePlus(strPN[i]+": "+imageName, stackCascadeGrayLevel[i]).show();
                }
            }
    	    showTheResults(imageName);    	    
        }
        
        /**
         * The dialog's file only picks the folder. A first pass opens every file to find the
         * largest width and height, so all stack slices can share one size. A second pass opens
         * each file again and analyses it. Files that are not RGB, or cannot be opened, return
         * null and are skipped in both passes.
         */
        public void doBatchAnalysisMode(){
        	selectFileAndDir();
        	if(currentDir==null){return;}
            String[] fileList = new File(currentDir).list();//Get a list of files in the current directory
            if(fileList==null){return;}
            Arrays.sort(fileList);
            final int n = fileList.length;
            //Get the max size in batch mode
            maxWidth = 0; maxHeight = 0;	//from zero, whatever size an earlier run left
            for(int i = 0; i < n; i++) {
            	IJ.showStatus("Checking image size...("+i+"/"+n+")");
                if(getCurrentImageProcessor(fileList[i])==null){continue;} //preparation
                if(imageWidth>maxWidth){maxWidth=imageWidth;}
                if(imageHeight>maxHeight){maxHeight=imageHeight;}
            }
            if(maxWidth==0){return;}	//no RGB image in the folder
    	    if(!getSetupData()){return;}
            for (int i = 0; i < n; i++) {//Analyze each file
            	analyzeImage(getCurrentImageProcessor(fileList[i]));
            }
            // "s" is appended to the window titles; for the originals stack, showTheResults
            // replaces it with "ORIGINALS".
            showTheResults("s");
        }
        
        void showTheResults(String arg){
	        if (jCheckShowResult.isSelected()) {
		        if(indexLI==1){new ImagePlus("Difference"+arg, stackImage[2]).show();}
		        new ImagePlus("RESULT"+arg, stackImage[1]).show();
	        }
	        if (jCheckShowOriginal.isSelected()){
		        if(arg=="s"){arg="ORIGINALS";}
		        new ImagePlus(arg, stackImage[0]).show();
	        }
	        String temp = "The analysis was finished.";
            IJ.showStatus(temp); IJ.write(temp);
            // Logs the dates of both stain weight files, using the same +1 offset, and then of
            // sorted entry 0.
            for(int i=0; i<2; i++){showFileDate(indexStainType[i]+1);}
            showFileDate(0);
            makePref();
        }
        
        void showFileDate(int index){
        	String arg = fileStainType[index];
        	long fDate = new File(pathWdata+sep+arg).lastModified();
        	IJ.write(formatFileName(arg)+" file (updated on "+new Date(fDate).toString()+")");
        }
        
        /**
         * Opens the file from currentDir and, as side effects, sets imageName, imageWidth and
         * imageHeight, which analyzeImage and addImageToStackImage then read. Returns null for
         * non-RGB images.
         */
        ImageProcessor getCurrentImageProcessor(String arg){
    	    //Get an image from ImageJ
    	    if (arg == null) {return null;}
    	    imageName = arg;
    	    ImagePlus imp = new Opener().openImage(currentDir,imageName);
    	    if (imp!=null && imp.getType()==ImagePlus.COLOR_RGB){
    		    ImageProcessor ip = imp.getProcessor();
    		    imageWidth = ip.getWidth();
    		    imageHeight = ip.getHeight();
    		    return ip;
    	    }else{return null;}
        }
        
        /**
         * Works on a duplicate, so the untouched ip can still be added to the originals stack and
         * used as the base of the result overlay.
         */
        void analyzeImage(ImageProcessor ip){
        	if (ip==null) return;
        	imageSize = imageWidth*imageHeight;
            int[] positiveResultsOfAnalysis=new int[2], negativeResultsOfAnalysis=new int[2];
            long[] luminosity = new long[2];	//sums of the object and the background (intensity)
            if(jCheckShowOriginal.isSelected()) addImageToStackImage(0, ip);
            ColorProcessor cp = (ColorProcessor) ip.duplicate();
            //subtract background and RGB to gray
            IJ.showStatus(imageName+": Subtracting Background...");
            mySubtractBackground(cp);
            IJ.showStatus(imageName+": Convert color to grayscale...");
            // pixels[0] is the positive gray image and pixels[1] the negative one; -1 (unsigned
            // 255) marks pixels that do not belong to that chromogen.
            byte[][] pixels = changeRGBtoGray(cp);
            //thresholding
            ByteProcessor bpPositive = new ByteProcessor(imageWidth, imageHeight, pixels[0], null);
            if(indexLI==0){
                //positive
                stackCascadeGrayLevel[0] = new ImageStack(imageWidth, imageHeight);
                stackCascadeGrayLevel[0].addSlice("positive",bpPositive.duplicate());
                IJ.showStatus(imageName+": Analyzing (positive)...");
                positiveResultsOfAnalysis = thresholdImage(0, bpPositive);
                //make ByteProcessor for negative
                for(int i=0; i<imageSize; i++){pixels[1][i] = pixels[0][i]==0? (byte)255:pixels[1][i];}
                ByteProcessor bpNegative = new ByteProcessor(imageWidth, imageHeight, pixels[1], null);
                //negative
                stackCascadeGrayLevel[1] = new ImageStack(imageWidth, imageHeight);
                stackCascadeGrayLevel[1].addSlice("negative",bpNegative.duplicate());
                IJ.showStatus(imageName+": Analyzing (negative)...");
                negativeResultsOfAnalysis = thresholdImage(1, bpNegative);
            }else{
                //positive
                stackCascadeGrayLevel[0] = new ImageStack(imageWidth, imageHeight);
                stackCascadeGrayLevel[0].addSlice("positive", bpPositive.duplicate());
            	// Intensity mode splits the positive gray image at c: pixels at or below c sum
            	// into the object luminosity, and brighter pixels, including unassigned 255
            	// values, sum into the background.
            	int c = thresholdDensity(0, bpPositive);
            	//intensity analysis
            	positiveResultsOfAnalysis[0] = 0; positiveResultsOfAnalysis[1] = 0;
            	negativeResultsOfAnalysis[0] = 0; negativeResultsOfAnalysis[1] = 0;
            	for (int i = 0; i < imageSize; i++) {
            		int temp = pixels[0][i] & 0xff;
            		if (temp<=c) {
            			luminosity[0] += temp;
            			positiveResultsOfAnalysis[1]++;
            		}else{
            			luminosity[1] += temp;
            			negativeResultsOfAnalysis[1]++;
            		}
            	}
            	//make difference image
            	bpPositive.threshold(c);
            	if(jCheckShowResult.isSelected()){
	            	ImageProcessor ipLuminorisity = stackCascadeGrayLevel[0].getProcessor(1).duplicate();
	                addImageToStackImage(2, ipLuminorisity);
            	}
                // Intensity mode has no negative image, so every pixel is marked unassigned and
                // only the positive colour is drawn.
                for(int i=0; i<imageSize; i++) {pixels[1][i] = (byte)255;}
            }
            //make result image
            if(jCheckShowResult.isSelected()){
		        IJ.showStatus(imageName+": making the result image...");
		        ImageProcessor ipResult = ip.duplicate();
		        int[] pixelsResult = (int[]) ipResult.getPixels();
		        for (int i = 0; i<imageSize; i++) {
			        // In the byte arrays, -1 is 255, meaning unassigned or background; a pixel
			        // keeps its original RGB unless at least one image marks it.
			        if (pixels[0][i]!=-1|| pixels[1][i]!=-1){	// if a pixel is positive or negative, the pixel prints the color.
				        int[] rgbColor = {0,0,0};
				        // A gray value of 0 gives a full 255 in the chosen channel. For example,
				        // positive set to RED and negative to BLUE, with pixels 0 and 255, gives
				        // 0xFF0000. If both settings name the same channel, the negative value
				        // overwrites the positive one.
				        rgbColor[indexResColor[0]] = 255-(pixels[0][i] & 0xff);
                        rgbColor[indexResColor[1]] = 255-(pixels[1][i] & 0xff);
                        pixelsResult[i] = ((rgbColor[0] & 0xff)<<16) + ((rgbColor[1] & 0xff)<<8) +(rgbColor[2] & 0xff);
                    }
                }
		        addImageToStackImage(1, ipResult);
            }	        
            //make strings of the result
            IJ.showStatus(imageName+": calculating...");
            String strRes = imageName+"\t";
	        if(indexLI==0){
		        // For example, 30 positive and 70 negative particles give LIn = 30; areas of 600
		        // and 1400 give LIa = 30; EstimatedLI = 0.53*30 + 0.58*30 = 33.3. Mean size is
		        // area divided by count, or 0 when the count is 0.
		        int denomNumber = positiveResultsOfAnalysis[0]+negativeResultsOfAnalysis[0];
		        int denomArea = positiveResultsOfAnalysis[1]+negativeResultsOfAnalysis[1];
		        double LIn, LIa, EstimatedLI;
		        LIn = denomNumber==0? 0 : 100*(double)positiveResultsOfAnalysis[0]/denomNumber;
		        LIa = denomArea==0? 0 : 100*(double)positiveResultsOfAnalysis[1]/denomArea;
	    	    EstimatedLI = 0.53*LIn + 0.58*LIa;
	    	    double mpositive = positiveResultsOfAnalysis[0]==0 ? 0 : (double)positiveResultsOfAnalysis[1]/positiveResultsOfAnalysis[0];
            	double mnegative = negativeResultsOfAnalysis[0]==0 ? 0 : (double)negativeResultsOfAnalysis[1]/negativeResultsOfAnalysis[0];
		        strRes += IJ.d2s(EstimatedLI,1)+"\t"
		        		+IJ.d2s(LIn,1)+"\t"+IJ.d2s(LIa,1)+"\t"
		        		+positiveResultsOfAnalysis[0]+"\t"+negativeResultsOfAnalysis[0]+"\t"
		        		+positiveResultsOfAnalysis[1]+"\t"+negativeResultsOfAnalysis[1]+"\t"
		        		+IJ.d2s(mpositive,1)+"\t"+IJ.d2s(mnegative,1);
	        }else{
		        // Means are taken per pixel of each class. difference is background minus object,
		        // so darker stained objects give a positive value.
		        double objectMean = positiveResultsOfAnalysis[1]==0 ? 0 : luminosity[0]/positiveResultsOfAnalysis[1],
                       backMean = negativeResultsOfAnalysis[1]==0 ? 0 : luminosity[1]/negativeResultsOfAnalysis[1],
                       difference = backMean-objectMean;
                strRes += IJ.d2s(difference,0)+"\t"
                        +IJ.d2s(objectMean,0)+"(luminosity)\t"
                        +IJ.d2s(backMean,0)+"(luminosity)\t"
                        +IJ.d2s(positiveResultsOfAnalysis[1],0)+"(pixels)\t"
                        +IJ.d2s(100*positiveResultsOfAnalysis[1]/imageSize,0)+"(%)";
	        }
	        twResult[indexLI].append(strRes);
            // An empty line separates the log entries of one image from the next.
            twOtsu.append("");
        }
        
        /**
         * For each pixel, the gray value is the rounded weighted sum 0.299R + 0.587G + 0.114B. A
         * pixel enters image j when its smallest channel equals the channel named by min[j], or
         * its largest channel equals the channel named by max[j]. For example, (120, 80, 200) with
         * min = 1 (green) matches because 80 is the smallest, and gives gray 106. A channel tied
         * with the extreme also matches.
         */
        byte[][] changeRGBtoGray(ColorProcessor cp){
	        /* Convert color to grayscale.
	        Pixels of a positive image are chromogen of iHC forward.
            Pixels of a negative image are non-chromogen of iHC forward.
	        */
	        byte[][] grayValue = new byte[2][imageSize];
	        int[] min = new int[2], max = new int[2];
	        for (int i = 0; i < 2; i++) {
		        min[i] = minmaxChr[chromogen[i]][0];
		        max[i] = minmaxChr[chromogen[i]][1];
	        }
	        int[] cPixels = (int[]) cp.getPixels();
	        int[] c = new int[4];
	        for (int i = 0; i<imageSize; i++){
		        int value = cPixels[i];
		        c[0] = (value & 0xff0000)>>16;
		        c[1] = (value & 0xff00)>>8;
		        c[2] = value & 0xff;
		        c[3] = (int)Math.round(.299*c[0]+.587*c[1]+.114*c[2]);
		        int[] values = new int[3];
		        for (int j = 0; j < 3; j++){values[j] = c[j];}
		        Arrays.sort(values);
                for(int j=0; j<2; j++){
	                grayValue[j][i] = -1;
	                if (min[j]!=-1 && values[0]==c[min[j]]){grayValue[j][i] = (byte)c[3];}
	                if (max[j]!=-1 && values[2]==c[max[j]]){grayValue[j][i] = (byte)c[3];}
                }	            
	        }
	        return grayValue;
        }
        
        /**
         * The rolling-ball radius is a quarter of the image width; for example, 1024 pixels gives
         * 256. A white background (index 0) is inverted first so it becomes dark for the
         * subtraction, then inverted back.
         */
        void mySubtractBackground(ColorProcessor cp){
	        int r = imageWidth/4;
	        //subtracts a dark background, whatever ImageJ's "Light background" preference says
	        if (indexBackground==0){
		        cp.invert();
		        new BackgroundSubtracter().rollingBallBrightnessBackground(cp,r,false,false,false,true,true);
		        cp.invert();
	        }else{
		        new BackgroundSubtracter().rollingBallBrightnessBackground(cp,r,false,false,false,true,true);
	        }
        }
        
        /**
         * Searches gray levels 0 to 254 on a linear scale and uses the network weights for TYPE 0
         * or 1; the log header names the image and the stain.
         */
        int thresholdDensity(int TYPE, ByteProcessor bp) {
		    //Gray images are analyzed here.
            byte[] pixels = (byte[]) bp.getPixels();
            OtsuThreshold otDens = new OtsuThreshold(pixels);
            twOtsu.append(imageName+": Density "+strPN[TYPE]);
            return decideThresholdValue(TYPE, otDens, 0, 254, false);
        }
        
        /**
         * The gray image is binarized at the density threshold. In particle mode, a first pass
         * collects the area of every particle. A second threshold over those areas, using log
         * scale and the size network (TYPE 2), sets the minimum size, one above the chosen value.
         * A second pass keeps only particles of at least that size. Its image is copied back into
         * bp, so the shared pixel array shows only the kept particles. The result holds the
         * particle count and the total area, truncated to int.
         */
        int[] thresholdImage(int TYPE, ByteProcessor bp){
        	//Gray images are analyzed here.
        	bp.threshold(thresholdDensity(TYPE, bp));
        	bp.setThreshold(0, 0, ImageProcessor.NO_LUT_UPDATE); //particles are black, whatever "Black background" says
        	int[] result = new int[2];
        	if (indexLoc[TYPE]==0) {	
	            ImagePlus imp = new ImagePlus(null, bp);
	            ResultsTable rt = new ResultsTable();
	            rt.reset();
	            ParticleAnalyzer pa = new ParticleAnalyzer(ParticleAnalyzer.SHOW_PROGRESS,Measurements.AREA,rt,1d,999999d);
	            pa.analyze(imp, bp);
		        float[] areas = rt.getColumn(ResultsTable.AREA);
		        OtsuThreshold otSize = new OtsuThreshold(areas); 
		        twOtsu.append(imageName+": Size "+strPN[TYPE]);
		        int sizek = decideThresholdValue(2, otSize, 1, 999999, true);
		        sizek++;
		        //exclude particles that size of them is smaller than applying a threshold value.
		        rt.reset();
		        GunmaParticleAnalyzer paFinal = new GunmaParticleAnalyzer(ParticleAnalyzer.SHOW_PROGRESS,Measurements.AREA,rt,sizek,999999d);
		        paFinal.run2(imp, bp);
		        bp.copyBits(paFinal.ip2,0,0,Blitter.COPY);
		        result[0] = rt.getCounter();
		        float nuclearArea=0;
		        float[] floatParticleAreas = rt.getColumn(ResultsTable.AREA);
		        for(int i=0; i<result[0]; i++){ nuclearArea += floatParticleAreas[i];}
		        result[1] = (int) nuclearArea;//total area of the particles
        	}else{
        		// In "Unthreshold" mode the count is 0 and the area is the number of pixels at 0
        		// after thresholding.
        		int[] h = bp.getHistogram();
        		result[0] = 0; result[1] = h[0];
        	}
	        return result;
    	}
        
        /**
         * Runs for up to 20 rounds. Each round thresholds over [min, max], parses the numbers in
         * the Otsu result string, and feeds them to the network. Both outputs are sigmoid values,
         * so rounding gives 0 or 1 and the threshold index numberOfClass + k is 0, 1 or 2. Only
         * the output (0, 1) repeats: it takes index 0, then narrows the range, to [min, threshold]
         * in counting mode or to [threshold, max] in intensity mode.
         */
        int decideThresholdValue(int TYPE, OtsuThreshold ot, int min, int max, boolean logAnalysis){
	        boolean iterative;
	        int decidedThres = 0;
	        for(int j=0; j<20; j++){
	        	iterative = false;
	            ot.findThresholdValue(min, max, logAnalysis);
	    	    String strResult = ot.getResultStrings3();
	    	    double[] pattern = getDouble(strResult);
		        double[] out = forwardNeuralNetwork(TYPE, pattern);
		        int numberOfClass = (int)Math.round(out[0]);
		        int k = (int)Math.round(out[1]);
		        if (TYPE==1 && numberOfClass == 1) {IJ.write(imageName);}
		        if (numberOfClass==0 && k ==1) {
		        	iterative = true;
		        	k--;
		        }
		        decidedThres = ot.getThresholdValue(numberOfClass+k);
		        // Each round adds a slice that shows which pixels stay at or below its threshold.
		        if(TYPE<2 && twOtsu.isShowing()){
			        ImageProcessor ip = stackCascadeGrayLevel[TYPE].getProcessor(1).duplicate();
			        ImageProcessor ip2 = clearBackground(ip, decidedThres);
			        stackCascadeGrayLevel[TYPE].addSlice("Threshold: "+decidedThres,ip2);
		        }
		        twOtsu.append(decidedThres+" ("+ot.getResultStrings1()+")");
		        twOtsu.append(strResult);
		        if(!iterative) {break;}
		        if (indexLI == 0) {max = decidedThres;}
		        else {min = decidedThres;}
            }
	        return decidedThres;
        }
        
        /**
         * Changes ip in place: every pixel brighter than tv becomes white, while darker pixels
         * keep their gray value. Callers pass a duplicate.
         */
        ImageProcessor clearBackground(ImageProcessor ip,int tv) {
    	    byte[] pixels = (byte[]) ip.getPixels();
    	    for (int i=0; i<pixels.length; i++) {
    		    int currentPixel = pixels[i]&0xff;
    		    if (currentPixel>tv) pixels[i]=(byte)255;
    	    }
    	    return ip;
        }
        
        /**
         * The bias is an extra input fixed at 1 with weight row INPUT, and the hidden layer gets a
         * bias in the same way. Pattern values beyond INPUT[TYPE] are ignored, and a shorter
         * pattern throws.
         */
        double[] forwardNeuralNetwork(int TYPE, double[] dataFromPattern){
        	//3 layers neural network
	        double[] inp = new double[INPUT[TYPE]+1],
                     outHid = new double[HIDDEN[TYPE]+1],
                     outFin = new double[OUTPUT[TYPE]];
	        for(int i=0; i<INPUT[TYPE]; i++){inp[i] = dataFromPattern[i];}
	        inp[INPUT[TYPE]] = 1;//BIAS
	        double[][] thisW1 = (double[][])w1.get(TYPE);
	        for(int j=0; j<HIDDEN[TYPE]; j++){
		        double sum=0;
		        for(int i=0; i<(INPUT[TYPE]+1); i++){sum+=(inp[i]*thisW1[i][j]);}
		        outHid[j] = sigmoid(sum);
	        }
	        outHid[HIDDEN[TYPE]] = 1;	//BIAS
	        double[][] thisW2 = (double[][])w2.get(TYPE);
	        for(int k =0; k<OUTPUT[TYPE]; k++){
		        double sum=0;    
		        for(int j=0; j<HIDDEN[TYPE]+1; j++){sum+=(outHid[j]*thisW2[j][k]);}
		        outFin[k]=sigmoid(sum);
	        }    
	        return outFin;
        }
        
        /**
         * Output lies strictly between 0 and 1, for example 0.5 at u = 0, so Math.round of an
         * output is always 0 or 1.
         */
        double sigmoid(double u){
    	    return 1/(1+Math.exp(-u));
        }
        
        /**
         * All slices of an ImageStack must share one size, so each image is placed at the top left
         * of a new processor of maxWidth by maxHeight. The slice label is the current imageName.
         */
        void addImageToStackImage(int TYPE, ImageProcessor ip){
        	ImageProcessor ipNew = ip.createProcessor(maxWidth, maxHeight);
        	ipNew.insert(ip.duplicate(), 0, 0);
        	stackImage[TYPE].addSlice(imageName,ipNew);
        }
       
        /**
         * The grid rows are numbered in order from 0 to 21. The red "positive:" and "negative:"
         * labels are placed at fixed rows 3, 5, 8, 9, 13 and 14 beside their combos, so adding a
         * row above them means changing those numbers.
         */
        void initComponents(){
	        String[] li = {"positive / (positive+negative)", "intensity"};
	        jComboLI = new JComboBox(li);
	        jComboLI.setSelectedIndex(indexLI);
            jComboLI.setBackground(Color.white);
            String[] colors = {"RED", "GREEN", "BLUE"};
	        fileStainType = new File(pathWdata).list();	//Get a list of files in the wData folder
            Arrays.sort(fileStainType);
            int numberList = fileStainType.length;
            // Sorted entry 0 is left out, so combo index n matches fileStainType[n+1].
            String[] formatedStainType = new String[numberList-1];
            for (int i=1; i<numberList; i++){formatedStainType[i-1] = formatFileName(fileStainType[i]);}
            ButtonGroup[] group = new ButtonGroup[2];
            jRadioLoc = new JRadioButton[2][2];
	        for(int i=0; i<2; i++){
		        jComboStainType[i] =  new JComboBox(formatedStainType);
		        jComboStainType[i].setSelectedIndex(indexStainType[i]);
		        jComboStainType[i].setBackground(Color.white);
		        jComboChr[i] = new JComboBox(strChr);
		        jComboChr[i].setSelectedIndex(chromogen[i]);
		        jComboChr[i].setBackground(Color.white);
		        jRadioLoc[i][0] = new JRadioButton("Threshold");
		        jRadioLoc[i][1] = new JRadioButton("Unthreshold");
		        jRadioLoc[i][indexLoc[i]].setSelected(true);
		        group[i] = new ButtonGroup();
		        group[i].add(jRadioLoc[i][0]);
		        group[i].add(jRadioLoc[i][1]);
		        jComboResult[i] = new JComboBox(colors);
		        jComboResult[i].setSelectedIndex(indexResColor[i]);
		        jComboResult[i].setBackground(Color.white);
	        }
	        String[] bcType = {"White", "Black"};
            jComboBackground = new JComboBox(bcType);
            jComboBackground.setSelectedIndex(indexBackground);
            jComboBackground.setBackground(Color.white);
            jCheckShowOriginal = new JCheckBox("show the original image", true);
            jCheckShowResult = new JCheckBox("show the result image", true);
            JButton jButtonAnalyzeSingle = new JButton();
            JButton jButtonAnalyzeBatch = new JButton();
            JButton jButtonDisposeImage = new JButton();
            JLabel[] label = new JLabel[6];
	        gbc.fill = GridBagConstraints.BOTH;
	        gbc.weightx = 1;gbc.weighty = 1; //The weight is used for "fill" (0:can't expand 1:can expand).
	        int i = 0;
	        gbc.gridwidth = 2;
	        setComp(1, i, new JLabel("LABELING INDEX")); i++;
	        setComp(1, i, jComboLI); i++;
	        setComp(1, i, new JLabel("STAINING TYPE")); i++;
	        setComp(1, i, jComboStainType[0]); i++;
	        gbc.gridwidth = 1;
            setComp(1, i, jRadioLoc[0][0]);setComp(2, i, jRadioLoc[0][1]); i++;
            gbc.gridwidth = 2;
	        setComp(1, i, jComboStainType[1]); i++;
	        gbc.gridwidth = 1;
            setComp(1, i, jRadioLoc[1][0]); setComp(2, i, jRadioLoc[1][1]); i++;
            gbc.gridwidth = 2;
	        setComp(1, i, new JLabel("CHROMOGEN")); i++;
	        setComp(1, i, jComboChr[0]); i++;
	        setComp(1, i, jComboChr[1]); i++;
	        setComp(1, i, new JLabel("BACKGROUND CORRECTION")); i++;
	        setComp(1, i, jComboBackground); i++;
	        setComp(1, i, new JLabel("RESULT COLOR")); i++;
	        setComp(1, i, jComboResult[0]); i++;
	        setComp(1, i, jComboResult[1]); i++;
	        setComp(1, i, new JLabel("SHOW IMAGES")); i++;
	        setComp(1, i, jCheckShowOriginal); i++;
            setComp(1, i, jCheckShowResult); i++;
	        setComp(1, i, new JLabel("ANALYZE"));i++;
	        jButtonAnalyzeSingle.setText("S I N G L E");
	        jButtonAnalyzeSingle.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
	                doSingleAnalysisMode();
                }
            });
	        gbc.gridwidth = 3;
	        gbc.fill = GridBagConstraints.BOTH;
	        setComp(0, i, jButtonAnalyzeSingle); i++;
            jButtonAnalyzeBatch.setText("B A T C H");
            jButtonAnalyzeBatch.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    doBatchAnalysisMode();
                }
            });
            setComp(0, i, jButtonAnalyzeBatch); i++;
            jButtonDisposeImage.setText("DISPOSE IMAGES");
            jButtonDisposeImage.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // Closes every ImageJ image window, including the result stacks.
                    WindowManager.closeAllWindows();
                }
            });
            setComp(0, i, jButtonDisposeImage);i++;
            gbc.gridwidth = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            label[0] = new JLabel("positive:");
            label[0].setForeground(Color.red);
            setComp(0, 3, label[0]);
            label[1] = new JLabel("negative:");
            label[1].setForeground(Color.red);
            setComp(0, 5, label[1]);
            label[2] = new JLabel("positive:");
            label[2].setForeground(Color.red);
            setComp(0, 8, label[2]);
            label[3] = new JLabel("negative:");
            label[3].setForeground(Color.red);
            setComp(0, 9, label[3]);
            label[4] = new JLabel("positive:");
            label[4].setForeground(Color.red);
            setComp(0, 13, label[4]);
            label[5] = new JLabel("negative:");
            label[5].setForeground(Color.red);
            setComp(0, 14, label[5]);
        }
        
        /**
         * gbc is shared, so gridwidth, fill and anchor set before one call stay in force for every
         * later call until changed.
         */
        void setComp(int x, int y, Component comp){
    	    gbc.gridx = x;
    	    gbc.gridy = y;
    	    gb.setConstraints(comp, gbc);
    	    framePane.add(comp);
        }
        
        /**
         * Splits on spaces only, so tabs stay inside tokens. An empty string gives an empty array,
         * and a null string throws a NullPointerException.
         */
        double[] getDouble(String arg){
    	    StringTokenizer st = new StringTokenizer(arg," ");
    	    int nCount = st.countTokens();
    	    double[] result = new double[nCount];
    	    for (int i = 0; i<nCount; i++){
    		    result[i] = Double.parseDouble(st.nextToken());
    	    }
    	    return result;
        }
        
        /**
         * Same splitting as getDouble; a token that is not an integer throws a
         * NumberFormatException.
         */
        int[] getInteger(String arg){
    	    StringTokenizer st = new StringTokenizer(arg," ");
    	    int nCount = st.countTokens();    
            int[] result = new int[nCount];
            for (int i=0; i<nCount; i++){
                result[i] = Integer.parseInt(st.nextToken());
            }    
    	    return result;
	    }
    }
