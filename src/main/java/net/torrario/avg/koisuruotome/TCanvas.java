/*
 * Game view that draws everything at canvas size onto an off-screen bitmap, then scales it into
 * the centered 4:3 rectangle from TScreenStatus. Touches go the other way: they are mapped from
 * view pixels to canvas coordinates and stored in Avg.key with a status code. A redraw comes from
 * invalidate, which Avg's loop calls on every tick.
 */
package net.torrario.avg.koisuruotome;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

/**
 * ゲーム画面のビュー
 * 640x480のキャンバスに描いて、ビュー中央の4:3の領域へ拡大する
 */
public class TCanvas extends View {
	public static boolean kindle = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);

	private Avg avg;
	private Bitmap screen;
	private Canvas screenCanvas;
	private int bgColor = 0xFF000000;

	public static String getFontFamily(){ return null; }	//標準フォント
	public static int getFontStyle(){ return Typeface.NORMAL; }

	TCanvas(Avg avg){
		super(avg);
		this.avg = avg;
		// The bitmap is sized once, from TScreenStatus, so the screen status must exist before
		// this view.
		screen = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
		screenCanvas = new Canvas(screen);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		// Keeps the surface rectangle current for both onDraw and onTouchEvent.
		avg.tScreenStatus.setViewSize(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas){
		TScreenStatus s = avg.tScreenStatus;
		// The view fill shows in the letterbox bars; the bitmap fill clears the previous frame.
		canvas.drawColor(bgColor);
		screenCanvas.drawColor(bgColor);
		avg.ttitlemenu.render(screenCanvas);
		// A null source uses the whole bitmap, which is stretched into the surface rectangle.
		canvas.drawBitmap(screen, null, new Rect(s.left, s.top, s.left + s.surfaceWidth, s.top + s.surfaceHeight), null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		TScreenStatus s = avg.tScreenStatus;
		// surfaceWidth is 0 until the first onSizeChanged; returning false avoids dividing by
		// zero.
		if(s.surfaceWidth == 0) return false;
		// Example: a 1280x720 view gives a 960-wide surface at left 160, so a touch at x 640 maps
		// to (640-160)*640/960 = 320. Touches in the bars give values outside the canvas and are
		// not clamped.
		int x = (int)(event.getX() - s.left) * s.canvasWidth / s.surfaceWidth;
		int y = (int)(event.getY() - s.top) * s.canvasHeight / s.surfaceHeight;
		// Other actions set no touch state but are still consumed.
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN: avg.key.setTouch(1, x, y); break;
			case MotionEvent.ACTION_MOVE: avg.key.setTouch(8, x, y); break;
			case MotionEvent.ACTION_UP: avg.key.setTouch(4, x, y); break;
			case MotionEvent.ACTION_CANCEL: avg.key.setTouch(7, x, y); break;
		}
		return true;
	}

	/**
	 * 次のフレームで全体を描き直す
	 */
	public void setRenewFlag(){
		invalidate();
	}

	/**
	 * 画面切替え 1 = 背景 2 = 全体 3 = メッセージウィンドウ表示 4 = 消去
	 * 毎フレーム全体を描くので、アニメーション無しで描き直すだけ
	 */
	public void setWipe(int type, String rule, long time){
		invalidate();
	}

	public void loadBGColor(int color){
		bgColor = color;
	}
}
