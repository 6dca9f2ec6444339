/*
 * Draws a bitmap at its top-left corner with no paint, and does nothing for a null bitmap, such as
 * one loadImage could not find.
 */
package net.torrario.avg.koisuruotome;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * 描画の共通関数
 */
public class TF {
	public static void DrawBitmap(Canvas canvas, Bitmap bitmap, int x, int y){
		if(bitmap != null){
			canvas.drawBitmap(bitmap, x, y, null);
		}
	}
}
