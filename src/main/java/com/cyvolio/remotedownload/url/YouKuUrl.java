/*
 * Turns a video page URL into a list of per-segment download entries. getDownLoadUrl starts a
 * worker thread, which takes the id from the URL and fetches the playlist JSON. The thread reads
 * the seed, stream file ids, title and segments, rebuilds the file id through a seed-shuffled
 * character table, and builds one DownData per segment. The outcome is posted with sendMessage:
 * code 138 with the list on success, or 139 with null on any failure. Parse results live in
 * instance fields, so calls made at the same time on one instance share them.
 */
package com.cyvolio.remotedownload.url;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* 
 * 解析地址类 
 * 
 * */
public class YouKuUrl extends UrlUtil {

	/**
	 * Base address; getIdFromUrl appends the video id to it.
	 */
	String get_url = "http://v.youku.com/player/getPlayList/VideoIDS/";
	String youkuUrl;
	/**
	 * Set from the playlist JSON and passed to getFileID to drive the character shuffle.
	 */
	double seed;
	String fileid;
	String key1;
	String key2;
	String title;
	/**
	 * Rebuilt from the JSON on each run, one entry per flv segment in array order.
	 */
	private List<YouKuPiece> youKuPiece;
	private JSONObject youkujsonObject;

	/**
	 * Returns -1 at once; the real result reaches the handler later as code 138 or 139.
	 */
	@Override
	int getDownLoadUrl(final String url, final Context context,
			final Handler handler) {

		new Thread(new Runnable() {
			private String youkuUrl;

			@Override
			public void run() {
				this.youkuUrl = url;
				// 提取id信息
				String json_url = getIdFromUrl(youkuUrl);
				// 拿到返回数据
				JSONObject jobj = null;
				// No usable id could be found in the URL, so the thread reports 139 and builds
				// nothing.
				if (json_url == null) {
					sendMessage(handler, 139, null);
				} else {
					// Network and JSON errors each report 139 and end the thread.
					try {
						jobj = getJsonFromUrl(json_url);
					} catch (IOException e) {
						sendMessage(handler, 139, null);
						return;
					} catch (JSONException e) {
						sendMessage(handler, 139, null);
						return;
					}
					if (jobj != null) {
						// 拿到seed，两个key只做读取
						try {
							seed = jobj.getDouble("seed");

							JSONObject obj = jobj
									.getJSONObject("streamfileids");
							System.out.println("obj=" + obj);
							// The flv entry of streamfileids holds '*'-separated indexes into the
							// shuffled table that getFileID resolves.
							String flv_streamfileids = obj.getString("flv");
							jobj.getString("key1");
							jobj.getString("key2");
							title = jobj.getString("title");
							// 获取优酷的每个部分
							JSONObject segs = jobj.getJSONObject("segs");
							JSONArray flvaArray = segs.getJSONArray("flv");
							// Each segment object needs no, size, seconds, k and k2; a missing key
							// throws JSONException, which is reported as 139.
							int size = flvaArray.length();
							youKuPiece = new ArrayList<YouKuPiece>(size);
							for (int i = 0; i < size; i++) {
								JSONObject ob = flvaArray.getJSONObject(i);
								int no = ob.getInt("no");
								int youKuPiece_size = ob.getInt("size");
								int seconds = ob.getInt("seconds");
								String k = ob.getString("k");
								String k2 = ob.getString("k2");
								youKuPiece.add(new YouKuPiece(no,
										youKuPiece_size, seconds, k, k2));
							}

							// 得到fileid
							fileid = getFileID(flv_streamfileids, seed);
						} catch (JSONException e) {
							sendMessage(handler, 139, null);
							return;
						}
						// With zero segments the loop never runs, the list stays empty and 139 is
						// sent below.
						int size = youKuPiece.size();
						// 得到分段视频的下载地址
						List<DownData> realDownLoadUrl = new ArrayList<DownData>(
								size);
						for (int i = 0; i < size; i++) {
							// A fileid shorter than 10 characters cannot hold the segment slot at
							// indexes 8 and 9.
							if (fileid.length() < 10) {
								sendMessage(handler, 139,
										null);
								return;
							}
							// Characters 0 to 7 are kept and characters 8 and 9 are replaced by the
							// segment index as two upper-case hex digits, so the id keeps its length.
							String first = fileid.substring(0, 8);
							String end = fileid.substring(10);
							// Example: fileid 0123456789AB at segment 10 keeps 01234567, inserts
							// 0A and appends AB, giving 012345670AAB. From segment 256 onward the
							// format yields three digits and the id grows by one character.
							String new_fileid = first
									+ String.format("%02X", i)
									+ end;
							// Built from the fixed host prefix, sid 00_00, stream type flv, the
							// per-segment file id and that segment's k and k2 values.
							String path = "http://f.youku.com/player/getFlvPath/"
									+ "sid/"
									+ "00_00"
									+ "/st/"
									+ "flv"
									+ "/fileid/"
									+ new_fileid
									+ "?K="
									+ youKuPiece.get(i).getK()
									+ ",k2:"
									+ youKuPiece.get(i).getK2();
							// Names follow title_index.flv: a title of clip at segment 2 gives
							// clip_2.flv. Each entry starts with status 0 and takes its size from
							// the segment.
							String name = title + "_" + i + ".flv";
							realDownLoadUrl.add(new DownData(name, path,
									youKuPiece.get(i).getSize(), 0));
						}
						if (realDownLoadUrl == null
								|| realDownLoadUrl.size() <= 0) {
							sendMessage(handler, 139, null);
						} else {
							sendMessage(handler, 138,
									realDownLoadUrl);
						}
					} else {
						// json返回的数据为null
						sendMessage(handler, 139, null);
					}
				}

			}

		}).start();

		// Callers must wait for the handler message; this value does not tell success or failure.
		return -1;
	}

	/**
	 * Takes the text between the first "id_" and the first ".html" and appends it to get_url;
	 * .../id_XAB12.html gives get_url + XAB12. Returns null when "id_" is absent, when ".html" is
	 * absent (indexOf gives -1), or when ".html" does not come after the id start.
	 */
	private String getIdFromUrl(String url) {
		if (url.contains("id_")) {
			int begin_index = url.indexOf("id_") + 3;
			int end_index = url.indexOf(".html");
			if (begin_index < end_index) {
				String videoId = url.substring(begin_index, end_index);
				return get_url + videoId;
			}
		}
		return null;
	}

	/**
	 * Sends a GET with a new DefaultHttpClient, reads the whole body as text, parses it and
	 * returns element 0 of its data array. IO and JSON errors, including an empty data array,
	 * propagate to the worker thread, which reports 139.
	 */
	private JSONObject getJsonFromUrl(String url) throws IOException,
			JSONException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		HttpResponse response = httpclient.execute(httpGet);
		InputStream is = response.getEntity().getContent();
		String json = null;
		try {
			// The text is decoded as UTF-8 with an 8-character buffer. readLine drops line
			// breaks, so "\n" is appended again.
			BufferedReader br = new BufferedReader(new InputStreamReader(is,
					"utf-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			json = sb.toString();
		} finally {
			// The stream is closed in finally even when reading fails.
			is.close();
		}

		// Parsing happens after the stream is closed, so a JSON error never leaves it open.
		JSONObject obj = new JSONObject(json);
		// 取data数组的第一个元素
		JSONArray jsonArray = obj.getJSONArray("data");
		JSONObject jobj = jsonArray.getJSONObject(0);
		return jobj;
	}

	/**
	 * Splits the id on '*' and uses each part as a decimal index into the shuffled table. Parts
	 * 3*0 pick mixed[3] and then mixed[0]. A part that is not a number throws
	 * NumberFormatException, and an index outside 0 to 67 throws StringIndexOutOfBoundsException.
	 */
	private String getFileID(String fileid, double seed) {// 生成真正的fileid

		String mixed = getFileIDMixString(seed); // 根据seed，生成打乱后的String
													// mixed
		String[] ids = fileid.split("\\*");
		StringBuilder realId = new StringBuilder();
		int idx;
		for (int i = 0; i < ids.length; i++) {
			idx = Integer.parseInt(ids[i]);
			realId.append(mixed.charAt(idx));
		}
		return realId.toString();
	}

	/**
	 * Shuffles the 68-character table with a linear congruential step, so the same seed always
	 * gives the same order. Each round updates seed, scales it into the remaining length, and
	 * moves that character from source to mixed, so each character appears exactly once. Example:
	 * seed 0 becomes 30031, and floor(30031 / 65536 * 68) = 31 picks F.
	 */
	final private String getFileIDMixString(double seed) {
		StringBuilder mixed = new StringBuilder();
		StringBuilder source = new StringBuilder(
				"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ/\\:._-1234567890");
		int len = source.length();
		int index;
		for (int i = 0; i < len; ++i) {
			seed = (seed * 211 + 30031) % 65536;
			// seed stays in 0 to 65535, so seed / 65536 is below 1 and index is always below the
			// current source length.
			index = (int) Math.floor(seed / 65536 * source.length());
			mixed.append(source.charAt(index));
			source.deleteCharAt(index);
		}
		return mixed.toString();
	}

	private String genSid() {
		// random_1 falls in 1000 to 1998 and random_2 in 1000 to 9999; both are appended to the
		// millisecond time as decimal text.
		int random_1 = (int) (Math.floor(Math.random() * 999) + 1000);
		int random_2 = (int) (Math.floor(Math.random() * 9000) + 1000);
		return String.valueOf(System.currentTimeMillis()) + random_1 + random_2;
	}

	private String genKey(String key1, String key2) {
		// key1 is parsed as hex and cut to its low 32 bits before the XOR. Long.toHexString gets
		// the int widened with its sign, so a negative result prints as 16 hex digits.
		int key = Long.valueOf(key1, 16).intValue() ^ 0xa55aa5a5;
		return key2 + Long.toHexString(key);
	}

	/**
	 * One segment's values exactly as read from the JSON; only size, k and k2 are read back in
	 * this file, when the download entries are built.
	 */
	public class YouKuPiece {

		/**
		 * no : 分段视频的位置
		 **/
		private int no;
		/**
		 * size :分段视频的大小(byte)
		 **/
		private int size;
		/**
		 * seconds :当前分段视频的所对应时间
		 **/
		private int seconds;
		/**
		 * k : 用于下载的key
		 **/
		private String k;
		/**
		 * k2 : 用于下载的key2
		 **/
		private String k2;

		public YouKuPiece(int no, int size, int seconds, String k, String k2) {
			this.no = no;
			this.size = size;
			this.seconds = seconds;
			this.k = k;
			this.k2 = k2;

		}

		public int getNo() {
			return no;
		}

		public void setNo(int no) {
			this.no = no;
		}

		public int getSize() {
			return size;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public int getSeconds() {
			return seconds;
		}

		public void setSeconds(int seconds) {
			this.seconds = seconds;
		}

		public String getK() {
			return k;
		}

		public void setK(String k) {
			this.k = k;
		}

		public String getK2() {
			return k2;
		}

		public void setK2(String k2) {
			this.k2 = k2;
		}

	}

}
