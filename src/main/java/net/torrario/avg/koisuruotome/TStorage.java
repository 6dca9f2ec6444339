/*
 * File layer in which files under the app's private files folder come first, with Android
 * resources as the fallback for images, scripts and sounds. A resource is looked up by the name's
 * base part through getIdentifier. The class also splits list XML entries on commas and reads and
 * writes GlobalData and the save slots with Java serialization, returning null or defaults when a
 * read fails.
 */
package net.torrario.avg.koisuruotome;

import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * データファイルとリソースの読み書き
 * データファイル（ダウンロードしたもの）はアプリのfilesフォルダにあり、無ければリソースを使う
 */
public class TStorage {
	private Avg avg;

	TStorage(Avg avg){
		this.avg = avg;
	}

	public File getFile(String path){
		return new File(avg.getFilesDir(), path);
	}
	public boolean checkFile(String path){
		return getFile(path).isFile();
	}

	/**
	 * パスの名前部分 "sc/s01.txt"なら"s01"
	 */
	private static String baseName(String name){
		ScriptStatus s = new ScriptStatus();
		s.setName(name);
		return s.getName();
	}
	private int getResourceId(String name, String type){
		// Returns 0 when no resource of that type has the name.
		return avg.getResources().getIdentifier(baseName(name), type, avg.getPackageName());
	}

	public Bitmap loadImage(String name){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false keeps resource images at their stored pixel size instead of scaling them
		// by screen density.
		options.inScaled = false;
		if(checkFile(name)){
			return BitmapFactory.decodeFile(getFile(name).getPath(), options);
		}
		int res = getResourceId(name, "drawable");
		// Returns null when neither a file nor a resource exists.
		return res == 0 ? null : BitmapFactory.decodeResource(avg.getResources(), res, options);
	}

	/**
	 * スクリプト: データファイル sc/名前.txt 、無ければ raw リソース
	 * @return 本文 無ければnull
	 */
	public String loadScript(String name){
		// The file is always looked for as sc/ plus the base name plus .txt, so name "s01" tries
		// "sc/s01.txt" and then raw resource "s01".
		String path = "sc/" + baseName(name) + ".txt";
		try {
			InputStream in;
			if(checkFile(path)){
				in = new FileInputStream(getFile(path));
			}else{
				int res = getResourceId(name, "raw");
				if(res == 0) return null;
				in = avg.getResources().openRawResource(res);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for(int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			in.close();
			// Bytes are collected in full and decoded as UTF-8.
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * サウンド: データファイル、無ければ raw リソース
	 */
	public Uri getSoundUri(String name){
		if(checkFile(name)){
			return Uri.fromFile(getFile(name));
		}
		int res = getResourceId(name, "raw");
		// An android.resource URI with the numeric resource id.
		return res == 0 ? null : Uri.parse("android.resource://" + avg.getPackageName() + "/" + res);
	}

	/**
	 * 一覧XMLの指定タグの値をカンマで区切って返す
	 */
	public ArrayList<String[]> loadList(int xml, String tag){
		ArrayList<String[]> list = new ArrayList<String[]>();
		XmlResourceParser xrp = avg.getResources().getXml(xml);
		try {
			int eventType = xrp.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				if (eventType == XmlResourceParser.START_TAG && xrp.getName().equals(tag)) {
					// Text "a,b,c" becomes {"a","b","c"}; String.split drops trailing empty parts.
					list.add(xrp.nextText().split(","));
				}
				eventType = xrp.next();
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		} finally {
			xrp.close();
		}
		// After an XML or IO error the entries read so far are returned.
		return list;
	}

	private Object load(String file){
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(getFile(file)));
			Object o = in.readObject();
			in.close();
			return o;
		} catch (Exception e) {
			return null;
		}
	}
	private void save(String file, Object o){
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(file)));
			out.writeObject(o);
			out.close();
		} catch (IOException e) {
		}
	}

	public GlobalData loadGlobalData(){
		GlobalData g = (GlobalData) load("global.dat");
		// A missing or unreadable global.dat gives fresh defaults.
		return g != null ? g : new GlobalData();
	}
	public void saveGlobalData(){
		save("global.dat", avg.globaldata);
	}
	/**
	 * セーブスロットのファイル名
	 */
	public static String getSaveFileName(int slot){
		// Slot 0 is save0.dat, which TSaveLoad shows as 1.
		return "save" + slot + ".dat";
	}
	public LocalData loadLocalData(int slot){
		// Returns null for an empty or unreadable slot.
		return (LocalData) load(getSaveFileName(slot));
	}
	public void saveLocalData(int slot, LocalData data){
		save(getSaveFileName(slot), data);
	}
}
