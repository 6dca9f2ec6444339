/*
 * Builds the game's subsystems, wires them through this activity, and drives a fixed-rate loop on
 * the main thread. onCreate creates storage before loading globaldata, starts the title menu and
 * schedules the loop runnable. Each pass of the loop calls tick, which dispatches on phase to the
 * title menu, the script or message handling, then renders the message window and invalidates the
 * canvas. Other classes move the game on by changing phase through setPhase, setInitScriptTick and
 * endScript, and they read input from the shared key. BACK presses are caught here and handled
 * inside tick.
 */
package net.torrario.avg.koisuruotome;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * アクティビティ 各部を作ってゲームループを回す
 */
public class Avg extends Activity {

	//処理フェーズ
	final static int PhaseTitle = 10;		//タイトル
	final static int PhaseNewGame = 40;		//はじめから
	final static int PhaseMemory = 44;		//メモリーモードのシーン
	final static int PhaseScript = 45;		//スクリプト
	/**
	 * PhaseMessage and PhaseMessageWait share one case in tick; the current one decides whether
	 * tickMessage or tickMessageWait runs.
	 */
	final static int PhaseMessage = 58;		//メッセージ表示中
	final static int PhaseMessageWait = 59;	//キー待ち
	final static int PhaseWindowOff = 60;	//ウィンドウ消去中

	//ゲームメニュー
	private final static int MenuSave = 0;
	private final static int MenuAuto = 1;
	private final static int MenuSkip = 2;

	public Settings settings;
	public Authentication authentication;
	public GlobalData globaldata;
	public LocalData localdata;
	public TScreenStatus tScreenStatus;
	public TCanvas tcanvas;
	public TStorage tstorage;
	public TMediaPlayer tmediaplayer;
	public TLog tlog;
	public TScript tScript;
	public TMessage tmessage;
	public TTitleMenu ttitlemenu;
	public TSaveLoad tSaveLoad;
	public TConfig tconfig;
	public TCGMode tcgmode;
	public TBGMMode tbgmmode;
	public TMemoryMode tmemorymode;
	public TDownloadFiles2 tDownloadFiles2;
	public String memoryScriptFile;		//メモリーモード時のスクリプトファイル
	public String memoryLabelName;		//メモリーモード時のラベル
	/**
	 * Makes the next tick run with zero delay; the loop clears it after scheduling, so it applies
	 * to one tick only.
	 */
	public boolean nowait;				//次のティックを待たずに実行

	/**
	 * TCanvas writes touches here and onKeyDown writes key codes; values stay until tick or a
	 * subsystem clears them.
	 */
	TKey key = new TKey();
	int phase;
	/**
	 * Holds PhaseMessage or PhaseMessageWait so that PhaseWindowOff knows how to resume.
	 */
	private int windowOffPhase;			//ウィンドウ消去前のフェーズ
	private boolean skip;
	private boolean auto;
	/**
	 * onPrepareOptionsMenu returns this, so false keeps the options menu from opening; cleanScript
	 * sets it back to true.
	 */
	private boolean gameMenuEnabled;

	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable loop = new Runnable() {
		public void run() {
			// Stops rescheduling once the activity is finishing; onDestroy also removes any
			// pending run.
			if(isFinishing()) return;
			tick();
			tmessage.meswin.render();
			tcanvas.invalidate();
			// The delay is chosen from the nowait set during this tick, and nowait is cleared
			// afterwards so the following tick waits 33 ms again.
			handler.postDelayed(this, nowait ? 0 : 33);
			nowait = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new Settings(this);
		authentication = new Authentication();
		tstorage = new TStorage(this);
		globaldata = tstorage.loadGlobalData();
		localdata = new LocalData();
		// tScreenStatus must exist before TCanvas, whose constructor sizes its bitmap from
		// canvasWidth and canvasHeight.
		tScreenStatus = new TScreenStatus();
		tcanvas = new TCanvas(this);
		setContentView(tcanvas);
		tmediaplayer = new TMediaPlayer(this);
		tlog = new TLog();
		tScript = new TScript(this);
		tmessage = new TMessage(this, tScreenStatus);
		ttitlemenu = new TTitleMenu(this);
		tSaveLoad = new TSaveLoad(this);
		tconfig = new TConfig(this);
		tcgmode = new TCGMode(this);
		tbgmmode = new TBGMMode(this);
		tmemorymode = new TMemoryMode(this);
		tDownloadFiles2 = new TDownloadFiles2(this);

		ttitlemenu.start(TTitleMenu.ModeNormal);
		phase = PhaseTitle;
		handler.postDelayed(loop, 33);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending loop keeps tick from running on a destroyed activity.
		handler.removeCallbacks(loop);
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(phase == PhaseTitle){
			ttitlemenu.restart();
		}
	}

	public void setPhase(int phase) {
		this.phase = phase;
	}

	/**
	 * メッセージの後、スクリプトを続ける
	 */
	public void setInitScriptTick() {
		phase = PhaseScript;
	}

	/**
	 * PhaseNewGame and PhaseMemory are one-shot: they load a script and switch to PhaseScript in
	 * the same tick, so the script itself runs from the next tick.
	 */
	void tick() {
		switch(phase){
			case PhaseTitle:
				ttitlemenu.tick(key);
			break;
			case PhaseNewGame:
				tScript.loadScript("initial");
				phase = PhaseScript;
			break;
			case PhaseMemory:
				// Fades out the BGM, resets skip, auto and the message window, then starts the
				// chosen script at memoryLabelName.
				tmediaplayer.stop(0, true);
				cleanScript();
				tScript.loadScript(memoryScriptFile);
				tScript.jump(memoryLabelName);
				phase = PhaseScript;
			break;
			case PhaseScript:
				tScript.tick();
			break;
			case PhaseMessage:
			case PhaseMessageWait:
				if(phase == PhaseMessage){
					tmessage.tickMessage(key);
				}else{
					tmessage.tickMessageWait(key);
				}
				// 残ったBACKキーでウィンドウを消す
				if(key.getKeyCode() == KeyEvent.KEYCODE_BACK && (phase == PhaseMessage || phase == PhaseMessageWait)){
					key.clearKeyCode();
					windowOffPhase = phase;
					tmessage.startMessageWindowOff();
					phase = PhaseWindowOff;
				}
			break;
			case PhaseWindowOff:
				// Any pending key ends window-off, including a touch release, which TKey turns
				// into DPAD_CENTER; key and touch state are both cleared so the message handlers
				// do not see the same press on the next tick.
				if(key.getKeyCode() != KeyEvent.KEYCODE_UNKNOWN){
					tmessage.tickMessageWindowOff(key.getKeyCode());
					key.clear();
					key.clearKeyCode();
					// When the window was hidden during drawing, restartMessage is called and
					// phase is not changed here; otherwise phase goes straight back to
					// PhaseMessageWait.
					if(windowOffPhase == PhaseMessage){
						tmessage.restartMessage();
					}else{
						phase = PhaseMessageWait;
					}
				}
			break;
		}
	}

	/**
	 * スクリプト終了 タイトルへ戻る
	 */
	public void endScript() {
		tmessage.meswin.setVisible(false);
		// A non-null memoryScriptFile returns to the title in memory mode.
		ttitlemenu.start(memoryScriptFile != null ? TTitleMenu.ModeMemoryMode : TTitleMenu.ModeNormal);
		phase = PhaseTitle;
	}

	/**
	 * タイトルからスクリプトを始める前の準備
	 */
	public void cleanScript() {
		skip = false;
		auto = false;
		tmessage.meswin.clearString();
		tmessage.meswin.setVisible(false);
		setGameMenuEnabled(true);
	}

	public boolean isSkip() { return skip; }
	public boolean isAuto() { return auto; }
	public void setGameMenuEnabled(boolean enabled) { gameMenuEnabled = enabled; }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MenuSave, 0, "Save").setIcon(R.drawable.ic_menu_save);
		menu.add(0, MenuAuto, 1, "Auto").setIcon(R.drawable.icon_auto);
		menu.add(0, MenuSkip, 2, "Skip").setIcon(R.drawable.icon_skip);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return gameMenuEnabled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Auto and skip exclude each other: toggling one of them clears the other.
		switch(item.getItemId()){
			case MenuSave:
				tSaveLoad.showSave(6);
			break;
			case MenuAuto:
				auto = !auto;
				skip = false;
			break;
			case MenuSkip:
				skip = !skip;
				auto = false;
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is stored; BACK returns true so the activity does not handle it itself.
		key.setKeyCode(keyCode);
		if(keyCode == KeyEvent.KEYCODE_BACK) return true;	//ティックで処理する
		return super.onKeyDown(keyCode, event);
	}

	public void avgFinish() {
		// Global data is saved before the audio is stopped and the activity is finished.
		tstorage.saveGlobalData();
		tmediaplayer.stopall(false);
		finish();
	}

	/**
	 * n must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public String getStoreDlgMessage(int n) {
		int[] ids = {
			R.string.purchase_dialog_title,
			R.string.purchase_dialog_message,
			R.string.purchase_dialog_storedl,
			R.string.purchase_dialog_storeexec,
		};
		return getString(ids[n]);
	}
	public String getStoreURL() { return settings.storeUrl; }
	public String getBuyURL() { return settings.buyUrl; }
}
