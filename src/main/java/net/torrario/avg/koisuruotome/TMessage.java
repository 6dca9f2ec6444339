/*
 * Shows and animates the game's dialogue window. TMessage runs the per-tick message phases: typing
 * text out, waiting for a key press or auto-advance, and hiding the window. Its inner Message
 * class holds the layered bitmaps and draws characters one at a time into a text layer. Message
 * reads layout numbers from an XML resource and rebuilds its frame, text and name-plate layers
 * whenever the mode changes. render composites the layers into a full-canvas bitmap shown by an
 * ImageView. Font size, face image, mode and frame type are kept in sync with the script object in
 * the activity's localdata, which restores them on redraw.
 */
package net.torrario.avg.koisuruotome;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class TMessage {
	private Context context;
	private Avg activity;
	private GlobalData globaldata;
	private TScreenStatus tScreenStatus;
	/**
	 * Owns the window's bitmaps and ImageView; outer code reaches it directly to set strings,
	 * faces and modes.
	 */
	public Message meswin;
	/**
	 * When false, tickMessageWait advances on its first tick instead of waiting for a key press,
	 * skip or auto mode.
	 */
	private boolean messageWait;
	/**
	 * Ticks left before the next character is typed; reloaded from the message speed after each
	 * character.
	 */
	private int messageWaitCounter;
	/**
	 * Time in milliseconds when the current message finished typing; auto mode measures its delay
	 * from here.
	 */
	private long autoTimer;
	
	/**
	 * tScreenStatus must be assigned before Message is built, because the Message constructor
	 * sizes its bitmaps from it.
	 */
	TMessage(Context context, TScreenStatus tScreenStatus){
		this.context = context;
		this.activity = (Avg)context;
		this.globaldata = activity.globaldata;
		this.tScreenStatus = tScreenStatus;
		meswin = new Message(context);
	}
	/**
	 * If skip is on or message speed is 2, the whole text is drawn at once and the activity goes
	 * straight to the wait phase. Otherwise typing proceeds one tick at a time in PhaseMessage.
	 */
	public void startMessage(boolean mwait){
		messageWait = mwait;
		// The counter is 2 minus speed, so speed 0 types a character every second tick and speed 1
		// types one every tick.
		messageWaitCounter = 2 - globaldata.environment.getMessageSpeed();
		if( activity.isSkip() || globaldata.environment.getMessageSpeed() == 2 ){
			meswin.setVisible( true );
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
			activity.setPhase(Avg.PhaseMessageWait);
		} else {
			activity.setPhase(Avg.PhaseMessage);
		}
	}
	public void restartMessage(){
		messageWaitCounter = 2 - globaldata.environment.getMessageSpeed();
		activity.setPhase(Avg.PhaseMessage);
	}
	public void tickMessage(TKey key){
		// A centre press or skip finishes typing at once. flashChar draws every remaining
		// character, then the activity moves to the wait phase.
		if( key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || activity.isSkip() ){
			if( key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ){
				// The press is consumed so the same key state does not also end the wait in
				// tickMessageWait on the next tick.
				key.clear();
				key.clearKeyCode();
			}
			messageWaitCounter = 0;
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
			activity.setPhase(Avg.PhaseMessageWait);
		} else {
			if( --messageWaitCounter<=0 ){
				// tick returns -1 once the string is exhausted; any other value is that
				// character's extra wait.
				int wait = meswin.tick();
				if( wait == -1 ){
					autoTimer = System.currentTimeMillis();
					activity.setPhase(Avg.PhaseMessageWait);
				}
				// The next delay is scaled by the character's own wait. With speed 0 and a wait of
				// 3 the counter becomes 2 × 4 = 8 ticks. The counter is reloaded even after -1,
				// and then gives 0.
				messageWaitCounter = ( 2 - globaldata.environment.getMessageSpeed() ) * ( wait + 1 );
			}
		}
	}
	public void tickMessageWait(TKey key){
		// Auto mode advances once (2 − autoSpeed) seconds have passed since typing ended and no
		// voice is still playing. For example, autoSpeed 0 waits 2000 ms and autoSpeed 2 advances
		// on the next check.
		if( activity.isAuto() && autoTimer + (2-globaldata.environment.getAutoSpeed()) * 1000 < System.currentTimeMillis() && !activity.tmediaplayer.isPlayingVoice() ) {
			activity.localdata.script.setVoice(null);
			activity.setInitScriptTick();
		}
		
		// A centre press, skip, or a message started without waiting hands control back to the
		// script. A voice still playing is cut only when the voice-cut setting is on.
		if( key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || activity.isSkip() || !messageWait ){
			if( key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ){
				key.clear();
				key.clearKeyCode();
			}
			if(activity.tmediaplayer.isPlayingVoice() && activity.globaldata.environment.getVoiceCut()) {
				activity.tmediaplayer.stopVoice(false);
			}
			meswin.setKeyWait(false);
			activity.localdata.script.setVoice(null);
			activity.setInitScriptTick();
			if (activity.isSkip()) {
				// In skip mode nowait is also set on the activity, so the script continues without
				// pausing.
				activity.nowait = true;
			}
		}
	}
	public void startMessageWindowOff(){
		if( meswin.getVisible() ){
			meswin.setVisible(false);
		}
	}
	/**
	 * The key argument is not read; the first tick in the window-off phase shows the window again.
	 */
	public void tickMessageWindowOff(int key){
		meswin.setVisible(true);
	}
	public void renderMessageView(Canvas canvas){
		if( meswin.getVisible() ){
			// Toggling the drawing cache off and then on forces a fresh capture, so the bitmap
			// reflects the latest render rather than an older cached frame.
			meswin.imageView.setDrawingCacheEnabled( false );
			meswin.imageView.setDrawingCacheEnabled( true );
			Bitmap bitmap = meswin.imageView.getDrawingCache();
			if( bitmap != null ) {
				int sleft = activity.tScreenStatus.left;
				int stop = activity.tScreenStatus.top;
				int sright = activity.tScreenStatus.left + activity.tScreenStatus.surfaceWidth;
				int sbottom = activity.tScreenStatus.top + activity.tScreenStatus.surfaceHeight;
				
				// Only the surface area inside the ImageView's bitmap, offset by the screen status
				// left/top, is copied. It is stretched to fill the whole destination canvas.
				Rect src = new Rect(sleft,stop,sright,sbottom);
				int right = canvas.getWidth();
				int bottom = canvas.getHeight();
				Rect dst = new Rect(0,0,right,bottom);
				canvas.drawBitmap(bitmap,src,dst,null);
			}
		}
	}
	
	/**
	 * Holds the message window's layers and layout. The frame, face, text layer (stringimage) and
	 * name plate are drawn into imageBase, which the ImageView displays. Fields ending in 1 and 2
	 * keep the two alternate layouts read from XML, and the unsuffixed field holds the one in use
	 * for the current mode.
	 */
	class Message {
		private boolean visible;
		private Bitmap nameimage;
		private Canvas namecanvas;
		private Bitmap stringimage;
		private Canvas stringcanvas;
		private Bitmap exstringimage;
		private Bitmap keywaitimage;
		/**
		 * fx/fy is the pen position where the next character is drawn in the text layer;
		 * lastfx/lastfy keep the position just past the last drawn character, for the key-wait
		 * icon in novel modes.
		 */
		private int fx,fy;
		private int lastfx,lastfy;
		private int messagex,messagey;
		private int messagewidth;
		private TString string;
		/**
		 * Number of characters typed so far; reputChar redraws this many.
		 */
		private int fcnt;
		/**
		 * Set once the whole text is on screen. Together with keywait it lets render draw the
		 * key-wait animation.
		 */
		private boolean messagefinish;
		private boolean keywait;
		private int keywaitcount;
		public Bitmap faceimage;
		public static final int ModeWindow = 0;
		public static final int ModeNovel = 1;
		public static final int ModeWindow2 = 2;
		public static final int ModeNovel2 = 3;
		public static final int ModeNovel3 = 4;
		public static final int ModeNovel4 = 5;
		private int mode;
		private int frameType;
		private Avg avg;
		
		private ImageView imageView;
		private Bitmap imageBase;
		
		private Paint textPaint;
		private int fontSize = 24;
		private int fontSizeDefault = 24;
		private int nameFontSize = 24;
		
		private int fontPitchX = 24;
		private int fontPitchY = 26;
		private int WinPitchX = 24;
		private int WinPitchY = 26;
		private int NovelPitchX = 24;
		private int NovelPitchY = 26;
		/**
		 * Pitch adjustments are the pitch minus the default font size. With pitch 24 and font 24
		 * the X adjustment is 0, and with pitch 26 it is 2.
		 */
		private int fontPitchXAd = 0;
		private int fontPitchYAd = 2;
		private int WinPitchXAd = 0;
		private int WinPitchYAd = 2;
		private int NovelPitchXAd = 0;
		private int NovelPitchYAd = 2;
		private Canvas canvasBase;
		private Paint.FontMetrics fontMetrics;
		private Bitmap frameimage;
		private int windowwidth,windowheight;
		private int windowx,windowy;
		private int winMessagex1,winMessagex,winMessagey1,winMessagey,winMessagex2,winMessagey2;
		private int novelMessagex1,novelMessagex,novelMessagey1,novelMessagey,novelMessagex2,novelMessagey2;
		private int winMessageLength,winLineCount,novelMessageLength,messageLength;
		private Bitmap nameimagel;
		private Bitmap nameimager;
		private Bitmap nameimagec;
		private int nameOffsetX1,nameOffsetX,nameOffsetY1,nameOffsetY,nameOffsetX2,nameOffsetY2;
		private int nameStringOffsetX1,nameStringOffsetX,nameStringOffsetY1,nameStringOffsetY,nameStringOffsetX2,nameStringOffsetY2;
		private int waitx1,waitx,waity1,waity,waitx2,waity2,waitWidth,exOffsetDefaultY;
		private int namewidth;
		private int exOffsetY;
		
		public int faceDefaultX;
		public int faceDefaultY;
		
		public Message(Context context){
			this.avg = (Avg)context;
			//xml description
			XmlResourceParser xrp = context.getResources().getXml(R.xml.xml_meswin);
			try{
				int eventType = xrp.getEventType();
				while( eventType != XmlResourceParser.END_DOCUMENT ){
					if( eventType == XmlResourceParser.START_TAG ) {
							if( xrp.getName().equals("FontSize") ){
								fontSizeDefault = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("WinOffsetX") ){
								winMessagex1 = winMessagex = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("WinOffsetY") ){
								winMessagey1 = winMessagey = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("WinOffsetX2") ){
								winMessagex2 = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("WinOffsetY2") ){
								winMessagey2 = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("NovelOffsetX") ){
								novelMessagex1 = novelMessagex = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("NovelOffsetY") ){
								novelMessagey1 = novelMessagey = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("NovelOffsetX2") ){
								novelMessagex2 = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("NovelOffsetY2") ){
								novelMessagey2 = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("WinPitchX") ){
								WinPitchX = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("WinPitchY") ){
								WinPitchY = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("NovelPitchX") ){
								NovelPitchX = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("NovelPitchY") ){
								NovelPitchY = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("WinLength") ){
								winMessageLength = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("WinLineCount") ){
								winLineCount = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("NovelLength") ){
								novelMessageLength = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("NameFontSize") ){
								nameFontSize = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("NameOffsetX") ){
								nameOffsetX1 = nameOffsetX = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("NameOffsetY") ){
								nameOffsetY1 = nameOffsetY = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("NameOffsetX2") ){
								nameOffsetX2 = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("NameOffsetY2") ){
								nameOffsetY2 = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("NameStringOffsetX") ){
								nameStringOffsetX1 = nameStringOffsetX = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("NameStringOffsetY") ){
								nameStringOffsetY1 = nameStringOffsetY = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("NameStringOffsetX2") ){
								nameStringOffsetX2 = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("NameStringOffsetY2") ){
								nameStringOffsetY2 = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("WaitX") ){
								waitx1 = waitx = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("WaitY") ){
								waity1 = waity = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("WaitX2") ){
								waitx2 = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("WaitY2") ){
								waity2 = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("WaitWidth") ){
								waitWidth = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("ExWinOffsety") ){
								exOffsetDefaultY = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("FaceX") ){
								faceDefaultX = Integer.parseInt(xrp.nextText());
							}else if( xrp.getName().equals("FaceY") ){
								faceDefaultY = Integer.parseInt(xrp.nextText());
							}
					} 
					eventType = xrp.next();
				}
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
			}
			
			fontSize = fontSizeDefault;
			exOffsetY = exOffsetDefaultY;
			avg.localdata.script.setFontSizeDefault(fontSizeDefault);
			// The adjustments are derived from the default size. Later font size changes therefore
			// keep the same extra spacing.
			WinPitchXAd=WinPitchX-fontSizeDefault;
			WinPitchYAd=WinPitchY-fontSizeDefault;
			NovelPitchXAd=NovelPitchX-fontSizeDefault;
			NovelPitchYAd=NovelPitchY-fontSizeDefault;
			
			avg.localdata.script.setFontSize(fontSize);
							
			// Starting at -1 guarantees the first setMode sees a mode change and builds all
			// layers. imageView is still null at this point, which is why setMode checks it before
			// setting alpha.
			mode = -1;
			frameType = 0;
			setMode(ModeWindow);
			
			imageView = new ImageView(avg);
			avg.addContentView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			// The base bitmap covers the whole canvas, so frame and name plate coordinates are
			// canvas coordinates.
			imageBase = Bitmap.createBitmap(tScreenStatus.canvasWidth, tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
			canvasBase = new Canvas(imageBase);
			imageView.setImageBitmap(imageBase);
			
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(fontSize);
			textPaint.setColor(0xffffffff);
			textPaint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
			fontMetrics = textPaint.getFontMetrics();
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			keywaitimage = BitmapFactory.decodeResource(context.getResources(), R.drawable.keywait,options);
			
			visible = false;
			imageView.setVisibility(View.INVISIBLE);
			namewidth = 0;
		}
		public void setVisible(boolean visible){
			// Hiding asks the main canvas to redraw, so the area the window covered gets
			// repainted.
			if( this.visible != visible ){
				if(!visible) {
					avg.tcanvas.setRenewFlag();
				}
			}
			this.visible = visible;
			imageView.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
		}
		public void fadeVisible(boolean visible){
			if( this.visible != visible ){
				// Wipe type 3 is used when showing and 4 when hiding. The window is rendered first
				// so the wipe has current contents, and the view is left visible with the flag set
				// to true.
				avg.tcanvas.setWipe(visible? 3 : 4, null, 0L);
				render();
				avg.tcanvas.setRenewFlag();
				this.visible = true;
				imageView.setVisibility(View.VISIBLE);
			}
		}
		public boolean getVisible() {
			return visible;
		}
		/**
		 * Rebuilds layout and layers when the mode changes, or when the mode is unchanged but the
		 * script's frame type differs. If neither changed it returns early and keeps the text
		 * already drawn. Every call resets messagefinish.
		 */
		public void setMode(int mode){
			messagefinish = false;
			if(this.mode != mode ) {
				this.mode = mode;
				avg.localdata.script.setMessageMode(mode);
			} else {
				if (frameType == avg.localdata.script.getFrameType()) return;
				frameType = avg.localdata.script.getFrameType();
			}
			if(imageView!=null) imageView.setAlpha(255);
			if( mode==ModeWindow || mode==ModeWindow2 ){
				if( mode==ModeWindow2 ){
					winMessagex = winMessagex2;
					winMessagey = winMessagey2;
					nameOffsetX = nameOffsetX2;
					nameOffsetY = nameOffsetY2;
					nameStringOffsetX = nameStringOffsetX2;
					nameStringOffsetY = nameStringOffsetY2;
					waitx = waitx2;
					waity = waity2;
				} else {
					winMessagex = winMessagex1;
					winMessagey = winMessagey1;
					nameOffsetX = nameOffsetX1;
					nameOffsetY = nameOffsetY1;
					nameStringOffsetX = nameStringOffsetX1;
					nameStringOffsetY = nameStringOffsetY1;
					waitx = waitx1;
					waity = waity1;
				}
				// Resets the pen to the top-left of the text area, so text already typed is not
				// continued after a mode switch.
				fx = messagex = winMessagex;
				fy = messagey = winMessagey;
				messageLength = winMessageLength;
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				int res;
				// frames: [0] window frame, [1] name frame left, [2] name frame center, [3] name frame right
				String[] frames = avg.localdata.script.getFrameImage();
				// The script supplies the drawable names. The alternate window layout uses a fixed
				// frame but still takes its name-plate pieces from the script.
				if( mode!=ModeWindow2 ){
					res = context.getResources().getIdentifier(frames[0], "drawable", context.getPackageName());
				} else {
					res = context.getResources().getIdentifier("meswin_center", "drawable", context.getPackageName());
				}
				frameimage = BitmapFactory.decodeResource(context.getResources(),res,options);
				res = context.getResources().getIdentifier(frames[1], "drawable", context.getPackageName());
				nameimagel = BitmapFactory.decodeResource(context.getResources(),res,options);
				res = context.getResources().getIdentifier(frames[2], "drawable", context.getPackageName());
				nameimagec = BitmapFactory.decodeResource(context.getResources(),res,options);
				res = context.getResources().getIdentifier(frames[3], "drawable", context.getPackageName());
				nameimager = BitmapFactory.decodeResource(context.getResources(),res,options);
				
				windowwidth = frameimage.getWidth();
				windowheight = frameimage.getHeight();
				// The window frame is centred horizontally and bottom-aligned. With a 800×480
				// canvas and a 760×150 frame it sits at (20, 330).
				windowx = (tScreenStatus.canvasWidth-windowwidth)/2;
				windowy = tScreenStatus.canvasHeight-windowheight;
				fontPitchX = WinPitchX;
				fontPitchY = WinPitchY;
				fontPitchXAd = WinPitchXAd;
				
				messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
				stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_8888);
				stringimage.eraseColor(Color.TRANSPARENT);
				stringcanvas = new Canvas(stringimage);
				// The name layer is 1.5 name-font heights tall, for example 36 px for size 24,
				// which leaves room for the one-pixel shadow and descenders.
				nameimage = Bitmap.createBitmap(windowwidth, nameFontSize * 3 / 2, Bitmap.Config.ARGB_8888);
				nameimage.eraseColor(Color.TRANSPARENT);
				namecanvas = new Canvas(nameimage);
			} else if( mode==ModeNovel || mode==ModeNovel2 || mode==ModeNovel3 || mode==ModeNovel4 ){
				if( mode==ModeNovel2 || mode==ModeNovel4){
					novelMessagex = novelMessagex2;
					novelMessagey = novelMessagey2;
				} else {
					novelMessagex = novelMessagex1;
					novelMessagey = novelMessagey1;
				}
				fx = messagex = novelMessagex;
				fy = messagey = novelMessagey;
				messageLength = novelMessageLength;
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				int res;
				if( mode==ModeNovel2 ){
					res = context.getResources().getIdentifier("novel_right", "drawable", context.getPackageName());
				} else if( mode==ModeNovel3 || mode==ModeNovel4 ){
					res = context.getResources().getIdentifier("novel_3", "drawable", context.getPackageName());
				} else {
					res = context.getResources().getIdentifier("novel_center", "drawable", context.getPackageName());
				}
				frameimage = BitmapFactory.decodeResource(context.getResources(),res,options);
				nameimagel = null;
				nameimager = null;
				nameimagec = null;
				
				windowwidth = frameimage.getWidth();
				windowheight = frameimage.getHeight();
				// Novel frames are drawn from the canvas origin and have no name plate, so the
				// name layers are dropped.
				windowx = 0;
				windowy = 0;
				fontPitchX = NovelPitchX;
				fontPitchY = NovelPitchY;
				fontPitchXAd = NovelPitchXAd;
				
				messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
				stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_8888);
				stringimage.eraseColor(Color.TRANSPARENT);
				stringcanvas = new Canvas(stringimage);
				nameimage = null;
				namecanvas = null;
			}
		}
		public int getMode(){ return mode; }

		public void render(){
			render(0,0);
		}
		/**
		 * The offsets move every layer together, for example to shake the window.
		 */
		public void render(int faceoffsetx, int faceoffsety){
			Canvas dest = canvasBase;
			// imageBase is cleared on every call, so the text layer must hold everything typed so
			// far; characters are never drawn straight to imageBase.
			imageBase.eraseColor(Color.TRANSPARENT);
			if( visible ){
				TF.DrawBitmap(dest ,frameimage, windowx+faceoffsetx, windowy+faceoffsety );

				// The face bitmap is reloaded here after a hide cleared it. The name "clear" means
				// no face.
				if(faceimage == null && !"clear".equals(avg.localdata.script.getFaceFileName())) {
					setFaceWindow(avg.localdata.script.getFaceFileName(),
								avg.localdata.script.getFaceX()+faceoffsetx, avg.localdata.script.getFaceY()+faceoffsety);
				}
				if(faceimage != null) {
					TF.DrawBitmap(dest ,faceimage, avg.localdata.script.getFaceX()+faceoffsetx,
							avg.localdata.script.getFaceY()+faceoffsety);
				}
				TF.DrawBitmap(dest ,stringimage, windowx+faceoffsetx, windowy+faceoffsety );
				// The name plate is built from a left cap, a centre piece stretched to the name's
				// width, and a right cap. It sits above the window's top edge, shifted by the name
				// offsets. The name text is drawn over the centre piece.
				if( (mode==ModeWindow || mode==ModeWindow2) && namewidth>0 ){
					int x = windowx+nameOffsetX+faceoffsetx;
					int y = windowy-nameimagel.getHeight()+nameOffsetY+faceoffsety;
					TF.DrawBitmap(dest ,nameimagel, x, y );
					x += nameimagel.getWidth();
					Bitmap src = nameimagec;
					Rect rect = new Rect(x, y, x + namewidth, y + src.getHeight());
					dest.drawBitmap(src,new Rect(0,0,src.getWidth(),src.getHeight()),rect,null);
					TF.DrawBitmap(dest ,nameimage, nameStringOffsetX+x, nameStringOffsetY+y);
					x += namewidth;
					TF.DrawBitmap(dest ,nameimager, x, y );
				}
				if( messagefinish && keywait && mode != ModeNovel2 && mode != ModeNovel4) {
					int mwidth = waitWidth;
					int mheight = keywaitimage.getHeight();
					int x = faceoffsetx;
					int y = faceoffsety;
					// The key-wait image is a horizontal strip of frames, each waitWidth wide.
					// Each frame shows for 8 renders. With a 96 px strip and waitWidth 24 there
					// are 4 frames and the counter cycles 0 to 31.
					int maxcntBit = keywaitimage.getWidth() / waitWidth;
					int cnt = keywaitcount / 8;
					if( mode==ModeWindow || mode==ModeWindow2 ){
						// Window modes pin the icon to the frame's bottom-right corner, inset by
						// waitx/waity. Novel modes place it 8 px after the last character,
						// vertically centred on the text line.
						x = windowx + windowwidth - mwidth - waitx + faceoffsetx;
						y = windowy + windowheight - mheight - waity + faceoffsety;
					} else if ( mode==ModeNovel || mode==ModeNovel2 || mode==ModeNovel3 || mode==ModeNovel4 ){
						x = lastfx + 8 + faceoffsetx;
						y = lastfy + fontSize - (keywaitimage.getHeight() / 2) + faceoffsety;
					}
					Rect rect = new Rect(x, y, x + mwidth, y + mheight);
					dest.drawBitmap(keywaitimage,new Rect(mwidth * cnt, 0, mwidth * cnt + mwidth, mheight),rect,null);
					if (keywaitcount >= maxcntBit * 8 - 1) {
						keywaitcount = 0;
					} else {
						keywaitcount++;
					}
					// Both views are invalidated so the animation keeps advancing on later frames.
					avg.tcanvas.invalidate();
					imageView.invalidate();
				}
			} else {
				// Dropping the face while hidden makes the next visible render reload it from the
				// script's face name.
				faceimage = null;
			}
		}
		public void setAlpha(int alpha){
			imageView.setAlpha(alpha);
		}
		public int tick() {
			int wait = putChar();
			if (wait == -1) {
				messagefinish = true;
			}
			return wait;
		}
		/**
		 * The string is first parsed with the name font size so the name can be measured and
		 * drawn. It is then rebuilt at the body font size for typing. Both rebuilds reset the
		 * typing state.
		 */
		public void setString(String strings){
			setNameFontSize(nameFontSize);
			string = new TString( strings, nameFontSize, 0, textPaint );
			fcnt = 0;
			messagefinish = false;
			keywaitcount = 0;
			setVisible(true);
			if( mode==ModeWindow || mode==ModeWindow2 ){
				fx = messagex;
				fy = messagey;
				stringimage.eraseColor(Color.TRANSPARENT);
				namewidth = string.getNameWidth(true);
				nameimage.eraseColor(Color.TRANSPARENT);
				
				String moji=string.getName();
				// Names of one to ten characters are padded on the left by an amount that shrinks
				// as the name grows. Longer names are drawn as they are.
				if(moji.length()==1){
					moji="　　　　　"+moji;
				} else if(moji.length()==2){
					moji="　　　　 "+moji;
				} else if(moji.length()==3){
					moji="　　　　"+moji;
				} else if(moji.length()==4){
					moji="　　　 "+moji;
				} else if(moji.length()==5){
					moji="　　　"+moji;
				} else if(moji.length()==6){
					moji="　　 "+moji;
				} else if(moji.length()==7){
					moji="　　"+moji;
				} else if(moji.length()==8){
					moji="　 "+moji;
				} else if(moji.length()==9){
					moji="　"+moji;
				} else if(moji.length()==10){
					moji=" "+moji;
				}
				// The name is drawn with a black copy offset by one pixel, then in white on top,
				// while textPaint still has the name font size.
				drawChars( namecanvas, moji, 1, 1, 0xff000000 );
				drawChars( namecanvas, moji, 0, 0, 0xffffffff );
			} else if( mode==ModeNovel || mode==ModeNovel2 || mode==ModeNovel3 || mode==ModeNovel4 ){
				string.setDefaultStringIndex();
			}
			// Both branches end in setFontSize. That call restores the paint from the name size to
			// the body size and picks up any size the script set.
			if(fontSize!=(avg.localdata.script.getFontSize())) {
				setFontSize(avg.localdata.script.getFontSize());
			} else {
				setFontSize(fontSize);
			}
			string = new TString(strings, fontSize, fontPitchXAd, textPaint);
		}
		public void setFontSize(int size){
			// Zero means reset to the default. The extra-glyph offset scales with the size: a
			// default offset of 6 at default size 24 becomes 6×16/24 = 4 at size 16.
			if(size == 0) {
				fontSize = fontSizeDefault;
			} else {
				fontSize = size;
			}
			exOffsetY = exOffsetDefaultY*fontSize/fontSizeDefault;
			avg.localdata.script.setFontSize(fontSize);
			textPaint.setTextSize(fontSize);
			fontMetrics = textPaint.getFontMetrics();
			messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
		}
		/**
		 * Changes only the paint, not fontSize, so the caller must restore the body size with
		 * setFontSize afterwards.
		 */
		public void setNameFontSize(int size){
			textPaint.setTextSize(size);
			fontMetrics = textPaint.getFontMetrics();
			messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
		}
		public void setFaceWindow(String faceFileName) {
			// Any name except "clear" loads that face and moves it to the XML default position.
			// "clear" removes the face.
			if(!"clear".equals(faceFileName)) {
				avg.localdata.script.setFaceFileName(faceFileName);
				faceimage = avg.tstorage.loadImage(avg.localdata.script.getFaceFileName());
				avg.localdata.script.setFaceX(faceDefaultX);
				avg.localdata.script.setFaceY(faceDefaultY);
			} else {
				avg.localdata.script.setFaceFileName("clear");
				faceimage = null;
			}
		}
		/**
		 * Stores name and position in the script so render can restore the face after a hide. This
		 * overload does not handle "clear".
		 */
		public void setFaceWindow(String faceFileName, int faceX, int faceY) {
			avg.localdata.script.setFaceFileName(faceFileName);
			avg.localdata.script.setFaceX(faceX);
			avg.localdata.script.setFaceY(faceY);
			faceimage = avg.tstorage.loadImage(avg.localdata.script.getFaceFileName());
		}
		public void setCR() {
			fx = messagex;
			// Line advance is the Y pitch plus its adjustment, for example 26 + 2 = 28 px.
			fy = fy + fontPitchY + fontPitchYAd;
		}
		public void setCenter() {
			fx = messagex;
			// Novel text for centred display starts at a fixed y of 200 in the text layer.
			fy = 200;
		}
		public void setKeyWait(boolean keywait) {
			this.keywait = keywait;
		}
		public void setKeyWait2() {
			// Marks the message finished and waiting without typing anything, so render shows the
			// key-wait icon.
			this.messagefinish = true;
			this.keywait = true;
		}
		/**
		 * Empties the text layer and name plate and puts the pen back at the text origin. Later
		 * putChar calls return -1 until a new string is set.
		 */
		public void clearString(){
			string=null;
			fx=messagex;
			fy=messagey;
			namewidth = 0;
			stringimage.eraseColor(Color.TRANSPARENT);
			avg.tcanvas.invalidate();
			imageView.invalidate();
		}
		public int putChar(){
			// 返り値は「次の文字を描画する前のウェイトカウント( -1 : メッセージ終了 )」
			int wait = -1;
			if( string == null ) return wait;
			// Characters flagged as part of the name keep the loop going, so a whole name run is
			// drawn in one tick. The first other character ends the tick.
			for( ; ; ){
				TCharacter ch = string.getCharacter(textPaint);
				if( ch != null && ch.character == '\n' ) {
					fx = messagex;
					fy = fy + fontPitchY + fontPitchYAd;
				} else {
					// The string's end or a NUL character stops typing. If nothing was drawn in
					// this call the result is -1; otherwise it is the last drawn character's wait.
					if( ch==null || ch.character=='\0' ) {
						return wait;
					}
					// Listed symbols with an extra name are drawn from a drawable called
					// name_size, with a "b" suffix when the colour is 0. They are nudged down by
					// getExY. A colour-0 glyph is also shifted 2 px, the same offset as the text
					// shadow.
					if( !"".equals(ch.excharacter) ) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inScaled = false;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						int res = 0;
						switch(ch.character) {
						case '○':
						case 0xff5e:
						case '―':
						case 0x2026:
						case 0x5916:
							res = context.getResources().getIdentifier(ch.excharacter + "_" + fontSize + (ch.color==0?"b":""), "drawable", context.getPackageName());
							exstringimage = BitmapFactory.decodeResource(context.getResources(),res,options);
							break;
						}
						if(ch.color==0) {
							stringcanvas.drawBitmap(exstringimage,fx+2,fy+getExY()+2,null);
						} else {
							stringcanvas.drawBitmap(exstringimage,fx,fy+getExY(),null);
						}
						ch.excharacter = "";
					} else {
						// Ordinary characters get a black shadow 2 px down-right, then the
						// character in its own colour on top.
						drawChar( stringcanvas, ch.character, fx+2, fy+2, 0xff000000 );
						drawChar( stringcanvas, ch.character, fx, fy, ch.color );
					}
					avg.tcanvas.invalidate();
					imageView.invalidate();
					wait = ch.wait;
					fx += ch.pitch;
					lastfx = fx;
					lastfy = fy;
					fcnt++;
					if( !ch.isName ){ break; }
				}
			}
			return wait;
		}
		/**
		 * Draws up to count characters with no waits and stops early when the string runs out.
		 * Line breaks do not count toward the limit. Unlike the no-argument form, it does not stop
		 * at NUL and does not update fcnt.
		 */
		public void putChar( int count ){
			if( string == null || count <= 0 ) return;
			int cnt = 0;
			for( ; ; ){
				TCharacter ch = string.getCharacter(textPaint);
				if( ch != null && ch.character == '\n' ){
					fx = messagex;
					fy = fy + fontPitchY + fontPitchYAd;
				} else {
					if( ch==null ) return;
					if( !"".equals(ch.excharacter) ) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inScaled = false;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						int res = 0;
						switch(ch.character) {
						case '○':
						case 0xff5e:
						case '―':
						case 0x2026:
						case 0x5916:
							res = context.getResources().getIdentifier(ch.excharacter + "_" + fontSize + (ch.color==0?"b":""), "drawable", context.getPackageName());
							exstringimage = BitmapFactory.decodeResource(context.getResources(),res,options);
							break;
						}
						if(ch.color==0) {
							stringcanvas.drawBitmap(exstringimage,fx+2,fy+getExY()+2,null);
						} else {
							stringcanvas.drawBitmap(exstringimage,fx,fy+getExY(),null);
						}
						ch.excharacter = "";
					} else {
						drawChar( stringcanvas, ch.character, fx+2, fy+2, 0xff000000 );
						drawChar( stringcanvas, ch.character, fx, fy, ch.color );
					}
					avg.tcanvas.invalidate();
					imageView.invalidate();
					fx += ch.pitch;
					lastfx = fx;
					lastfy = fy;
					if( ++cnt >= count ) return;
				}
			}
		}
		public void reputChar(){
			// Draws fcnt characters from the string's current position, using the count already
			// typed.
			putChar( fcnt );
		}
		public void flashChar(){
			// No string is long enough for putChar(int) to count up to Integer.MAX_VALUE, so every
			// remaining character is drawn until the string runs out.
			fcnt = Integer.MAX_VALUE;
			putChar( Integer.MAX_VALUE );
			messagefinish = true;
		}
		public int drawChars( Canvas dest, String strings, int x, int y, int color ){
			return drawChars( dest, strings, x, y, color, 0 );
		}
		/**
		 * Returns the colour of the last character drawn, or the given colour if the string is
		 * empty. Line breaks return the pen to x and move it down one line pitch.
		 */
		public int drawChars( Canvas dest, String strings, int x, int y, int color, int pitch ){
			int fxx = x;
			int fyy = y;
			TString string = new TString( strings, color, fontSize, fontPitchXAd, textPaint );
			for( ; ; ){
				TCharacter ch = string.getCharacter(textPaint);
				if( ch == null ) return color;
				if( ch.character == '\n'){
					fxx = x;
					fyy = fyy + fontPitchY + fontPitchYAd;
				} else {
					color = ch.color;
					drawChar( dest, ch.character, fxx, fyy, ch.color, pitch);
					fxx += ch.pitch;
				}
			}
		}
		public int centeringChars( Canvas dest, String strings, int x, int y, int color ){
			return centeringChars( dest, strings, x, y, color, 0 );
		}
		public int centeringChars( Canvas dest, String strings, int x, int y, int color, int pitch ){
			// First sums the pitch of every character, then starts drawing half that width left of
			// x. A 120 px wide string at x = 400 starts at 340.
			int w = 0;
			TString string = new TString( strings, fontSize, fontPitchXAd, textPaint );
			for( ; ; ){
				TCharacter ch = string.getCharacter(textPaint);
				if( ch == null ) break;
				w += ch.pitch;
			}
			return drawChars( dest, strings, x-w/2, y, color, pitch );
		}
		public void drawChar( Canvas dest, char ch, int x, int y, int color ){
			drawChar( dest, ch, x, y, color, 0);
		}
		public void drawChar( Canvas dest, char ch, int x, int y, int color, int pitch ){
			char[] ch2 = new char[1];
			ch2[0] = ch;
			// Callers pass the top of the line. Subtracting the negative ascent moves to the
			// baseline, so a top of -22.3 at y = 10 draws at 32.
			y = (int)(y-fontMetrics.top) ;
			if ( TCanvas.kindle ) y += fontMetrics.bottom + 0.5f;
			textPaint.setColor( color );
			dest.drawText( ch2, 0, 1, x , y, textPaint );
		}
		public int getWindowLineCount(){ return winLineCount; }
		/**
		 * Extra vertical offset for symbol images, rising in steps with font size. For example,
		 * size 20 gives 4 and size 28 gives 6.
		 */
		private int getExY(){
			return fontSize <= 14? 2 :	// 14 × 14
					fontSize <= 16? 3 :	// 16 × 16
					fontSize <= 22? 4 :	// 20 22 × 22
					fontSize <= 26? 5 :	// 24 26 × 26
							6;	// 28 × 28
		}
	}
}
