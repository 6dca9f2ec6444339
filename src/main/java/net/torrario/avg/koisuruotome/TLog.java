/*
 * Message log: TScript appends each shown message with its line breaks already expanded.
 */
package net.torrario.avg.koisuruotome;

import java.util.ArrayList;

/**
 * メッセージログ
 */
public class TLog {
	ArrayList<String> messages = new ArrayList<String>();

	public void add(String message){
		messages.add(message);
	}
	public void clear(){
		messages.clear();
	}
}
