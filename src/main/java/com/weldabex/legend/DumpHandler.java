/*
 * Uploads crash dump files from one folder to a crash-report server on a background thread.
 * uploadDumpFile lists the ".dmp" files, checkIsUpload gates each one by network type and size,
 * and sendSysLog builds the report URL with the game parameters appended. doPost sends a form POST
 * carrying the matching ".luadmp" text as a "Stack" field, and only on an HTTP 200 reply does it
 * stream the raw dump through uploadFile. Files are handled one at a time, in listing order, on
 * that single thread, and each is deleted only after its upload reply has been read.
 */
package com.weldabex.legend;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxHelper;

public class DumpHandler {

	private final static String TAG = DumpHandler.class.getSimpleName();
	/**
	 * Measured in KiB: on a connection that is not type 9, a dump must be smaller than 200 * 1024
	 * = 204800 bytes.
	 */
	private final static int UPLOAD_STANDARD = 200;

	private static final int TIME_OUT = 10 * 1000; // 超时时间
	private static final String CHARSET = "utf-8"; // 设置编码

	/**
	 * The scan runs on a new thread, so the caller returns at once. Only regular files directly in
	 * the folder whose path ends in ".dmp" are tried. Subfolders are not descended.
	 */
	public static void uploadDumpFile(final String folderPath,
			final String gameParams) {

		Log.d(TAG, "DumpHadndler.java static uploadDumpFile");
		// The try covers only creating and starting the thread, so exceptions inside run() are not
		// caught here, and the finally log is written as soon as the thread starts, before any
		// upload has run.
		try {
			Thread sendDumpThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// One handler instance serves every file in the loop; it keeps no state
					// between calls.
					DumpHandler handler = new DumpHandler();
					File dumpFolder = new File(folderPath);
					File[] files = dumpFolder.listFiles();
					// folder missing or unreadable
					if (files == null) {
						return;
					}
					for (File file : files) {

						if (!file.isDirectory()) {
							String fileAbsPath = file.getAbsolutePath();
							String fileName = file.getName();
							// The endsWith check is case sensitive, so a file named "crash.DMP" is
							// skipped.
							if (fileAbsPath.endsWith(".dmp") && file.exists()) {

								if (checkIsUpload(file)) {
									// Passes the folder and the bare name separately; sendSysLog
									// joins them again to get the path and uses the bare name in
									// the URL.
									handler.sendSysLog(folderPath, fileName,
											gameParams);
								} else {
									Log.i(TAG,
											"DumpHandler.java checkIsUpload cancel upload file:"
													+ fileAbsPath);
								}
							}
						}
					}
				}

			});
			sendDumpThread.start();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Log.d(TAG, "all dump file upload success!!");
		}
	}

	/**
	 * Reads the network type twice: 0 refuses and 9 accepts any size. Any other value accepts only
	 * files under UPLOAD_STANDARD KiB, e.g. 150 KiB (153600 bytes) passes because 153600 < 204800,
	 * while a 250 KiB dump is skipped and left on disk for a later scan.
	 */
	private static boolean checkIsUpload(File f) {

		boolean isUpload = false;
		if (Cocos2dxHelper.getNetWorkType() == 0) {// 无网络
			Log.d(TAG, "network invalid!!!");
		} else if (Cocos2dxHelper.getNetWorkType() == 9) {// wifi
			Log.d(TAG, "network is wifi!!!");
			isUpload = true;
		} else {// 除wifi的网络环境

			long size = f.length();
			Log.d(TAG, "checkIsUpload file length:" + size);
			if (size < UPLOAD_STANDARD * 1024) {
				Log.d(TAG, "agree to upload !!!");
				isUpload = true;
			}
		}

		return isUpload;
	}

	private final static String SYSLOG_ANDROID_URL = "http://crash.example/ty/crash/syslog_android.php?bugfile=%s";
	private final static String SYSLOG_UPLOAD_URL = "http://crash.example/ty/crash/syslog_android_upload.php?bugfile=%s";

	public void sendSysLog(String folderPath, String dumpFileName,
			String gameParams) {

		String dumpFileFullPath = folderPath + File.separator + dumpFileName;

		// Neither the file name nor gameParams is URL-encoded, so gameParams must already be query
		// text such as "uid=5", giving "...?bugfile=x.dmp&uid=5".
		String postUrl = String.format(SYSLOG_ANDROID_URL, dumpFileName);
		postUrl += "&";
		postUrl += gameParams;

		// The result string from doPost is discarded.
		doPost(postUrl, dumpFileFullPath, dumpFileName);

		Log.i(TAG, "DumpHandler.java sendSysLog postUrl:" + postUrl);
	}

	/**
	 * Returns the body of the first POST on status 200, the status line otherwise, or an exception
	 * message; the result of the later dump upload is not part of it.
	 */
	public String doPost(String url, String dumpFileFullPath, String fileName) {

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20 * 1000); // 连接超时
		HttpConnectionParams.setSoTimeout(httpParameters, 20 * 1000); // 请求超时
		// 实例化HttpClient
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		// 新建HttpPost对象
		HttpPost httpRequest = new HttpPost(url);
		String strResult;

		try {

			final ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
			try {
				// The companion path replaces every ".dmp" in the full path, e.g. "/d/x.dmp"
				// becomes "/d/x.luadmp".
				String fullFileName = dumpFileFullPath.replace(".dmp",
						".luadmp");

				final FileInputStream fis = new FileInputStream(fullFileName);
				// The buffer is a fixed 64 KiB and is filled by one read call, so at most that
				// much is sent. Unfilled bytes stay zero and end up in the String as NUL
				// characters, decoded with the platform default charset.
				final byte[] luaStack = new byte[64 * 1024];
				fis.read(luaStack);
				fis.close();
				// The Lua file is deleted as soon as it is read, before the POST goes out, so a
				// failed request loses it while the .dmp stays for a later try.
				deleteFile(fullFileName);
				final NameValuePair pair = new NameValuePair() {
					public String getValue() {
						return new String(luaStack);
					}

					public String getName() {
						return "Stack";
					}
				};
				data.add(pair);
			} catch (FileNotFoundException e) {
				Log.v(TAG, "can't find lua dump file");
			}

			// With no .luadmp file the form list is empty, and the POST is still sent with an
			// empty body.
			httpRequest.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));

			// 获取HttpResponse实例
			HttpResponse httpResp = httpClient.execute(httpRequest);
			// 判断是够请求成功
			if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 获取返回的数据
				strResult = EntityUtils.toString(httpResp.getEntity());

				// The dump goes to a second endpoint with the same bugfile name but without
				// gameParams.
				String postUrl = String.format(SYSLOG_UPLOAD_URL, fileName);
				uploadFile(dumpFileFullPath, postUrl);

			} else {
				strResult = "Error Response: "
						+ httpResp.getStatusLine().toString();
			}
		} catch (ClientProtocolException e) {
			strResult = e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			strResult = e.getMessage();
			e.printStackTrace();
		} catch (Exception e) {
			strResult = e.getMessage();
			e.printStackTrace();
		}
		// Reached on every path, because each exception type is caught above.
		httpClient.getConnectionManager().shutdown();
		Log.v(TAG, "DumpHandler.java doPost result:" + strResult);
		return strResult;
	}

	/**
	 * 上传文件到服务器
	 * 
	 * @param fileFullPath
	 *            需要上传的文件
	 * @param RequestURL
	 *            请求的rul
	 * @return 返回响应的内容
	 */
	public String uploadFile(String fileFullPath, String RequestURL) {

		// Stays null when the file is missing or any network step throws; in those cases the file
		// is kept.
		String result = null;
		File file = null;
		try {
			// File(String) throws only for a null path, which this catch turns into a null return.
			file = new File(fileFullPath);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		if (file == null || !file.exists()) {
			Log.e(TAG, "file is null !! " + fileFullPath);
			return result;
		} else {

			long datasize = file.length();
			Log.i(TAG, "insert dump file size:" + datasize);
		}

		try {
			URL url = new URL(RequestURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			conn.setDoInput(true); // 允许输入流
			conn.setDoOutput(true); // 允许输出流
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestMethod("POST"); // 请求方式
			conn.setRequestProperty("Charset", CHARSET); // 设置编码
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Content-Type", "binary/octet-stream");

			/** 当文件不为空，把文件包装并且上传 */
			if (file != null) {
				DataOutputStream dos = new DataOutputStream(
						conn.getOutputStream());

				/** 把文件转换成流，然后上传 **/
				InputStream is = new FileInputStream(file);
				// Copies in 1 KiB chunks, so memory use does not grow with dump size.
				byte[] bytes = new byte[1024];
				int len = 0;
				while ((len = is.read(bytes)) != -1) {
					dos.write(bytes, 0, len);
				}
				is.close();
				dos.flush();
				dos.close();
				// 响应的状态码
				int res = conn.getResponseCode();
				Log.i(TAG, "insert dump file response code:" + res);
				/** get response */
				InputStream input = conn.getInputStream();
				StringBuffer body = new StringBuffer();
				int b;
				while ((b = input.read()) != -1) {
					// Each byte becomes one char, so non-ASCII UTF-8 text in the reply is not
					// decoded correctly.
					body.append((char) b);
				}
				input.close();
				conn.disconnect();
				result = body.toString();
				Log.e(TAG, "DumperHandler.java uploadFile() result : "
						+ result + "->file:" + fileFullPath);
				// Deleted only after the whole reply has been read.
				deleteFile(fileFullPath);
				return result;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns true only when a regular file existed and delete succeeded; a directory or missing
	 * path gives false.
	 */
	public boolean deleteFile(String delFullPathName) {
		boolean flag = false;
		File file = new File(delFullPathName);

		// 路径为文件且存在则进行删除
		if (file.isFile() && file.exists()) {
			flag = file.delete();
		}
		return flag;
	}
}
