/*
 * List dialog shared by the CG, BGM and memory modes. show marks the mode open and builds the
 * list; subclasses supply select, and close clears open, which tick reports back. Every build
 * reloads the XML and checks the flags again, so entries unlocked since the last showing appear.
 */
package net.torrario.avg.koisuruotome;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * CG・BGM・メモリーモードの一覧ダイアログ
 * 一覧XMLの1タグが1項目 "見出し,..." フラグ列のグローバルフラグが0でない項目だけ並べる
 */
abstract class TListMode {
	protected Avg avg;
	private boolean open;		//表示中
	private String title;
	private int xml;
	private String tag;
	/**
	 * Column of each entry that holds a global flag number.
	 */
	private int flagIndex;		//フラグの列 -1 = 常に表示

	TListMode(Avg avg, String title, int xml, String tag, int flagIndex){
		this.avg = avg;
		this.title = title;
		this.xml = xml;
		this.tag = tag;
		this.flagIndex = flagIndex;
	}

	public void show(){
		open = true;
		showList();
	}

	/**
	 * @return 表示中ならtrue
	 */
	public boolean tick(TKey key){
		return open;
	}

	protected void showList(){
		final ArrayList<String[]> entries = new ArrayList<String[]>();
		for(String[] entry : avg.tstorage.loadList(xml, tag)){
			// With flagIndex 2, entry "Title,cg01,5" is listed only when global flag 5 is
			// non-zero; a column that is not a number throws NumberFormatException.
			if(flagIndex < 0 || avg.globaldata.flags.getGlobalFlag(Integer.parseInt(entry[flagIndex])) != 0){
				entries.add(entry);
			}
		}
		String[] captions = new String[entries.size()];
		for(int i = 0; i < captions.length; ++i){
			captions[i] = entries.get(i)[0];
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(avg);
		builder.setTitle(title);
		builder.setItems(captions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which indexes the filtered list, not the XML order.
				select(entries.get(which));
			}
		});
		builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				close();
			}
		});
		// Back or a tap outside the dialog closes the mode the same way as the button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				close();
			}
		});
		builder.show();
	}

	protected abstract void select(String[] entry);

	protected void close(){
		open = false;
	}
}
