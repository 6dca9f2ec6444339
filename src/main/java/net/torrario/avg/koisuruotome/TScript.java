package net.torrario.avg.koisuruotome;

/**
 * スクリプト処理 1行に1項目
 * *ラベル @face @font @mode @frame @voice @gflag @end それ以外はメッセージ
 */
public class TScript {
	private Avg avg;
	/**
	 * Before any load, or when a script is missing, the empty array makes the next tick end the
	 * script.
	 */
	private String[] lines = new String[0];
	private boolean messageShown;	//カウンタの行のメッセージを表示済み

	TScript(Avg avg){
		this.avg = avg;
	}

	public void loadScript(String name){
		String text = avg.tstorage.loadScript(name);
		// Handles both \n and \r\n line endings.
		lines = text == null ? new String[0] : text.split("\r?\n");
		ScriptStatus status = avg.localdata.script.getStatus();
		status.setName(name);
		status.setCounter(0);
		messageShown = false;
	}

	/**
	 * ラベルへ移動
	 */
	public void jump(String label){
		// A label line must equal "*" plus the label; with no match the counter is unchanged, and
		// with several matches the last one wins.
		for(int i = 0; i < lines.length; ++i){
			if(lines[i].equals("*" + label)){
				avg.localdata.script.getStatus().setCounter(i);
			}
		}
	}

	/**
	 * メッセージまで、またはスクリプトの終わりまで進める
	 */
	public void tick(){
		ScriptStatus status = avg.localdata.script.getStatus();
		// セーブ時にメッセージを再表示できるよう、カウンタは表示中のメッセージの行のまま
		if(messageShown){
			status.setCounter(status.getCounter() + 1);
			messageShown = false;
		}
		TMessage.Message meswin = avg.tmessage.meswin;
		for(;;){
			int counter = status.getCounter();
			if(counter >= lines.length || lines[counter].equals("@end")){
				avg.endScript();
				return;
			}
			String line = lines[counter];
			// Split on single spaces; a command without its argument throws
			// ArrayIndexOutOfBoundsException, and a non-number argument throws
			// NumberFormatException.
			String[] arg = line.split(" ");
			if(line.length() == 0 || line.startsWith("*")){
				//空行 ラベル
			}else if(arg[0].equals("@face")){
				meswin.setFaceWindow(arg[1]);
			}else if(arg[0].equals("@font")){
				avg.localdata.script.setFontSize(Integer.parseInt(arg[1]));
			}else if(arg[0].equals("@mode")){
				meswin.setMode(Integer.parseInt(arg[1]));
			}else if(arg[0].equals("@frame")){
				avg.localdata.script.setFrameType(Integer.parseInt(arg[1]));
				meswin.setMode(meswin.getMode());
			}else if(arg[0].equals("@voice")){
				avg.localdata.script.setVoice(arg[1]);
			}else if(arg[0].equals("@gflag")){
				avg.globaldata.flags.setGlobalFlag(Integer.parseInt(arg[1]), Integer.parseInt(arg[2]));
				// Saved at once, so the flag persists even if no slot is saved.
				avg.tstorage.saveGlobalData();
			}else{
				// A literal backslash-n in the script becomes a line break, so "a\nb" shows on two
				// lines.
				String message = line.replace("\\n", "\n");
				avg.tlog.add(message);
				meswin.setString(message);
				meswin.setKeyWait(true);
				// The voice is not cleared after playing.
				if(avg.localdata.script.getVoice() != null){
					avg.tmediaplayer.playVoice(avg.localdata.script.getVoice());
				}
				messageShown = true;
				avg.tmessage.startMessage(true);
				return;
			}
			status.setCounter(counter + 1);
		}
	}
}
