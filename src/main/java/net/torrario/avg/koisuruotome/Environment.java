/*
 * Serializable user settings kept in GlobalData and saved with it; TConfig edits them through the
 * setters, and both speeds default to the middle value of 0 to 2.
 */
package net.torrario.avg.koisuruotome;

import java.io.Serializable;

/**
 * 環境設定
 */
public class Environment implements Serializable {
	/**
	 * Saved files record this id; if it no longer matches, TStorage.load returns null and defaults
	 * are used.
	 */
	private static final long serialVersionUID = 1L;

	private int messageSpeed = 1;		//メッセージ速度 0..2
	private int autoSpeed = 1;			//オート速度 0..2
	private boolean voiceCut = true;	//ボイスカット
	/**
	 * TDownloadFiles2 sets 2 after a full download and 1 after a trial download.
	 */
	private int downloadedFiles = 0;	//0 = 無し 1 = 体験版 2 = 全ファイル

	public int getMessageSpeed(){ return messageSpeed; }
	public void setMessageSpeed(int n){ messageSpeed = n; }
	public int getAutoSpeed(){ return autoSpeed; }
	public void setAutoSpeed(int n){ autoSpeed = n; }
	public boolean getVoiceCut(){ return voiceCut; }
	public void setVoiceCut(boolean b){ voiceCut = b; }
	public int getDownloadedFiles(){ return downloadedFiles; }
	public void setDownloadedFiles(int n){ downloadedFiles = n; }
}
