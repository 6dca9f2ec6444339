/*
 * Reads the game settings from the xml_setting resource once, in the constructor. It walks the
 * parser events, and for each start tag whose name matches a field it stores that tag's text.
 * Booleans are true only for the exact text "true", and ints use Integer.parseInt. Unknown tags
 * are skipped, and a missing tag leaves its field at the Java default of false, 0 or null.
 */
package net.torrario.avg.koisuruotome;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * ゲームの設定 (xml_setting)
 */
public class Settings {
	public boolean TitleBgmFlagNumUse;	//タイトルBGMをフラグで切り替える
	public int TitleBgmFlagNum;
	public boolean TitleSeFlagNumUse;	//タイトルSEをフラグで切り替える
	public int TitleSeFlagNum;
	public boolean downloadDisabled;	//ダウンロード無し
	public String startupScript01;
	public String startupScript02;
	public String startupScript03;
	public int tryalLogoX;				//体験版ロゴ位置
	public int tryalLogoY;
	public String downloadUrl;
	public String storeUrl;
	public String buyUrl;

	Settings(Context context){
		XmlResourceParser xrp = context.getResources().getXml(R.xml.xml_setting);
		try{
			int eventType = xrp.getEventType();
			while( eventType != XmlResourceParser.END_DOCUMENT ){
				if( eventType == XmlResourceParser.START_TAG ) {
					String name = xrp.getName();
					if( name.equals("TitleBgmFlagNumUse") ){
						// nextText moves the parser to the matching end tag, so the next() at the
						// bottom carries on after this element.
						TitleBgmFlagNumUse = xrp.nextText().equals("true");
					}else if( name.equals("TitleBgmFlagNum") ){
						// Text that is not a number throws NumberFormatException, which is not
						// caught here and leaves the constructor, so Avg.onCreate fails.
						TitleBgmFlagNum = Integer.parseInt(xrp.nextText());
					}else if( name.equals("TitleSeFlagNumUse") ){
						TitleSeFlagNumUse = xrp.nextText().equals("true");
					}else if( name.equals("TitleSeFlagNum") ){
						TitleSeFlagNum = Integer.parseInt(xrp.nextText());
					}else if( name.equals("downloadDisabled") ){
						downloadDisabled = xrp.nextText().equals("true");
					}else if( name.equals("startupScript01") ){
						startupScript01 = xrp.nextText();
					}else if( name.equals("startupScript02") ){
						startupScript02 = xrp.nextText();
					}else if( name.equals("startupScript03") ){
						startupScript03 = xrp.nextText();
					}else if( name.equals("tryalLogoX") ){
						tryalLogoX = Integer.parseInt(xrp.nextText());
					}else if( name.equals("tryalLogoY") ){
						tryalLogoY = Integer.parseInt(xrp.nextText());
					}else if( name.equals("downloadUrl") ){
						downloadUrl = xrp.nextText();
					}else if( name.equals("storeUrl") ){
						storeUrl = xrp.nextText();
					}else if( name.equals("buyUrl") ){
						buyUrl = xrp.nextText();
					}
				}
				eventType = xrp.next();
			}
		} catch (IOException e) {
		} catch (XmlPullParserException e) {
		} finally {
			// The parser is closed whether reading ends normally or through an exception.
			xrp.close();
		}
	}
}
