/*
 * Input state shared by the input callbacks and the game loop: the last key code and the last
 * touch with its down point and current point in canvas coordinates. Values stay until a reader
 * clears them. A touch release also sets keyCode to DPAD_CENTER, so code that checks only key
 * codes treats a tap like the center key.
 */
package net.torrario.avg.koisuruotome;

import android.view.KeyEvent;

/**
 * キーとタッチの入力
 * ステータス 1 = 押下 8 = 移動 4 = 離す 7 = キャンセル
 */
public class TKey {
	private int keyCode = KeyEvent.KEYCODE_UNKNOWN;
	private int status;
	private TPoint downPoint;
	private TPoint currentPoint;

	public int getKeyCode(){ return keyCode; }
	public void setKeyCode(int keyCode){ this.keyCode = keyCode; }
	/**
	 * KEYCODE_UNKNOWN means no key is pending, and Avg's window-off case tests for it.
	 */
	public void clearKeyCode(){ keyCode = KeyEvent.KEYCODE_UNKNOWN; }
	/**
	 * Leaves keyCode as it is; clearKeyCode resets that separately.
	 */
	public void clear(){
		status = 0;
		downPoint = null;
		currentPoint = null;
	}
	public int getStatus(){ return status; }
	public TPoint getDownPoint(){ return downPoint; }
	public TPoint getCurrentPoint(){ return currentPoint; }

	/**
	 * タッチ入力
	 * @param status ステータス
	 * @param x キャンバスのx座標
	 * @param y キャンバスのy座標
	 */
	public void setTouch(int status, int x, int y){
		this.status = status;
		if(status == 1){
			// Only a down event sets this, so during move and up it still holds where the touch
			// started.
			downPoint = new TPoint(x, y);
		}
		currentPoint = new TPoint(x, y);
		// 離したときは決定キーとして扱う（メッセージ送り）
		if(status == 4){
			keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
		}
	}
}
