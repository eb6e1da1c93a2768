/*
 * An AWT canvas that mirrors a Morphology watershed state into an offscreen image, one point per
 * pixel. init must run first: it creates the buffer and needs the canvas to be displayable, since
 * createImage otherwise returns null. updateMap then drains the main queue, recolours those pixels
 * and repaints.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

//Watershed用キャンバス

class WaterCanvas extends Canvas {
	//オフスクリーンバッファ
	Image offImg;
	Graphics gOff;

	public WaterCanvas() {
		setSize(640, 480);
	}

	//マップ初期セット
	public void init(Morphology mo) {
		offImg = createImage(mo.width, mo.height);
		gOff = offImg.getGraphics();

		for (int pn = 0; pn < mo.imageSize; ++pn) {
			// The pixel index splits into x and y by the width, and gradient minus one serves as
			// the grey level.
			setInitColor(pn % mo.width, pn / mo.width, mo.cluster[pn], mo.gradient[pn] - 1);
		}
	}

	//キューは処理対象画素の新しいクラスターを含むので該当画素を更新する
	public void updateMap(Morphology mo) {
		// Reading the queue empties it, so each queued pixel is recoloured once.
		while (!mo.fifoMain.isEmpty()) {
			int pn = mo.fifoMain.get();
			setClusterColor(pn % mo.width, pn / mo.width, mo.cluster[pn]);
		}
		Graphics g = getGraphics();
		update(g);
		g.dispose();
	}


	//初期画素色を設定

	private void setInitColor(int x, int y, int cluster, int g) {
		// Cluster -1 is black, non-negative clusters are red, and other negative values are grey.
		if (cluster == -1) {
			gOff.setColor(Color.black);
		} else if (cluster > -1) {
			gOff.setColor(Color.red);
		} else {
			gOff.setColor(new Color(g, g, g));
		}
		gOff.drawLine(x, y, x, y);
	}

	//クラスター色の設定
	private void setClusterColor(int x, int y, int cluster) {
		if (cluster == -1) {
			gOff.setColor(Color.black);
		} else if (cluster > -1) {
			gOff.setColor(Color.red);
		} else {
			gOff.setColor(Color.green);
		}
		gOff.drawLine(x, y, x, y);
	}

	//表示を更新
	public void update(Graphics g) {
		paint(g);
	}

	//オフスクリーンバッファを出力
	public void paint(Graphics g) {
		g.drawImage(offImg, 0, 0, this);
	}
}
