/*
 * Script position and message window state saved inside LocalData, so a loaded slot restores the
 * current script line, font size, face image and window mode. TScript writes font size, frame type
 * and voice as it reads @font, @frame and @voice lines, and TSaveLoad.load reads the message mode
 * and face back.
 */
package net.torrario.avg.koisuruotome;

import java.io.Serializable;

/**
 * スクリプトの状態
 */
public class ScriptData implements Serializable {
	private static final long serialVersionUID = 1L;

	private ScriptStatus status = new ScriptStatus();	//スクリプト名とカウンタ
	/**
	 * While this is non-null, TScript plays it for each message line.
	 */
	private String voice;								//次のメッセージの音声
	private int fontSizeDefault;
	private int fontSize;								//0 = 標準
	private String faceFileName = "clear";
	private int faceX, faceY;
	private int messageMode;
	private int frameType;

	/**
	 * Resets the status, voice, font size and face only; fontSizeDefault, face position,
	 * messageMode and frameType keep their values.
	 */
	public void initialize(){
		status = new ScriptStatus();
		voice = null;
		fontSize = 0;
		faceFileName = "clear";
	}
	public ScriptStatus getStatus(){ return status; }
	public void setVoice(String s){ voice = s; }
	public String getVoice(){ return voice; }
	public void setFontSizeDefault(int n){ fontSizeDefault = n; }
	public void setFontSize(int n){ fontSize = n; }
	public int getFontSize(){ return fontSize; }
	public void setFaceFileName(String s){ faceFileName = s; }
	public String getFaceFileName(){ return faceFileName; }
	public void setFaceX(int n){ faceX = n; }
	public int getFaceX(){ return faceX; }
	public void setFaceY(int n){ faceY = n; }
	public int getFaceY(){ return faceY; }
	public void setMessageMode(int n){ messageMode = n; }
	public int getMessageMode(){ return messageMode; }
	public void setFrameType(int n){ frameType = n; }
	public int getFrameType(){ return frameType; }

	/**
	 * 枠画像 [0] ウィンドウ [1] 名前左 [2] 名前中央 [3] 名前右
	 */
	public String[] getFrameImage(){
		// frameType 0 adds no suffix and gives meswin, meswinnamel and so on; frameType 2 gives
		// meswin2, meswinnamel2, meswinnamec2 and meswinnamer2.
		String n = frameType == 0 ? "" : String.valueOf(frameType);
		return new String[]{ "meswin" + n, "meswinnamel" + n, "meswinnamec" + n, "meswinnamer" + n };
	}
}
