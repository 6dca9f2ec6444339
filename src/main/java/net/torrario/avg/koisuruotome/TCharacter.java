package net.torrario.avg.koisuruotome;

/**
 * 1文字分の描画情報
 */
public class TCharacter {
	public char character;
	public String excharacter = "";	//画像で描く文字の画像名 通常の文字は""
	public int color;
	public int wait;				//次の文字までのウェイト
	public int pitch;				//送り幅
	public boolean isName;			//名前の文字
}
