/*
 * Serialized as global.dat by TStorage, loaded once in Avg.onCreate, and saved after config
 * changes, @gflag lines, downloads and on exit.
 */
package net.torrario.avg.koisuruotome;

import java.io.Serializable;

/**
 * ゲームをまたいで保存されるデータ
 */
public class GlobalData implements Serializable {
	private static final long serialVersionUID = 1L;

	public Environment environment = new Environment();	//環境設定
	public Flags flags = new Flags();					//グローバルフラグ
}
