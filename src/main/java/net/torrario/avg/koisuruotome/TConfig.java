/*
 * Configuration dialogs. show lists three setting captions, and choosing one opens a single-choice
 * dialog for that setting, preselected from the Environment in GlobalData. Picking a choice writes
 * it to Environment, saves global.dat at once and closes the dialog.
 */
package net.torrario.avg.koisuruotome;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * コンフィグ メッセージ速度 オート速度 ボイスカット
 */
public class TConfig {
	private Avg avg;

	TConfig(Avg avg){
		this.avg = avg;
	}

	public void show(){
		final String[] items = {
			avg.getString(R.string.config_caption_message_speed),
			avg.getString(R.string.config_caption_auto_speed),
			avg.getString(R.string.config_caption_voice_cut),
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(avg);
		builder.setTitle("コンフィグ");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showItem(which, items[which]);
			}
		});
		builder.show();
	}

	private void showItem(final int item, String caption){
		final Environment env = avg.globaldata.environment;
		// Rows are indexed by the chosen item: 0 is message speed and 1 is auto speed, each with
		// three choices whose index equals the stored 0 to 2; 2 is voice cut, with two choices.
		int[][] ids = {
			{ R.string.config_speed_slow, R.string.config_speed_normal, R.string.config_speed_fast },
			{ R.string.config_speed_slow2, R.string.config_speed_normal2, R.string.config_speed_fast2 },
			{ R.string.config_enabled, R.string.config_disabled },
		};
		String[] choices = new String[ids[item].length];
		for(int i = 0; i < choices.length; ++i){
			choices[i] = avg.getString(ids[item][i]);
		}
		// Voice cut maps true to choice 0 and false to choice 1, so voiceCut true preselects the
		// first caption.
		int checked = item == 0 ? env.getMessageSpeed() : item == 1 ? env.getAutoSpeed() : (env.getVoiceCut() ? 0 : 1);
		AlertDialog.Builder builder = new AlertDialog.Builder(avg);
		builder.setTitle(caption);
		builder.setSingleChoiceItems(choices, checked, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(item == 0){
					env.setMessageSpeed(which);
				}else if(item == 1){
					env.setAutoSpeed(which);
				}else{
					// Choice 0 turns voice cut on.
					env.setVoiceCut(which == 0);
				}
				avg.tstorage.saveGlobalData();
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
