/*
 * Sound playback on three channels, with one MediaPlayer per channel. play stops the channel
 * first, so a channel holds at most one player; the source comes from TStorage as a downloaded
 * file or a raw resource. stop detaches the player from its channel at once and either releases it
 * or fades it out on the main-thread handler before releasing, so a new sound can start on that
 * channel during the fade.
 */
package net.torrario.avg.koisuruotome;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * サウンド再生 チャンネル 0 = BGM 1 = 効果音 2 = 音声
 * プレイヤーのエラーは無視してゲームを続ける
 */
public class TMediaPlayer {
	private static final int Voice = 2;

	private Avg avg;
	private Handler handler = new Handler(Looper.getMainLooper());
	MediaPlayer[] players = new MediaPlayer[3];

	TMediaPlayer(Avg avg){
		this.avg = avg;
	}

	/**
	 * 再生
	 * @param channel チャンネル
	 * @param name ファイル名
	 * @param loop ループ有無
	 * @param kind 0 = BGM 1 = 効果音
	 */
	public void play(int channel, String name, boolean loop, int kind){
		stop(channel, false);
		Uri uri = name == null ? null : avg.tstorage.getSoundUri(name);
		// A null name or a missing sound leaves the channel silent.
		if(uri == null) return;
		MediaPlayer player = new MediaPlayer();
		// Stored before prepare so that the stop in the catch can release it.
		players[channel] = player;
		try {
			player.setDataSource(avg, uri);
			player.setLooping(loop);
			player.prepare();
			player.start();
		} catch (Exception e) {
			stop(channel, false);
		}
	}

	/**
	 * 停止
	 * @param fade フェードアウト（約1秒）
	 */
	public void stop(int channel, boolean fade){
		final MediaPlayer player = players[channel];
		players[channel] = null;
		if(player == null) return;
		if(!fade){
			player.release();
			return;
		}
		handler.post(new Runnable() {
			// Each run lowers the volume by 0.1 (0.9, 0.8 … 0.1) at 100 ms steps; at 0 the player
			// is released, after about 0.9 s.
			private int volume = 10;
			public void run() {
				try {
					if(--volume > 0){
						player.setVolume(volume / 10f, volume / 10f);
						handler.postDelayed(this, 100);
						return;
					}
				} catch (IllegalStateException e) {
				}
				player.release();
			}
		});
	}
	public void stopall(boolean fade){
		for(int i = 0; i < players.length; ++i){
			stop(i, fade);
		}
	}
	public void playVoice(String name){
		play(Voice, name, false, 1);
	}
	public boolean isPlayingVoice(){
		try {
			// isPlaying can throw IllegalStateException, which is reported as not playing.
			return players[Voice] != null && players[Voice].isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}
	public void stopVoice(boolean fade){
		stop(Voice, fade);
	}
}
