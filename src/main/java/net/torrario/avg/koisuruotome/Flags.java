/*
 * Two flag tables used by both GlobalData and LocalData: 256 int flags and one boolean per title
 * menu entry; indexes are not checked, so values out of range throw
 * ArrayIndexOutOfBoundsException.
 */
package net.torrario.avg.koisuruotome;

import java.io.Serializable;
import java.util.Arrays;

/**
 * フラグ
 */
public class Flags implements Serializable {
	private static final long serialVersionUID = 1L;

	private int[] globalFlags = new int[256];
	private boolean[] titleMenuFlags = new boolean[TTitleMenu.MenuBufferCount];

	public int getGlobalFlag(int n){ return globalFlags[n]; }
	public void setGlobalFlag(int n, int v){ globalFlags[n] = v; }
	public boolean getTitleMenuFlag(int id){ return titleMenuFlags[id]; }
	public void setTitleMenuFlag(int id, boolean b){ titleMenuFlags[id] = b; }
	/**
	 * Clears only the int flags; the title menu flags keep their values.
	 */
	public void initialize(){
		Arrays.fill(globalFlags, 0);
	}
}
