/*
 * Downloads the listed game data files into the app's files folder on a background thread,
 * skipping files already present. start shows a cancelable progress dialog, then a worker fetches
 * downloadUrl plus path for each missing file; the first failure or a cancel ends the loop. The
 * outcome is posted back to the main thread, which dismisses the dialog, records the download
 * level in Environment on success, and then sets result and clears busy. Because of that order,
 * getResult is only meaningful once isBusy has turned false.
 */
package net.torrario.avg.koisuruotome;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * データのダウンロード 足りないファイルだけを別スレッドで取得する
 */
public class TDownloadFiles2 {
	private Avg avg;
	private Handler handler = new Handler(Looper.getMainLooper());
	private ProgressDialog dialog;
	private volatile boolean busy;
	/**
	 * Written by the dialog's cancel listener and read by the worker thread.
	 */
	private volatile boolean cancelled;
	private int result;		//0 = 完了 1 = 失敗・キャンセル

	TDownloadFiles2(Avg avg){
		this.avg = avg;
	}

	public boolean isBusy(){ return busy; }
	public int getResult(){ return result; }

	/**
	 * @param full true = 製品版の全ファイル false = 体験版のファイル
	 */
	public void start(final boolean full){
		// Tag "file" is used for the full set and "trial" otherwise; column 0 of each entry is a
		// path relative to the files folder.
		final ArrayList<String[]> files = avg.tstorage.loadList(R.xml.xml_downloadfiles2, full ? "file" : "trial");
		final String url = avg.settings.downloadUrl;
		busy = true;
		cancelled = false;
		dialog = new ProgressDialog(avg);
		dialog.setMessage("ダウンロード中");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The bar advances one step per listed file, including files that are skipped.
		dialog.setMax(files.size());
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				cancelled = true;
			}
		});
		dialog.show();
		new Thread(new Runnable() {
			public void run() {
				int r = 0;
				// Stops once r becomes 1; cancel is checked after each file, so a file already
				// being fetched finishes first.
				for(int i = 0; i < files.size() && r == 0; ++i){
					String path = files.get(i)[0];
					try {
						if(!avg.tstorage.checkFile(path)){
							// No separator is added, so downloadUrl "base/" with path "sc/a.txt"
							// gives "base/sc/a.txt".
							download(url + path, avg.tstorage.getFile(path));
						}
					} catch (IOException e) {
						r = 1;
					}
					if(cancelled) r = 1;
					dialog.setProgress(i + 1);
				}
				final int res = r;
				handler.post(new Runnable() {
					public void run() {
						dialog.dismiss();
						if(res == 0){
							// On failure or cancel the earlier download level is kept.
							avg.globaldata.environment.setDownloadedFiles(full ? 2 : 1);
							avg.tstorage.saveGlobalData();
						}
						result = res;
						busy = false;
					}
				});
			}
		}).start();
	}

	/**
	 * A non-200 response throws. Data goes to a .tmp file that is renamed only when complete, so
	 * checkFile never takes a partial download as present.
	 */
	private void download(String url, File file) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			if(con.getResponseCode() != HttpURLConnection.HTTP_OK){
				throw new IOException(url + ": " + con.getResponseCode());
			}
			// Creates folders for nested paths such as sc/.
			file.getParentFile().mkdirs();
			File tmp = new File(file.getPath() + ".tmp");
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			for(int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			out.close();
			in.close();
			if(!tmp.renameTo(file)) throw new IOException(file.getPath());
		} finally {
			con.disconnect();
		}
	}
}
