/*
 * Drives the game's title screen. The constructor reads button images, positions and initial
 * title-menu flags from an XML resource. `start` or `restart` then calls `initialize`, which
 * builds the background, resets script, flag and log state, and sets the phase to `PInitialize`.
 * Each frame `tick` advances a phase machine: an optional download check, starting title audio,
 * handling menu input, or handing ticks to the CG, BGM and memory sub-screens until they return
 * false. `keyAction` turns touch statuses into button focus and a released button id, and `render`
 * draws the buttons that the same flag-and-page filter allows.
 */
package net.torrario.avg.koisuruotome;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * メニュービュー
 */
public class TTitleMenu {

	//切り替えモード
	private final static int PNone = 0; 			//切替え無し

	/**
	 * Phase values for the switch in `tick`. `PNone`, set by the constructor, matches no case, so
	 * `tick` does nothing until `initialize` sets `PInitialize`.
	 */
	private final static int PInitialize = 1;		//初期化
	private final static int PCheckDownLoad = 2;	//２段階ＤＬチェック
	private final static int PCheckDownLoadWait = 3;//ダウンロード待ち
	private final static int PLoadBGM = 4;			//BGM再生
	private final static int PTick = 5;				//通常
	private final static int PTick2 = 6;			//各種設定モード

	private final static int PTickCGMode = 7;		//CGモード
	private final static int PTickBGMMode = 8;		//BGMモード
	private final static int PTickMemoryMode = 9;	//メモリーモード
	
	/**
	 * Set only by the listeners of the cancelled-download dialog; once it is set, every `tick`
	 * calls `avgFinish`.
	 */
	private final static int PEnd = 10;				//終了

	//項目
	public final static int MenuStart = 0;			//はじめから
	/**
	 * Menu ids index `items` and the title-menu flags, and `keyAction` returns them to the switch
	 * in `tick`; -1 means nothing was selected.
	 */
	public final static int MenuContinue = 1;		//つづきから
	public final static int MenuCGMode = 2;			//CGモード
	public final static int MenuBGMMode = 3;		//BGMモード
	public final static int MenuMemoryMode = 4;		//メモリーモード
	public final static int MenuConfig = 5;			//コンフィグ
	public final static int MenuSite = 6;			//購入ダイアログ
	public final static int MenuEnd = 7;			//終わる
	public final static int MenuExtra = 8;			//次へ
	public final static int MenuReturn = 9;			//戻る
	
	public final static int MenuStart1 = 10;		//追加ボタン
	public final static int MenuStart2 = 11;		//追加ボタン
	public final static int MenuStart3 = 12;		//追加ボタン
	public final static int MenuStart4 = 13;		//追加ボタン
	
	/**
	 * Size of `items`, one slot for each id from 0 to 13.
	 */
	public final static int MenuBufferCount = 14;

	//モード
	public final static int ModeNormal = 0;			//通常
	/**
	 * `start(ModeMemoryMode)` makes the next `PTick` reopen memory mode. `ModeStart1`, set after
	 * Start3 or Start4, makes the next `start` keep the cursor, page and mode.
	 */
	public final static int ModeMemoryMode = 1;		//メモリーモード時にキャンセルされたとき
	public final static int ModeStart1 = 2;			//ＳＴＡＲＴ１時

	/**
	 * Looks the id up by array position, so `getFlagName(11)` returns "Start2". Ids from 14 upward
	 * return null, and a negative id throws `ArrayIndexOutOfBoundsException`.
	 */
	public String getFlagName(int gf){
		String[] TitleMenuFlagTable = {
				"Start",
				"Continue",
				"CGMode",
				"BGMMode",
				"MemoryMode",
				"Config",
				"Site",
				"End",
				"Extra",
				"Return",
				
				"Start1",
				"Start2",
				"Start3",
				"Start4",
		};
		
		if(gf < TitleMenuFlagTable.length){
			return TitleMenuFlagTable[gf];
		}else{
			return null;
		}
	}
	
	/**
	 * Only `visible` is read here: `render` draws nothing while it is false. `start` resets
	 * `cursor` and `page`.
	 */
	private TVIEW tview;//タイトルメニュービュー
	class TVIEW {

		boolean visible;	//可視化フラグ
		int cursor;			//カーソル位置
		int page;			//ページ
	}

	/**
	 * Also written from dialog listeners in `PCheckDownLoad`; a value of -1 matches no case and
	 * leaves `tick` idle.
	 */
	private int phase;			//処理ステップ
	private boolean playVoice;	//音声再生
	/**
	 * Once true, `PInitialize` skips the download check on every later `initialize` of this
	 * object.
	 */
	private boolean checkDownLoad = false;
	private Bitmap bg = null;	//背景画像

	/**
	 * Trial logo, loaded on the first `initialize` and reused after that.
	 */
	private Bitmap tryal = null;
	
	/**
	 * `initialize` can overwrite this with `bgm2` or `bgm3`, so the name read from the XML is not
	 * restored on later calls.
	 */
	private String bgm = null;	//BGM
	private String bgm2 = null;	//BGM2
	private String bgm3 = null;	//BGM3
	private String se = null;	//SE
	/**
	 * Built in `initialize` as `se` + flag value + ".snd". For example, `se` "t_se" and flag 3
	 * give "t_se3.snd".
	 */
	private String se2 = null;	//SE2
	
	private Context context; 	//コンテキスト
	/**
	 * Slots stay null for menu tags missing from the XML, so every loop over `items` checks for
	 * null.
	 */
	private TMenu[] items; 		//メニュー
	
	private int selected;		//選択中
	/**
	 * 0 is the main page and 1 the extra page; `checkButton` picks the buttons shown on each.
	 */
	private int page;			//ページ
	private int mode;			//モード
	
	/**
	 * メニュー項目
	 */
	class TMenu {
		private boolean visible;//可視化フラグ
		private int x, y;		//座標
		private boolean focus;	//フォーカスフラグ
		/**
		 * Sprite sheet holding two equal halves side by side: the left half is drawn normally and
		 * the right half when focused.
		 */
		private Bitmap image;	//画像
		
		/**
		 * コンストラクタ
		 * @param image 画像
		 * @param x x座標
		 * @param y y座標
		 */
		TMenu(Bitmap image,int x,int y){
			this.image = image;
			this.x = x;
			this.y = y;
			visible = true;
			focus = false;
		}
		
		/**
		 * 描画操作
		 * @param canvas キャンバス
		 */
		public void render(Canvas canvas){
			// With a 200x40 image, w is 100. Unfocused, the source rectangle is (0,0,100,40);
			// focused, it is (100,0,200,40). Either is drawn into (x,y)-(x+100,y+40).
			if((image != null && visible)){//イメージが有り可視状態なら
				int w = image.getWidth() / 2;	//幅
				int h = image.getHeight();		//高さ
				int x1 = 0;
				int x2 = w;
				if(focus) {
					x1 += w;
					x2 += w;
				}
				
				canvas.drawBitmap(image, new Rect(x1,0,x2,h), new Rect(x,y,x+w,y+h), null);
			}
		}	
		public void setPos(int X,int Y){x = X; y = Y;}
		public int  getX(){return x;}
		public int  getY(){return y;}
		/**
		 * Hit test uses half the image width, matching the drawn size, with half-open bounds. A
		 * hidden item or one without an image never hits.
		 */
		public boolean checkPos(int X,int Y){
			if(getVisible()){
				if(x <= X && X < x + image.getWidth() / 2 && y <= Y && Y < y + image.getHeight() ) return true;
				else return false;
			}
			return false;
		}
		public void setVisible(boolean X){visible = X;}
		public boolean getVisible(){return (visible && image != null);}
		/**
		 * Only a real change of focus calls `setWipe(1,null,0)` on the canvas; setting the same
		 * value again does not.
		 */
		public void setFocused(boolean X){
			if(focus != X){
				((Avg) context).tcanvas.setWipe(1,null,0);	//bg
			}
			focus = X;
		}
		public boolean getFocused() {return (focus && image != null); }
	}

	/**
	 * コンストラクタ
	 * @param context
	 */
	TTitleMenu(Context context){

		//コンテキスト
		this.context = context;
		
		//初期化
		phase = PNone;

		//音声再生
		playVoice = true;
		
		//メニュービュー
		tview = new TVIEW();

		//メニュー配列
		items = new TMenu[MenuBufferCount];

		//メニューリソースのＸＭＬ読み込み
		XmlResourceParser Xml = context.getResources().getXml(R.xml.xml_titlemenu);
		// Each recognised tag's text is read with `nextText`. Button tags go through `setTMenu`;
		// `bgm`, `bgm2`, `bgm3` and `se` are stored as names, and other tags are skipped. An
		// `IOException` or parse error ends the loop silently, keeping the items read so far, and
		// `finally` closes the parser.
		try {
			int eventType = Xml.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				if (eventType == XmlResourceParser.START_TAG) {
					if(Xml.getName().equals("start")){
						setTMenu(MenuStart,Xml.nextText());
					}
					else if(Xml.getName().equals("continue")){
						setTMenu(MenuContinue,Xml.nextText());
					}
					else if(Xml.getName().equals("cgmode")){
						setTMenu(MenuCGMode,Xml.nextText());
					}
					else if(Xml.getName().equals("bgmmode")){
						setTMenu(MenuBGMMode,Xml.nextText());
					}
					else if(Xml.getName().equals("memorymode")){
						setTMenu(MenuMemoryMode,Xml.nextText());
					}
					else if(Xml.getName().equals("config")){
						setTMenu(MenuConfig,Xml.nextText());
					}
					else if(Xml.getName().equals("site")){
						setTMenu(MenuSite,Xml.nextText());
					}
					else if(Xml.getName().equals("end")){
						setTMenu(MenuEnd,Xml.nextText());
					}
					else if(Xml.getName().equals("extra")){
						setTMenu(MenuExtra,Xml.nextText());
					}
					else if(Xml.getName().equals("return")){
						setTMenu(MenuReturn,Xml.nextText());
					}
					else if(Xml.getName().equals("start1")){
						setTMenu(MenuStart1,Xml.nextText());
					}
					else if(Xml.getName().equals("start2")){
						setTMenu(MenuStart2,Xml.nextText());
					}
					else if(Xml.getName().equals("start3")){
						setTMenu(MenuStart3,Xml.nextText());
					}
					else if(Xml.getName().equals("start4")){
						setTMenu(MenuStart4,Xml.nextText());
					}
					else if(Xml.getName().equals("bgm")){
						bgm = Xml.nextText();
					}
					else if(Xml.getName().equals("bgm2")){
						bgm2 = Xml.nextText();
					}
					else if(Xml.getName().equals("bgm3")){
						bgm3 = Xml.nextText();
					}
					else if(Xml.getName().equals("se")){
						se = Xml.nextText();
					}
				}
				eventType = Xml.next();
			}
		}
		catch (IOException e) {
		}catch (XmlPullParserException e) {
		}finally {
			Xml.close();
		}
	}

	/**
	 * The value must be "image,x,y,flag". For example, "b_start,400,300,true" loads image b_start
	 * at (400,300) and sets that id's flag true; any fourth field other than "true" sets it false.
	 * Fewer fields or non-numeric coordinates throw runtime exceptions, which the constructor's
	 * catch blocks do not catch.
	 */
	private void setTMenu(int id,String value){
		String[] itemdata =  value.split(",");
		items[id] = new TMenu(
				((Avg) context).tstorage.loadImage(itemdata[0]),
				Integer.parseInt(itemdata[1]),
				Integer.parseInt(itemdata[2]));
		((Avg) context).globaldata.flags.setTitleMenuFlag(
				id,itemdata[3].equals("true"));//TitleMenuFlag
	}
	
	/**
	 * 開始処理
	 * @param mode_ モード　0 = 通常 1 = メモリーモードに戻る 2 = ＳＴＡＲＴ１選択時
	 */
	public void start(int mode_) {
		
		// After Start3 or Start4 the argument is ignored and cursor, page and selection are kept.
		// Otherwise they are reset and `mode_` is stored. `PTick` later turns `ModeStart1` back
		// into `ModeNormal`.
		if(mode == ModeStart1) {
			mode = ModeStart1;
		} else {
			tview.cursor = 0;
			tview.page = 0;
			selected = -1;
			page = 0;
			mode = mode_;
		}
		
		initialize();
	}
	/**
	 * Re-runs `initialize` without resetting page, cursor or mode.
	 */
	public void restart(){
		initialize();
	}
	
	/**
	 * 初期化処理
	 */
	public void initialize() {

		// Global flag 12 at zero gives the plain "title" image. Otherwise a 640x480 image is
		// composed: each character layer uses its "a"-suffixed variant when its flag is zero. For
		// example, flag 20 at zero draws title_ch2a at (460,217). Later draws cover earlier ones,
		// so the logo goes on top.
		if(((Avg) context).globaldata.flags.getGlobalFlag(12) == 0){
			bg = ((Avg) context).tstorage.loadImage("title");	//背景画像読み込み

		}else{
			boolean ch1On = (((Avg) context).globaldata.flags.getGlobalFlag(23) != 0);
			boolean ch2On = (((Avg) context).globaldata.flags.getGlobalFlag(20) != 0);
			boolean ch3On = (((Avg) context).globaldata.flags.getGlobalFlag(19) != 0);
			boolean ch4On = (((Avg) context).globaldata.flags.getGlobalFlag(21) != 0);
			boolean ch5On = (((Avg) context).globaldata.flags.getGlobalFlag(22) != 0);
			
			bg = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bg);
			canvas.drawBitmap(
					((Avg) context).tstorage.loadImage("title1"),
					0, 0, null);
			canvas.drawBitmap(
					((Avg) context).tstorage.loadImage("title_ch5"+(ch5On? "" : "a")), 481, 9, null);
			canvas.drawBitmap(
					((Avg) context).tstorage.loadImage("title_ch4"+(ch4On? "" : "a")), 318, 0, null);
			canvas.drawBitmap(
					((Avg) context).tstorage.loadImage("title_ch3"+(ch3On? "" : "a")), 235, 12, null);
			canvas.drawBitmap(
					((Avg) context).tstorage.loadImage("title_ch2"+(ch2On? "" : "a")), 460, 217, null);
			canvas.drawBitmap(
					((Avg) context).tstorage.loadImage("title_ch1"+(ch1On? "" : "a")), 211, 100, null);
			canvas.drawBitmap(
					((Avg) context).tstorage.loadImage("title_logo"), 0, 14, null);
		}
		
		// A configured global flag value of 1 selects `bgm2` and 2 selects `bgm3`; any other value
		// keeps the current `bgm`.
		if(((Avg) context).settings.TitleBgmFlagNumUse) {
			int tbgmflag = ((Avg) context).globaldata.flags.getGlobalFlag(((Avg) context).settings.TitleBgmFlagNum);
			if(tbgmflag == 1) {
				bgm = bgm2;
			} else if(tbgmflag == 2) {
				bgm = bgm3;
			}
		}
		
		if(((Avg) context).settings.TitleSeFlagNumUse) {
			int tseflag = ((Avg) context).globaldata.flags.getGlobalFlag(((Avg) context).settings.TitleSeFlagNum);
			se2 = se + tseflag + ".snd";
		}

		if(tryal == null){
			tryal = ((Avg) context).tstorage.loadImage("tryal");//体験版画像読み込み
		}

		((Avg) context).tmediaplayer.stopall(true);				//すべて停止
		((Avg) context).tstorage.saveGlobalData();				//グローバルデータ保存
		// Stops all audio, saves global data and clears per-game state (memory-mode target,
		// script, local flags, log) before the menu runs. `PInitialize` starts the `tick`
		// sequence.
		tview.visible = true;									//可視状態
		((Avg) context).setGameMenuEnabled(false);				//メニュー不許可
		((Avg) context).memoryScriptFile = null;				//メモリーモード時のスクリプトファイル無し
		((Avg) context).memoryLabelName = null;					//メモリーモード時のラベル無し
		((Avg) context).localdata.script.initialize();			//スクリプト初期化
		((Avg) context).localdata.flags.initialize();			//フラグ初期化
		((Avg) context).tlog.clear();							//ログ初期化
		phase = PInitialize;
	}
	
	public void hide(){
		if(tview != null) tview.visible = false;
	}
	
	/**
	 * ティック処理
	 * @param key キー
	 */
	public void tick(TKey key) {

		// While save/load is visible the phase does not advance, and the BACK key is not consumed
		// at the end of this method.
		if(((Avg) context).tSaveLoad.getVisible()) return;//セーブロードがアクティブなら処理しない

		//処理分岐
		switch (phase) {
			case PInitialize:
				((Avg)context).tcanvas.setWipe(2,null,0);//全体

				// The check runs once per object; later returns to the title go straight to the
				// music.
				if(checkDownLoad){//ダウンロードチェック済みなら
					phase = PLoadBGM;
					break;
				}
				
				phase = PLoadBGM;
				
				// Decides which XML tag lists the required files: "file" when bought, "trial"
				// otherwise.
				boolean Authorized = ((Avg) context).authentication.bought;//認証済みかどうか
				// ダウンロードファイルの存在チェック
				if(!((Avg) context).settings.downloadDisabled){
					XmlResourceParser Xml = context.getResources().getXml(R.xml.xml_downloadfiles2);
					try {
						int eventType = Xml.getEventType();
						while (eventType != XmlResourceParser.END_DOCUMENT) {
							if (eventType == XmlResourceParser.START_TAG) {
								if(Xml.getName().equals(Authorized ? "file" : "trial")){
									String path = Xml.nextText();
									// The first missing file sets the downloaded-files state to 0,
									// and the `break` leaves the parse loop.
									if(!((Avg) context).tstorage.checkFile(path)){
										((Avg) context).globaldata.environment
												.setDownloadedFiles(0);
										break;
									}
								}
							}
							
							eventType = Xml.next();
						}
					}catch (IOException e) {
					}catch (XmlPullParserException e) {
					}finally {
						Xml.close();
					}
				} else {
					// With downloads disabled, the state is treated as authorised with state 2, so
					// the code below starts no download.
					Authorized = true;
					((Avg) context).globaldata.environment
							.setDownloadedFiles(2);
				}
				
				// Authorised: any state other than 2 starts the full download. Unauthorised: only
				// state 0 starts the trial download, so state 1 skips it.
				int downloadfiles = ((Avg) context).globaldata.environment.getDownloadedFiles(); 
				if(Authorized){//認証済みなら
					if(downloadfiles != 2) {
						((Avg) context).tDownloadFiles2.start(true);
						phase = PCheckDownLoad;
					}
				} else {//認証済みでないなら
					if(downloadfiles == 0) {
						((Avg) context).tDownloadFiles2.start(false);
						phase = PCheckDownLoad;
					}
				}
				checkDownLoad = true;
			break;
			
			case PCheckDownLoad:					// ２段階DLチェック
				// Waits while the downloader is busy.
				if(!((Avg) context).tDownloadFiles2.isBusy()){
					
					// A result of 1 shows an end-of-game dialog and parks the phase at -1. The
					// dialog's button or cancel sets `PEnd`, and the next `tick` finishes.
					if(((Avg) context).tDownloadFiles2.getResult() == 1){
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
						alertDialogBuilder.setMessage("処理を中断しました\nゲームを終了します");
						alertDialogBuilder.setPositiveButton("確認", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								phase = PEnd;
							}
						});
						alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
							public void onCancel(DialogInterface dialog) {
								phase = PEnd;
							}
						});
						
						alertDialogBuilder.setCancelable(true);
						alertDialogBuilder.create().show();
						
						phase = -1;
					}else{
						phase = PLoadBGM;
					}
				}
			break;
	
			// Channel 0 loops the title BGM. Channel 1 plays `se2` once when the title-SE flag is
			// in use.
			case PLoadBGM:							//ＢＧＭの読み込み
				((Avg) context).tmediaplayer.play(
					0, bgm, true, 0);	//ループ有り
				if(((Avg) context).settings.TitleSeFlagNumUse) {
					((Avg) context).tmediaplayer.play(
						1, se2, false, 1);	//ループ無し
				}
				
				phase = PTick;
			break;
			
			case PTick:							//通常
				// Returning from a cancelled memory-mode script reopens that screen instead of the
				// menu.
				if(mode == ModeMemoryMode){//メモリーモード時のキャンセルなら
					mode = ModeNormal;
					((Avg) context).tmemorymode.show();
					phase = PTickMemoryMode;
					break;
				} else if(mode == ModeStart1) {
					mode = ModeNormal;
				}
				// BACK on the extra page goes back to page 0; on page 0 it ends the game.
				if(key.getKeyCode() == KeyEvent.KEYCODE_BACK){//BACKキー時
					if(page == 1){
						page = 0;
						((Avg)context).tcanvas.setWipe(1,null,0);
						break;
					}else{
						((Avg) context).avgFinish();
						break;
					}					
				}
				
				// `keyAction` returns -1 on most ticks, which matches no case.
				switch(keyAction(key)){
					// Fades out the BGM, drops the background, hides the view, clears to black and
					// asks `Avg` for a new game.
					case MenuStart://最初から			
				        ((Avg) context).tmediaplayer.stop(0, true);	//フェードアウトで停止
				        bg = null;
				        tview.visible = false;

				        ((Avg) context).cleanScript();
				        
						((Avg)context).tcanvas.loadBGColor(0xFF000000);					//背景初期化
						((Avg)context).tcanvas.setWipe(2,null,0);//全体		
				       
						((Avg) context).setPhase(Avg.PhaseNewGame);
					break;
					
					case MenuContinue: //続きから
						((Avg) context).tSaveLoad.showLoad(6);
					break;
					
					case MenuConfig://システムモード				
						((Avg) context).tconfig.show();
					break;
					
					case MenuEnd://終わる
						((Avg) context).avgFinish();
					break;
					
					case MenuMemoryMode://メモリーモード				
						((Avg) context).tmemorymode.show();
						phase = PTickMemoryMode;
					break;
					
					case MenuSite:
						showPurchaseDialog();
					break;
					
					case MenuCGMode://ＣＧモード				
						((Avg) context).tcgmode.show();
						phase = PTickCGMode;
					break;
					
					case MenuBGMMode://ＢＧＭモード
						((Avg) context).tbgmmode.show();
						phase = PTickBGMMode;
					break;
					
					// Changing `page` changes which buttons `checkButton` allows, for both drawing
					// and hit tests.
					case MenuExtra://エキストラモード	
						page = 1;
					break;
					
					case MenuReturn:
						page = 0;
					break;
					
					case MenuStart1:
						((Avg) context).tmediaplayer.stop(0, true);	//フェードアウトで停止
						bg = null;
						tview.visible = false;	    
						((Avg)context).tcanvas.setWipe(2,null,0);//全体	
					    ((Avg) context).cleanScript();					
						((Avg) context).setPhase(Avg.PhaseNewGame);
						break;
					
					// Start2 to Start4 load startup scripts 01, 02 and 03 and switch to script
					// phase. Start3 and Start4 also set `ModeStart1`, so the next `start` keeps
					// page and cursor.
					case MenuStart2://最初から			
				        ((Avg) context).tmediaplayer.stop(0, true);	//フェードアウトで停止
				        bg = null;
				        tview.visible = false;
				        
						((Avg)context).tcanvas.setWipe(2,null,0);//全体		
				        ((Avg) context).cleanScript();
				        ((Avg)context).tScript.loadScript(((Avg) context).settings.startupScript01);
				        ((Avg) context).setPhase(Avg.PhaseScript);
					break;
					
					case MenuStart3://最初から			
				        ((Avg) context).tmediaplayer.stop(0, true);	//フェードアウトで停止
				        bg = null;
				        tview.visible = false;
				       
						((Avg)context).tcanvas.setWipe(2,null,0);//全体		
				        ((Avg) context).cleanScript();
				        ((Avg)context).tScript.loadScript(((Avg) context).settings.startupScript02);
				        ((Avg) context).setPhase(Avg.PhaseScript);
				        mode = ModeStart1;
					break;
					
					case MenuStart4://最初から			
				        ((Avg) context).tmediaplayer.stop(0, true);	//フェードアウトで停止
				        bg = null;
				        tview.visible = false;
				        
						((Avg)context).tcanvas.setWipe(2,null,0);//全体		
				        ((Avg) context).cleanScript();
				        ((Avg)context).tScript.loadScript(((Avg) context).settings.startupScript03);
				        ((Avg) context).setPhase(Avg.PhaseScript);
				        mode = ModeStart1;
					break;
				}
			break;
			
			case PTickBGMMode:								// BGMモード
				// The sub-screen's `tick` returns false when it closes; the title music is then
				// restarted through `PLoadBGM`.
				if(!((Avg) context).tbgmmode.tick(key)){
					phase = PLoadBGM;
					playVoice = false;
				}
			break;
			

			
			case PTickCGMode:								// CGモード
				
				// The CG screen returns straight to `PTick`, so the title music is not restarted.
				if(!((Avg) context).tcgmode.tick(key)){
					phase = PTick;
				}

			break;

			case PTickMemoryMode:							// メモリーモード
				if(!((Avg) context).tmemorymode.tick(key)){

					// If a scene was chosen, control passes to memory playback and the title is
					// hidden, with the phase left as it is. Otherwise the title music restarts.
					if(((Avg) context).memoryScriptFile != null) {
						((Avg) context).setPhase(Avg.PhaseMemory);					//スクリプト処理
				        bg = null;
				        tview.visible = false;
						playVoice = false; // 音声再生フラグ
						break;
					} else {
						phase = PLoadBGM;
						playVoice = false; // 音声再生フラグ
					}
				}
			break;
			
			case PEnd:									//終了
				((Avg) context).avgFinish();
			break;
		}
		
        // Runs after every phase, so the same BACK press is not seen again on the next tick.
        if(key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	key.setKeyCode(KeyEvent.KEYCODE_UNKNOWN);
		}
			
	}

	
	/**
	 * キー処理
	 * @param key キー
	 * @return 項目
	 */
	private int keyAction(TKey key){
		// Status 1 focuses the first allowed button under the press point. Statuses 4–6 return the
		// focused id and clear all focus. Statuses 8 and 9 keep focus only where both the press
		// and current points lie on the button. Status 7 clears focus.
		int status = key.getStatus();//キーステータス
		
		if(status == 1){//フォーカス設定
			//当たり判定
			TPoint dpoint = key.getDownPoint();
			for(int i = 0;i < items.length;++i){
				if(items[i] != null) {
					// A button counts only if its flag is on and `checkButton` allows it for the
					// page, the same filter `render` uses, so hits match what is drawn.
					if(((Avg)context).globaldata.flags.getTitleMenuFlag(i) && checkButton(i)){
				        if(dpoint != null && items[i].checkPos(dpoint.x,dpoint.y)) {
				     	   items[i].setFocused(true);
				     	   break;
				        }
					}
				}
			}
		}
		else if(status == 4 || status == 5 || status == 6){//フォーカス中の項目を返す
			//当たり判定
			int retIndex = -1;
			for(int i = 0;i < items.length;++i){
				if(items[i] != null) {
					if(((Avg)context).globaldata.flags.getTitleMenuFlag(i) && checkButton(i)){
						if(items[i].getFocused()) {
							// If several buttons were focused, the highest index wins. The key is
							// cleared so the release is not handled twice.
							retIndex = i;
						}
						
						items[i].setFocused(false);		
					}
				}
			}
			key.clear();								//キークリア
			key.clearKeyCode();
			
			return retIndex;
		}
		else if(status == 8 || status == 9){//押下位置と現在位置でフォーカス更新
			//当たり判定
			TPoint dpoint = key.getDownPoint();
			TPoint cpoint = key.getCurrentPoint();
			for(int i = 0;i < items.length;++i){
				if(items[i] != null) {
					if(((Avg)context).globaldata.flags.getTitleMenuFlag(i) && checkButton(i) ){
						if((dpoint != null && cpoint !=null) && (items[i].checkPos(dpoint.x,dpoint.y) && items[i].checkPos(cpoint.x,cpoint.y))) {
							items[i].setFocused(true);
						}
						else{
							items[i].setFocused(false);
						}
					}
				}
			}
		}
		else if(status == 7){//フォーカス解除
			TPoint dpoint = key.getDownPoint();
			for(int i = 0;i < items.length;++i){
				if(items[i] != null) {
					if(((Avg)context).globaldata.flags.getTitleMenuFlag(i) && checkButton(i)){
						if(dpoint != null && items[i].checkPos(dpoint.x,dpoint.y)) {
							// Pressing on a button and then cancelling clears the key so the press
							// goes no further.
							key.clear();						//キークリア
							key.clearKeyCode();
						}
						items[i].setFocused(false);
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Page 0 allows Start, Continue, Config, Site, End, Extra, Start1 and Start2. Page 1 allows
	 * CGMode, BGMMode, MemoryMode, Return, Start3 and Start4. Any other page value allows every
	 * id.
	 */
	private boolean checkButton(int id) {
		if(page == 0) {
			return ((id != MenuCGMode) && (id != MenuBGMMode) && (id != MenuMemoryMode)
				&& (id != MenuStart3) && (id != MenuStart4)
				&& (id != MenuReturn)
			);
		} else if(page == 1){
			return ((id != MenuStart) && (id != MenuContinue) && (id != MenuConfig) && (id != MenuSite) && 
					(id != MenuEnd) && (id != MenuExtra) && (id != MenuStart1) && (id != MenuStart2)
			);
		}
		return true;
	}

	/**
	 * 描画操作
	 * @param canvas キャンバス
	 */
	public void render(Canvas canvas) {
	
		if(!tview.visible){//不可視なら処理しない
			return;
		}

		//背景
		if(bg != null){
			TF.DrawBitmap(canvas, bg, 0, 0);			
		}
		else {
			// Without a background, for example after a start button cleared it, the screen is
			// filled with black.
			canvas.drawRGB(0,0,0);
		}

		//体験版ロゴ
		if(tryal != null && !(((Avg) context).authentication.bought)){
			TF.DrawBitmap(canvas, tryal, ((Avg) context).settings.tryalLogoX, ((Avg) context).settings.tryalLogoY);
		}
		
		//メニュー項目
		for(int i = 0;i < items.length;++i){
			if(items[i] != null) {
				if(((Avg)context).globaldata.flags.getTitleMenuFlag(i) && checkButton(i)){
					items[i].render(canvas);
				}
			}
		}
	}
	
	
	
	//以下購入ダイアログ
	
	public void showPurchaseDialog() {
		// Three buttons: open the store URL, open the buy URL, or close. A failure to open the
		// store is ignored. A failure to open the buy page shows an error dialog, and closing or
		// cancelling that dialog reopens this one.
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(((Avg) context).getStoreDlgMessage(0));
		
		// ストアを開く
		dialog.setPositiveButton(((Avg) context).getStoreDlgMessage(2), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((Avg) context).getStoreURL()));
					// `FLAG_ACTIVITY_NEW_TASK` lets the view intent start from the stored context.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					((Avg) context).startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
		});
		
		// 購入ページを開く
		dialog.setNeutralButton(((Avg) context).getStoreDlgMessage(3), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((Avg) context).getBuyURL()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					((Avg) context).startActivity(intent);
				} catch (ActivityNotFoundException e) {
					AlertDialog.Builder dialog2 = new AlertDialog.Builder(context);
					dialog2.setIcon(R.drawable.icon);
					dialog2.setMessage(R.string.store_execute_error_dialog_message);
					dialog2.setPositiveButton(R.string.store_execute_error_dialog_close, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							showPurchaseDialog();
						}
					});
					dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(final DialogInterface dialog) {
							showPurchaseDialog();
						}
					});
					dialog2.setCancelable(true);
					dialog2.create().show();
				}
			}
		});
		
		// Close
		dialog.setNegativeButton(R.string.purchase_dialog_close, new DialogInterface.OnClickListener() {
			// Closing does nothing beyond dismissing the dialog.
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.setCancelable(true);
		dialog.create().show();
	}
	
	/**
	 * Lets other screens tell whether the title was left through Start3 or Start4.
	 */
	public int getMode() {
		return mode;
	}
}
