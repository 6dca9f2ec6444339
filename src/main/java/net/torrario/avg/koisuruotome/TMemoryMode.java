/*
 * Memory mode list from xml_memorylist "memory" tags, filtered by the global flag in column 3;
 * selecting an entry stores column 1 as the script file and column 2 as the label in Avg, read by
 * Avg's PhaseMemory case, then closes the list.
 */
package net.torrario.avg.koisuruotome;

/**
 * メモリーモード 選んだシーンのスクリプトとラベルを渡して閉じる
 */
public class TMemoryMode extends TListMode {

	TMemoryMode(Avg avg){
		super(avg, "メモリーモード", R.xml.xml_memorylist, "memory", 3);
	}

	protected void select(String[] entry){
		avg.memoryScriptFile = entry[1];
		avg.memoryLabelName = entry[2];
		close();
	}
}
