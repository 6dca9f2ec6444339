/*
 * Holds the fixed canvas size and the largest centered 4:3 rectangle that fits the view; TCanvas
 * recomputes it on each size change.
 */
package net.torrario.avg.koisuruotome;

/**
 * 画面サイズ
 * canvas: ゲーム画面 surface: ビュー上の4:3の表示領域
 */
public class TScreenStatus {
	public int canvasWidth = 640;
	public int canvasHeight = 480;
	public int surfaceWidth;
	public int surfaceHeight;
	public int left;
	public int top;

	/**
	 * ビューの中央に収まる最大の4:3の領域を求める
	 */
	public void setViewSize(int width, int height){
		// For 1280x720: min(1280, 720*640/480 = 960) = 960, height 720, left 160, top 0. For
		// 720x1280: width 720, height 540, top 370.
		surfaceWidth = Math.min(width, height * canvasWidth / canvasHeight);
		surfaceHeight = surfaceWidth * canvasHeight / canvasWidth;
		left = (width - surfaceWidth) / 2;
		top = (height - surfaceHeight) / 2;
	}
}
