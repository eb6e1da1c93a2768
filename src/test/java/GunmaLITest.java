/*
 * Drives the GunmaLI_ver017 plugin end to end under ImageJ. Each test gets a temporary home
 * holding copies of the shipped preference and weight files. HTTP is pointed at a local proxy port
 * that nothing answers unless the test starts a server there. Standard output is captured so the
 * plugin's messages can be read. Tests show synthetic cell images, start the plugin, press its
 * buttons by label and read the last result row, checking counts, areas, intensities, batch
 * stacks, threshold windows, saved choices and weight file updates. After each test the output
 * stream is restored and the frame and all image windows are closed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.process.ByteProcessor;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GunmaLITest {

	static final Color BROWN = new Color(140, 90, 50);
	static final Color BLUE = new Color(70, 80, 160);

	File home;
	File wData;
	GunmaLI_ver017 plugin;
	/**
	 * Collects what the plugin prints; out keeps the real stream so close can put it back.
	 */
	ByteArrayOutputStream written = new ByteArrayOutputStream();
	PrintStream out = System.out;

	@Before
	public void home() throws Exception {
		// A home of its own, with the shipped preference and weight files, so the repository is
		// left as it is.
		home = Files.createTempDirectory("gunmaLI").toFile();
		// mkdirs also makes plugins/GunmaLI, so the preference copy below has a folder to land in.
		wData = new File(home, "plugins/GunmaLI/wData");
		wData.mkdirs();
		File shipped = new File("plugins/GunmaLI");
		copy(new File(shipped, "gunmaLIpref.txt"), new File(home, "plugins/GunmaLI/gunmaLIpref.txt"));
		// The shipped wData folder must exist in the working directory; otherwise listFiles gives
		// null and setup fails.
		for (File f : new File(shipped, "wData").listFiles()) {
			copy(f, new File(wData, f.getName()));
		}
		// Reached by reflection with setAccessible, so ImageJ reads its preferences and plugins
		// from the temporary home.
		Method setHomeDir = Prefs.class.getDeclaredMethod("setHomeDir", String.class);
		setHomeDir.setAccessible(true);
		setHomeDir.invoke(null, home.getPath());
		// as ImageJ starts by default
		Prefs.blackBackground = true;
		// No weight server unless a test starts one on this port.
		System.setProperty("http.proxyHost", "localhost");
		// freePort has already closed its socket, so the port is most likely idle until a test
		// binds it.
		System.setProperty("http.proxyPort", String.valueOf(freePort()));
		// Autoflush puts each message into written as soon as it is printed.
		System.setOut(new PrintStream(written, true));
	}

	@After
	public void close() {
		System.setOut(out);
		// The frame is static and shared between runs; closing it lets the next test's start open
		// a new one.
		JFrame frame = GunmaLI_ver017.instanceFrame;
		if (frame != null) {
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			frame.dispose();
		}
		WindowManager.closeAllWindows();
	}

	static void copy(File from, File to) throws Exception {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	static int freePort() throws Exception {
		// Port 0 makes the system pick any free port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	GunmaLI_ver017 start() {
		plugin = new GunmaLI_ver017();
		plugin.run("");
		return plugin;
	}

	// Three brown (positive) nuclei, four blue (negative) ones and a brown speck of 4 pixels.
	static ImagePlus cells(String title, int width, int height) {
		// Radius 10 and noise 10 are passed to Cells.image; the speck is a 2×2 square at (10,140).
		int[][] centres = {{30, 30}, {100, 40}, {160, 100}, {60, 110}, {120, 120}, {40, 70}, {170, 30}};
		Color[] colours = {BROWN, BROWN, BROWN, BLUE, BLUE, BLUE, BLUE};
		ImagePlus imp = Cells.image(title, width, height, 10, centres, colours, 10);
		imp.getProcessor().setColor(BROWN);
		imp.getProcessor().fillRect(10, 140, 2, 2);
		return imp;
	}

	String[] lastRow() {
		// trim drops the trailing newline, so the last line is the newest row; its columns are tab
		// separated.
		String[] lines = plugin.twResult[plugin.indexLI].getTextPanel().getText().trim().split("\n");
		return lines[lines.length - 1].split("\t");
	}

	@Test
	public void startBringsTheWeightFilesUpToDate() throws Exception {
		File served = Files.createTempDirectory("served").toFile();
		File newer = new File(served, "001Nuclei.txt");
		// A weight file stamped a minute into the future, so it counts as newer than the local
		// copy.
		Files.write(newer.toPath(), "8 1 2\n30\n0\n0\n0\n0\n0\n0\n0\n-15\n20 0\n-10 -10\n".getBytes());
		newer.setLastModified(System.currentTimeMillis() + 60000);
		copy(new File(wData, "000size.txt"), new File(served, "002Extra.txt"));
		String port = System.getProperty("http.proxyPort");
		String java = System.getProperty("java.home") + "/bin/java";
		// The stub server runs as a separate java process given the proxy port and the served
		// folder.
		Process server = new ProcessBuilder(java, "stubs/WeightServer.java", port, served.getPath()).inheritIO().start();
		try {
			// Waits up to 200 × 100 ms, 20 seconds, for the server to accept connections before
			// the plugin starts.
			for (int i = 0; i < 200; i++) {
				try {
					new Socket("localhost", Integer.parseInt(port)).close();
					break;
				} catch (java.io.IOException notYet) {
					Thread.sleep(100);
				}
			}
			start();
		} finally {
			server.destroy();
		}
		String log = written.toString();
		assertTrue(log, log.contains("Success!"));
		assertTrue(log, log.contains("Nuclei was updated!"));
		assertTrue(log, log.contains("Extra was updated!"));
		// 000size.txt is not served under its own name, so no update line may appear for it.
		assertTrue(log, !log.contains("size was updated!"));
		assertArrayEquals(Files.readAllBytes(newer.toPath()), Files.readAllBytes(new File(wData, "001Nuclei.txt").toPath()));
		assertTrue(new File(wData, "002Extra.txt").exists());
		// The stain type list is expected to hold two entries once the new file arrives.
		assertEquals(2, plugin.jComboStainType[0].getItemCount());
	}

	@Test
	public void aBrokenDownloadLeavesTheWeightFileToBeFetchedAgain() throws Exception {
		File weights = new File(wData, "001Nuclei.txt");
		byte[] before = Files.readAllBytes(weights.toPath());
		// Binds the proxy port itself, so every request the plugin makes comes here.
		final ServerSocket server = new ServerSocket(Integer.parseInt(System.getProperty("http.proxyPort")));
		// The index offers a newer 001Nuclei.txt; its download breaks after a few bytes.
		new Thread() {
			public void run() {
				try {
					// Serves until server.close in the finally block makes accept throw, which
					// ends the thread.
					while (true) {
						Socket s = server.accept();
						String request = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
						String index = "1\n001Nuclei.txt\n" + (System.currentTimeMillis() + 60000) + "\n";
						// A proxied request line carries the whole URL, so the index request is
						// told apart by its file name.
						boolean isIndex = request.contains("index.txt");
						// Downloads promise 1000 bytes but send only a few.
						String head = "HTTP/1.1 200 OK\r\nContent-Length: " + (isIndex ? index.length() : 1000) + "\r\n\r\n";
						s.getOutputStream().write((head + (isIndex ? index : "8 1 2\n")).getBytes());
						// Linger of zero makes close reset the connection instead of ending it
						// cleanly.
						s.setSoLinger(true, 0);
						s.close();
					}
				} catch (IOException closed) {
				}
			}
		}.start();
		try {
			start();
		} finally {
			server.close();
		}
		assertTrue(written.toString(), written.toString().contains("Download error!"));
		// Content and modification time must be unchanged, so the next start still sees the file
		// as older than the index and fetches it again.
		assertArrayEquals(before, Files.readAllBytes(weights.toPath()));
		assertTrue(weights.lastModified() < System.currentTimeMillis() + 60000);
	}

	@Test
	public void startWithoutTheServerOpensTheWindowWithTheSavedChoices() {
		start();
		// With nothing listening on the proxy port the update is expected to report failure, and
		// the window still opens.
		assertTrue(written.toString(), written.toString().contains("Failure!"));
		JFrame frame = GunmaLI_ver017.instanceFrame;
		assertTrue(frame.isShowing());
		assertEquals("GunmaLI_ver017 plugin", frame.getTitle());
		// The expected selections are those stored in the shipped preference file.
		assertEquals(0, plugin.jComboLI.getSelectedIndex());
		assertEquals("Nuclei", plugin.jComboStainType[0].getSelectedItem());
		assertTrue(plugin.jRadioLoc[1][0].isSelected());
		assertEquals("Brown", plugin.jComboChr[0].getSelectedItem());
		assertEquals("Blue", plugin.jComboChr[1].getSelectedItem());
		assertEquals(2, plugin.jComboResult[1].getSelectedIndex());
		// A second run is expected to reuse the open frame rather than make a new one.
		new GunmaLI_ver017().run("");
		assertSame(frame, GunmaLI_ver017.instanceFrame);
	}

	@Test
	public void singleLabelingIndexCountsTheNucleiAboveTheSizeThreshold() {
		cells("cells", 200, 150).show();
		start();
		Cells.button(GunmaLI_ver017.instanceFrame, "S I N G L E").doClick();
		String[] row = lastRow();
		assertEquals("cells", row[0]);
		// 3 positive of 7 nuclei; the speck falls under the size threshold
		assertEquals("42.9", row[2]);
		assertEquals("3", row[4]);
		assertEquals("4", row[5]);
		int areaPositive = Integer.parseInt(row[6]);
		// A disk of radius 10 covers about π·100 ≈ 314 pixels, hence 280 to 340 for each of the
		// three.
		assertTrue(row[6], areaPositive > 3 * 280 && areaPositive < 3 * 340);
		// Four negative disks of the same radius stand against three positive ones, so row[7] is
		// expected near four thirds of row[6].
		assertEquals(4 * areaPositive / 3.0, Integer.parseInt(row[7]), 20);
		// the image analysed, its ORIGINAL stack (titled as the image) and the RESULT
		assertNotNull(WindowManager.getImage("RESULTcells"));
		assertEquals(3, WindowManager.getImageCount());
	}

	@Test
	public void unthresholdCountsThePixelsAlone() {
		cells("cells", 200, 150).show();
		start();
		// Switches the choice this test's name calls unthreshold; the expected row then counts 0
		// nuclei and measures area alone.
		plugin.jRadioLoc[0][1].doClick();
		Cells.button(GunmaLI_ver017.instanceFrame, "S I N G L E").doClick();
		String[] row = lastRow();
		assertEquals("0", row[4]);
		assertEquals("4", row[5]);
		// the speck's 4 pixels count too
		int area = Integer.parseInt(row[6]);
		// The three positive disks plus the speck's 4 pixels.
		assertTrue(row[6], area > 3 * 280 + 4 && area < 3 * 340 + 4);
	}

	@Test
	public void intensityGivesItsRowAndTheChoicesAreKept() throws Exception {
		cells("cells", 200, 150).show();
		start();
		// Index 1 selects intensity, whose row has six columns with luminosity values instead of
		// counts.
		plugin.jComboLI.setSelectedIndex(1);
		plugin.jComboResult[1].setSelectedIndex(1);
		Cells.button(GunmaLI_ver017.instanceFrame, "S I N G L E").doClick();
		String[] row = lastRow();
		assertEquals(6, row.length);
		int object = Integer.parseInt(row[2].replace("(luminosity)", ""));
		int back = Integer.parseInt(row[3].replace("(luminosity)", ""));
		assertTrue(row[2] + " " + row[3], object < 150 && back > 230);
		// row[1] is expected to be the background luminosity minus the object luminosity.
		assertEquals(String.valueOf(back - object), row[1]);
		assertEquals("3(%)", row[5]);
		assertNotNull(WindowManager.getImage("Differencecells"));

		String pref = new String(Files.readAllBytes(new File(home, "plugins/GunmaLI/gunmaLIpref.txt").toPath()));
		// The preference file is expected to start with the new choices, so a restart shows them
		// again.
		assertTrue(pref, pref.startsWith("1\n0 0\n0 0\n0\n0 1\n2\n"));
		close();
		start();
		assertEquals(1, plugin.jComboLI.getSelectedIndex());
		assertEquals(1, plugin.jComboResult[1].getSelectedIndex());
	}

	@Test
	public void intensityMeansHoldOnLargeAndOnBlankImages() {
		// 10 megapixels of light background: its luminosity sums past the range of an int
		ImagePlus camera = cells("camera", 1000, 10000);
		camera.show();
		start();
		plugin.jComboLI.setSelectedIndex(1);
		plugin.jCheckShowOriginal.setSelected(false);
		plugin.jCheckShowResult.setSelected(false);
		Cells.button(GunmaLI_ver017.instanceFrame, "S I N G L E").doClick();
		int back = Integer.parseInt(lastRow()[3].replace("(luminosity)", ""));
		assertTrue(lastRow()[3], back > 230 && back < 256);
		camera.close();
		// a blank field: no pixel lies at or below the threshold
		ImagePlus blank = new ImagePlus("blank", new ij.process.ColorProcessor(200, 150));
		// A new ColorProcessor is black; inverting makes every pixel white.
		blank.getProcessor().invert();
		blank.show();
		Cells.button(GunmaLI_ver017.instanceFrame, "S I N G L E").doClick();
		assertEquals("blank", lastRow()[0]);
		assertEquals("0(pixels)", lastRow()[4]);
	}

	@Test
	public void imagesThatAreNotRGBAreLeftAlone() throws Exception {
		// after a run on an RGB image
		cells("cells", 200, 150).show();
		start();
		Cells.button(GunmaLI_ver017.instanceFrame, "S I N G L E").doClick();
		WindowManager.closeAllWindows();
		// The results text after the RGB run; the runs on gray images below must leave it
		// unchanged.
		String text = plugin.twResult[0].getTextPanel().getText();
		new ImagePlus("gray", new ByteProcessor(50, 50)).show();
		Cells.button(GunmaLI_ver017.instanceFrame, "S I N G L E").doClick();
		WindowManager.closeAllWindows();
		// with no image open, a file that is not RGB; in Batch, its folder holds no RGB image
		File dir = Files.createTempDirectory("gray").toFile();
		String gray = Cells.save(new ImagePlus("gray", new ByteProcessor(50, 50)), dir.getPath());
		// With no image open SINGLE asks for a file; clickAndChoose passes the path through the
		// macro options.
		Cells.clickAndChoose(Cells.button(GunmaLI_ver017.instanceFrame, "S I N G L E"), gray);
		Cells.clickAndChoose(Cells.button(GunmaLI_ver017.instanceFrame, "B A T C H"), gray);
		// No window may be left open by the gray runs.
		assertEquals(0, WindowManager.getImageCount());
		assertEquals(text, plugin.twResult[0].getTextPanel().getText());
	}

	@Test
	public void batchAnalysesEveryImageOfTheFolder() throws Exception {
		File dir = Files.createTempDirectory("batch").toFile();
		Cells.save(cells("a", 200, 150), dir.getPath());
		String b = Cells.save(cells("b", 240, 160), dir.getPath());
		// A file that is not an image is placed in the folder as well; only the two tif rows are
		// expected.
		Files.write(new File(dir, "notes.txt").toPath(), "not an image".getBytes());
		start();
		// Choosing b points BATCH at its folder, which holds a and b.
		Cells.clickAndChoose(Cells.button(GunmaLI_ver017.instanceFrame, "B A T C H"), b);
		String text = plugin.twResult[0].getTextPanel().getText();
		assertTrue(text, text.contains("a.tif\t") && text.contains("b.tif\t"));
		ImagePlus originals = WindowManager.getImage("ORIGINALS");
		assertEquals(2, originals.getStackSize());
		// The ORIGINALS stack is expected at 240×160, the size of b.
		assertEquals(240, originals.getWidth());
		assertEquals(160, originals.getHeight());
		assertEquals(2, WindowManager.getImage("RESULTs").getStackSize());
	}

	@Test
	public void thresholdWindowShowsTheThresholdsAndTheCascade() {
		cells("cells", 200, 150).show();
		start();
		JFrame frame = GunmaLI_ver017.instanceFrame;
		// A drag on the frame comes before the click; the threshold text window and the cascade
		// stacks are then expected.
		frame.dispatchEvent(new MouseEvent(frame, MouseEvent.MOUSE_DRAGGED, 0, 0, 10, 10, 0, false));
		Cells.button(frame, "S I N G L E").doClick();
		String text = plugin.twOtsu.getTextPanel().getText();
		assertTrue(text, text.contains("cells: Density positive") && text.contains("cells: Size negative"));
		ImagePlus cascade = WindowManager.getImage("positive: cells");
		assertTrue(cascade.getStackSize() >= 2);
		// Slice 2 of the cascade is expected to carry a threshold label.
		assertTrue(cascade.getStack().getSliceLabel(2).startsWith("Threshold: "));
		assertNotNull(WindowManager.getImage("negative: cells"));
		Cells.button(frame, "DISPOSE IMAGES").doClick();
		// DISPOSE IMAGES is expected to close every image window.
		assertEquals(0, WindowManager.getImageCount());
	}

	@Test
	public void otsuSplitsBetweenTwoModes() {
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++) {
			// 120 values in 40..49 and 80 in 200..209, so the split must fall from 49 up to just
			// below 200.
			data[i] = (byte) (i < 120 ? 40 + i % 10 : 200 + i % 10);
		}
		OtsuThreshold ot = new OtsuThreshold(data);
		ot.findThresholdValue(0, 254, false);
		assertTrue("" + ot.getThresholdValue(0), ot.getThresholdValue(0) >= 49 && ot.getThresholdValue(0) < 200);
		assertEquals(0, ot.getQ());
		// 15 megapixels, a third each at 10, 200 and 255: the sum of the values passes the range of an int
		int[] large = new int[15000000];
		java.util.Arrays.fill(large, 0, 5000000, 10);
		java.util.Arrays.fill(large, 5000000, 10000000, 200);
		java.util.Arrays.fill(large, 10000000, large.length, 255);
		ot = new OtsuThreshold(large);
		ot.findThresholdValue(0, 255, false);
		assertEquals(10, ot.getThresholdValue(0));
	}
}
