/*
 * CG gallery listed from xml_cglist "cg" tags, showing only entries whose global flag, numbered in
 * column 2, is non-zero. Selecting an entry shows image entry[1] in a full-screen dialog; a tap or
 * back dismisses it, and the dismiss listener reopens the list.
 */
package net.torrario.avg.koisuruotome;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

/**
 * CGモード 選んだ絵をタップまで表示して一覧へ戻る
 */
public class TCGMode extends TListMode {

	TCGMode(Avg avg){
		super(avg, "CGモード", R.xml.xml_cglist, "cg", 2);
	}

	protected void select(String[] entry){
		final Dialog dialog = new Dialog(avg, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		ImageView view = new ImageView(avg);
		// loadImage returns null when there is no file or resource, and the view then shows
		// nothing.
		view.setImageBitmap(avg.tstorage.loadImage(entry[1]));
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				showList();
			}
		});
		dialog.show();
	}
}
