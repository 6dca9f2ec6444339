/*
 * Mutable x,y pair in canvas coordinates, created by TKey for each touch.
 */
package net.torrario.avg.koisuruotome;

/**
 * キャンバス座標
 */
public class TPoint {
	public int x, y;

	TPoint(int x, int y){
		this.x = x;
		this.y = y;
	}
}
