/*
 * Save and load dialogs for numbered slots. show lists each slot with its saved script name and
 * file time, or as empty, and choosing a slot either saves Avg.localdata or calls load. visible is
 * true from show until the dialog is dismissed.
 */
package net.torrario.avg.koisuruotome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;

/**
 * セーブ・ロード画面
 */
public class TSaveLoad {
	private Avg avg;
	private boolean visible;	//ダイアログ表示中

	TSaveLoad(Avg avg){
		this.avg = avg;
	}

	public boolean getVisible(){ return visible; }
	public void showSave(int slots){ show(slots, true); }
	public void showLoad(int slots){ show(slots, false); }

	private void show(int slots, final boolean save){
		String[] items = new String[slots];
		for(int i = 0; i < slots; ++i){
			// Each slot is deserialized just to build its caption, and an unreadable file is shown
			// as empty.
			LocalData data = avg.tstorage.loadLocalData(i);
			// Slot 0 is shown as "1: "; the time comes from the file's modified date, not from the
			// saved data.
			items[i] = (i + 1) + ": " + (data == null ? "空き" : data.script.getStatus().getName() + " "
					+ DateFormat.format("yyyy/MM/dd kk:mm", avg.tstorage.getFile(TStorage.getSaveFileName(i)).lastModified()));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(avg);
		builder.setTitle(save ? "セーブ" : "ロード");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(save){
					// The live localdata is written as it is; its counter stays on the message
					// line being shown, so loading shows that message again.
					avg.tstorage.saveLocalData(which, avg.localdata);
				}else{
					load(which);
				}
			}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				visible = false;
			}
		});
		builder.show();
		// Set after show returns; the dismiss listener clears it.
		visible = true;
	}

	/**
	 * セーブした行からスクリプトを再開する 空きスロットは何もしない
	 */
	private void load(int slot){
		LocalData data = avg.tstorage.loadLocalData(slot);
		if(data == null) return;
		ScriptStatus status = data.script.getStatus();
		// The counter is copied first: localdata becomes data below, so loadScript resets this
		// same status to 0, and the saved line is then put back.
		int counter = status.getCounter();
		avg.tmediaplayer.stop(0, true);
		avg.ttitlemenu.hide();
		avg.cleanScript();
		avg.localdata = data;
		avg.tScript.loadScript(status.getName());
		status.setCounter(counter);
		avg.tmessage.meswin.setMode(data.script.getMessageMode());
		avg.tmessage.meswin.setFaceWindow(data.script.getFaceFileName());
		// After loadScript messageShown is false, so the next TScript.tick does not step past the
		// saved line and shows that message again.
		avg.setPhase(Avg.PhaseScript);
	}
}
