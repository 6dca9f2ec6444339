/*
 * BGM list from xml_bgmlist "bgm" tags, shown without a flag filter; selecting an entry loops
 * entry[1] on channel 0 and reopens the list, and closing stops channel 0 without a fade.
 */
package net.torrario.avg.koisuruotome;

/**
 * BGMモード 選んだ曲を再生 閉じると止める
 */
public class TBGMMode extends TListMode {

	TBGMMode(Avg avg){
		super(avg, "BGMモード", R.xml.xml_bgmlist, "bgm", -1);
	}

	protected void select(String[] entry){
		avg.tmediaplayer.play(0, entry[1], true, 0);
		showList();
	}

	protected void close(){
		avg.tmediaplayer.stop(0, false);
		super.close();
	}
}
