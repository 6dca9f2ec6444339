/*
 * State for one save slot, written as saveN.dat; Avg.localdata holds the live copy, and
 * TSaveLoad.load replaces it with the loaded one.
 */
package net.torrario.avg.koisuruotome;

import java.io.Serializable;

/**
 * セーブスロットに保存されるデータ
 */
public class LocalData implements Serializable {
	private static final long serialVersionUID = 1L;

	public ScriptData script = new ScriptData();	//スクリプトの状態
	public Flags flags = new Flags();				//ローカルフラグ
}
