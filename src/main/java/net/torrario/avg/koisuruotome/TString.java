/*
 * Splits a message line into an optional speaker name written in 【】 and the body, then hands out
 * one character at a time with its colour and advance width. Reading starts after the name, and
 * setDefaultStringIndex rewinds to 0 so that the name is read as well. Characters found in ExChars
 * get an image key and a fixed advance of fontSize + pitchAd.
 */
package net.torrario.avg.koisuruotome;

import android.graphics.Paint;

/**
 * メッセージ文字列 先頭の【名前】は話者名
 */
public class TString {
	private static final String ExChars = "○～―…";	//画像で描く文字 exch000..exch003

	private String text;
	private String name = "";
	private int nameEnd;		//名前の後ろの位置
	private int index;
	private int color;
	private int fontSize;
	private int pitchAd;
	private Paint paint;

	TString(String text, int fontSize, int pitchAd, Paint paint){
		this(text, 0xffffffff, fontSize, pitchAd, paint);
	}
	TString(String text, int color, int fontSize, int pitchAd, Paint paint){
		this.text = text;
		this.color = color;
		this.fontSize = fontSize;
		this.pitchAd = pitchAd;
		this.paint = paint;
		// A name is taken only when the text starts with 【 and a 】 follows. For "【ゆい】○a", end is
		// 3, name is "ゆい" and nameEnd is 4. For "【ゆい", end is -1, so the name stays empty and 【 is
		// read as body.
		int end = text.indexOf('】');
		if(text.startsWith("【") && end > 0){
			name = text.substring(1, end);
			nameEnd = end + 1;
		}
		index = nameEnd;
	}

	public String getName(){ return name; }

	/**
	 * @param field true = 10文字分の名前欄の幅 false = 名前の描画幅
	 */
	public int getNameWidth(boolean field){
		if(name.length() == 0) return 0;
		// The name field is ten font sizes wide, so a font size of 20 gives 200.
		return field ? fontSize * 10 : (int) paint.measureText(name);
	}

	/**
	 * 名前から読み直す（ノベルモードでは名前も本文と一緒に描く）
	 */
	public void setDefaultStringIndex(){
		index = 0;
	}

	/**
	 * @return 次の文字 終わりならnull
	 */
	public TCharacter getCharacter(Paint paint){
		if(index >= text.length()) return null;
		TCharacter ch = new TCharacter();
		// This is true only while reading a name after a rewind.
		ch.isName = index < nameEnd;
		ch.character = text.charAt(index++);
		ch.color = color;
		int ex = ExChars.indexOf(ch.character);
		if(ex >= 0){
			ch.excharacter = "exch00" + ex;
			ch.pitch = fontSize + pitchAd;
		}else{
			// The width is measured with the argument paint, not the field.
			ch.pitch = (int) paint.measureText(String.valueOf(ch.character)) + pitchAd;
		}
		return ch;
	}
}
