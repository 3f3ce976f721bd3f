/*
 * Wraps HttpURLConnection for GET, POST, upload and download calls that share one sequence: open
 * the URL, set timeouts and keep-alive in pretreatmentConn, optionally attach stored cookies with
 * buildCookie, connect, send any body, then run parseHeader before reading the reply. parseHeader
 * records status, length, modification time and a UTF-8 flag, and on a 200 reply feeds each
 * Set-Cookie header into the static cookie map, so cookies are shared by every instance in the
 * process. Most methods log failures and return an empty string or array, and the HttpRspEx
 * variants also carry the error message. Connections are disconnected in finally blocks, except
 * when download returns its HttpRsp to the caller.
 */
package com.teltezo.comm.net;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.util.KConst;
import com.teltezo.comm.util.KUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP发送。
 */
public class KHttpReq {
	/**
	 * Cookie name-to-value store shared by all instances: parseHeader fills it and buildCookie
	 * reads it. Iteration is wrapped in synchronized blocks because a synchronized map guards only
	 * single calls, not a walk over its entries.
	 */
	private static Map<String, String> cookies = Collections.synchronizedMap(new HashMap<String, String>());
	
	/**
	 * Milliseconds, applied per connection by pretreatmentConn: 5 s to establish the connection,
	 * 10 s of waiting on any read.
	 */
	public static final int TIMEOUT_CONN = 5000;
	public static final int TIMEOUT_READ = 10000;
	
	/**
	 * 获取（字符）内容。
	 * @param url	URL
	 * @return	请求的内容。发生错误时返回长度为0的字符串
	 */
	public String get(String url) {
		HttpURLConnection conn = null;
		String result;

		try {
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			pretreatmentConn(url, conn);
			
			// Cookies must be set as a request property before connect(), because request headers
			// can no longer change once the connection is open.
			if (mEnableCookie) {
				buildCookie(conn);
			}

			conn.connect();

			// parseHeader has to run before the read, since it yields the charset that decides
			// whether the body is decoded as UTF-8 or in the platform default.
			HttpRsp hi = parseHeader(conn, mEnableCookie);
			result = readString(conn, hi.charset);
		}
		catch (Exception ex) {
			ULogger.e("KHttpReq197:[http] " + url, ex);
			result = "";
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}
	
	/**
	 * 获取（二进制）内容。
	 * @param url	URL
	 * @return	请求的内容。发生错误时返回长度为0的数组
	 */
	public byte[] getBin(String url) {
		ULogger.i("[http] getBin: " + url);

		HttpURLConnection conn = null;
		byte[] result;

		try {
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			pretreatmentConn(url, conn);
			
			if (mEnableCookie) {
				buildCookie(conn);
			}

			conn.connect();

			// Run only for the status lookup and cookie capture, and the result is discarded. An
			// error status surfaces as an exception from getInputStream in readBinary and ends in
			// the empty array.
			parseHeader(conn, mEnableCookie);
			result = readBinary(conn);
		}
		catch (Exception ex) {
			ULogger.e("[http] " + url, ex);
			result = new byte[0];
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}

	
	/**
	 * 获取响应参数。
	 * @param url	URL
	 * @return HttpRsp 保存了参数，conn的类型应为HttpURLConnection。发生错误时返回null
	 */
	public HttpRsp download(String url) {
		// Offsets 0 and 0 mean no Range header is sent, so the whole resource is requested.
		return download(url, 0, 0);
	}
	
	/**
	 * 获取部分内容的响应参数。
	 * @param url	URL
	 * @param firstBytePos 开始位置 
	 * @param lastBytePos 结束位置
	 * @return HttpRsp 保存了参数，conn的类型应为HttpURLConnection。发生错误时返回null
	 */
	public HttpRsp download(String url, long firstBytePos, long lastBytePos) {
		HttpURLConnection conn = null;
		HttpRsp hr = null;

		try {
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			pretreatmentConn(url, conn);
			
			if (mEnableCookie) {
				buildCookie(conn);
			}
			
			// A Range is added only when the start is positive; e.g. 100 and 199 give
			// 'bytes=100-199', the hundred bytes from offset 100. A start of 0 sends no Range even
			// if lastBytePos is set.
			if (firstBytePos > 0) {
				String Range = "bytes=" + firstBytePos + "-" + lastBytePos;
				conn.setRequestProperty("Range", Range);				
			}

			conn.connect();

			// The connection stays open and is reachable through hr.conn, so the caller reads the
			// body and must disconnect it; that is why there is no finally block here.
			hr = parseHeader(conn, mEnableCookie);
		}
		catch (Exception ex) {
			ULogger.e(ex);
			if (conn != null) {
				conn.disconnect(); // 成功时连接由调用者读取，不能断开
			}
		}

		// Null only when an exception was thrown; otherwise the code may be any status, or 0 if
		// the status could not be read.
		return hr;
	}

	/**
	 * 下载文件。
	 * @param url	URL
	 * @param path	保存文件的路径
	 */
	public boolean download(String url, String path) {
		ULogger.i(String.format(KConst.LOCALE, "[http]download: '%s' -> '%s'", url, path));

		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			pretreatmentConn(url, conn);
			
			if (mEnableCookie) {
				buildCookie(conn);
			}
			
			conn.connect();

			parseHeader(conn, mEnableCookie);
			// Streams the body into the file in 1 KB chunks; FileOutputStream creates or truncates
			// the file before any byte is copied.
			InputStream ins = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(path);

			final int BL = 1024;
			byte buf[] = new byte[BL];
			int cnt;

			while ((cnt = ins.read(buf)) > 0) {
				fos.write(buf, 0, cnt);
			}

			fos.close();
			ins.close();
			return true;
		}
		catch (Exception ex) {
			ULogger.e("[http] " + url, ex);
			return false;
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * 上传内容（二进制）。
	 * @param url URL
	 * @param headline 要发送的头部数据
	 * @param data 要上传的内容
	 * @param count 要上传的容量，为0表示全部上传
	 * @return	服务器响应内容。发生错误时返回长度为0的字符串
	 */
	public String upload(String url, final byte headline[], final byte data[], int count) {
		HttpURLConnection conn = null;
		String result;

		try {
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			pretreatmentConn(url, conn);

			// setDoOutput must be called before connect so that getOutputStream is allowed
			// afterwards.
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			if (mEnableCookie) {
				buildCookie(conn);
			}

			conn.connect();

			OutputStream outs = conn.getOutputStream();
			// The header bytes go out in full ahead of the body, and no separator is added between
			// them.
			outs.write(headline);
			// A count of 0 or less sends the whole array; e.g. count 0 with a 300-byte array
			// writes 300 bytes, while count 50 writes the first 50.
			count = (count > 0) ? count : data.length;
			outs.write(data, 0, count);
			outs.flush();
			outs.close();

			// Headers are parsed only after the body stream is closed, because asking for the
			// response code completes the request.
			HttpRsp hi = parseHeader(conn, mEnableCookie);
			result = readString(conn, hi.charset);
		}
		catch (Exception ex) {
			ULogger.e("[http] " + url, ex);
			result = "";
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}

	/**
	 * 发送数据，并返回结果。
	 * 
	 * @param url URL
	 * @param data 要发送的内容
	 * @return 服务器响应内容。发生错误时返回长度为0的字符串
	 */
	public String post(String url, String data) {
		HttpURLConnection conn = null;
		String result;

		try {
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			pretreatmentConn(url, conn);
			
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			if (mEnableCookie) {
				buildCookie(conn);
			}

			conn.connect();

			// writeString encodes with the platform default charset and closes the stream, which
			// ends the request body.
			writeString(conn.getOutputStream(), data);

			HttpRsp hi = parseHeader(conn, mEnableCookie);
			result = readString(conn, hi.charset);
		}
		catch (Exception ex) {
			ULogger.e("[http] " + url, ex);
			result = "";
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}

	/**
	 * 发送数据，并返回结果。
	 * 
	 * @param url	URL
	 * @param data	要发送的内容
	 * @param req	发送对象。如果需要从使用者中断发送，可申请HttpReq变量并将其传入
	 * @return 服务器响应内容。发生错误时，HttpRspEx.errmsg中会返回错误信息
	 */
	public HttpRspEx postEx(String url, String data, HttpReq req) {
		HttpRspEx hr = new HttpRspEx();
		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			// The connection is published before configuration, so the caller holding req can
			// reach the live connection, for instance to disconnect it and stop the transfer.
			if (req != null) {
				req.conn = conn;
			}
			pretreatmentConn(url, conn);
			
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			if (mEnableCookie) {
				buildCookie(conn);
			}

			conn.connect();

			writeString(conn.getOutputStream(), data);

			// from() copies code, charset, length and modification time; the copied charset then
			// chooses the decoding in readString.
			hr.from(parseHeader(conn, mEnableCookie));
			
			hr.str = readString(conn, hr.charset);
		}
		catch (Exception ex) {
			// On failure, errmsg and str are reset, but any header fields already copied by from()
			// keep their values.
			hr.errmsg = ex.getMessage();
			hr.str = "";
			ULogger.e("[http] " + url, ex);
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return hr;
	}

	/**
	 * 发送数据，并返回结果。
	 * 
	 * @param url URL
	 * @param data 要发送的内容
	 * @return 服务器响应内容。发生错误时返回长度为0的数组
	 */
	public byte[] postBin(String url, String data) {
		return postBin(url, data, null);
	}

	/**
	 * 发送数据，并返回结果。
	 * 
	 * @param url URL
	 * @param data 要发送的内容
	 * @param req	发送对象。如果需要从使用者中断发送，可申请HttpReq变量并将其传入
	 * @return 服务器响应内容。发生错误时返回长度为0的数组
	 */
	public byte[] postBin(String url, String data, HttpReq req) {
		// Keeps only the body from postBinEx, which is an empty array on failure.
		HttpRspEx hr = postBinEx(url, data, req);
		return hr.bin;
	}

	/**
	 * 发送数据，并返回结果。
	 * 
	 * @param url URL
	 * @param data 要发送的内容
	 * @return 服务器响应内容（含报头等响应行内容）。发生错误时返回长度为0的数组
	 */
	public HttpRspEx postBinEx(String url, final String data) {
		return postBinEx(url, data, null);
	}

	/**
	 * 发送数据，并返回结果。
	 * 
	 * @param url	URL
	 * @param data	要发送的内容
	 * @param req	发送对象。如果需要从使用者中断发送，可申请HttpReq变量并将其传入
	 * @return 服务器响应内容（含报头等响应行内容）。发生错误时，HttpRspEx.errmsg中会返回错误信息
	 */
	public HttpRspEx postBinEx(String url, final String data, HttpReq req) {
		HttpRspEx hr = new HttpRspEx();
		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			if (req != null) {
				req.conn = conn;
			}
			pretreatmentConn(url, conn);
			
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			if (mEnableCookie) {
				buildCookie(conn);
			}

			conn.connect();

			OutputStream outs = conn.getOutputStream();
			// Written inline rather than through writeString, with the same effect: default
			// charset, then close.
			OutputStreamWriter writer = new OutputStreamWriter(outs);
			writer.write(data);
			writer.close();

			hr.from(parseHeader(conn, mEnableCookie));
			hr.bin = readBinary(conn);
		}
		catch (Exception ex) {
			hr.errmsg = ex.getLocalizedMessage();
			hr.bin = new byte[0];
			// hr.code is still 0 here if the failure happened before parseHeader ran.
			ULogger.e("[http] " + "code=" + hr.code + ", url=" + url, ex);
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return hr;
	}

	/**
	 * 发送数据，并返回结果。
	 * 
	 * @param url URL
	 * @param data 要发送的内容
	 * @param count 要发送的容量
	 * @return 服务器响应内容。发生错误时返回长度为0的字符串
	 */
	public String post(String url, final byte data[], int count) {
		HttpURLConnection conn = null;
		String result;

		try {
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			pretreatmentConn(url, conn);
			
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			if (mEnableCookie) {
				buildCookie(conn);
			}

			conn.connect();

			// Unlike upload, count is used as given: writeBinary writes exactly count bytes from
			// offset 0. So 0 sends an empty body, and a count above data.length throws and yields
			// an empty string.
			writeBinary(conn.getOutputStream(), data, count);

			HttpRsp hi = parseHeader(conn, mEnableCookie);
			result = readString(conn, hi.charset);			
			
		}
		catch (Exception ex) {
			ULogger.e("[http] " + url, ex);
			result = "";
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}

	/**
	 * 发送数据，并返回结果。
	 * 
	 * @param url URL
	 * @param data 要发送的内容
	 * @param count 要发送的容量
	 * @return 服务器响应内容（含报头等响应行内容）。发生错误时返回长度为0的数组
	 */
	public byte[] postBin(String url, final byte data[], int count) {
		HttpURLConnection conn = null;
		byte result[];

		try {
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			pretreatmentConn(url, conn);

			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			if (mEnableCookie) {
				buildCookie(conn);
			}

			conn.connect();

			writeBinary(conn.getOutputStream(), data, count);
			// The parsed header is discarded; only the body bytes are returned.
			parseHeader(conn, mEnableCookie);
			result = readBinary(conn);
		}
		catch (Exception ex) {
			ULogger.e("[http] " + url, ex);
			result = new byte[0];
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}
	
	/**
	 * Holder through which postEx and postBinEx hand their connection to the caller; it stays null
	 * until openConnection succeeds.
	 */
	public static class HttpReq {
		public URLConnection conn = null;
	}

	/**
	 * Header summary built by parseHeader; every field except code and conn keeps its default
	 * unless the status is 200.
	 */
	public static class HttpRsp {
		public int code;
		/**
		 * Either empty or UTF-8; readString treats any non-empty value as UTF-8.
		 */
		public String charset;
		/**
		 * Taken from getContentLength, so it is -1 when a 200 reply carries no length.
		 */
		public int contentLength;
		public long lastModified;
		public URLConnection conn;
		
		public HttpRsp() {
			code = 0;
			charset = "";
			contentLength = 0;
			lastModified = 0;
			conn = null;
		}
	}
	
	/**
	 * Result of postEx and postBinEx: the header fields copied by from(), plus the body as str or
	 * bin and an error message, all starting empty rather than null.
	 */
	public static class HttpRspEx {
		public int code;
		public String charset;
		public int contentLength;
		public long lastModified;
		public String errmsg;
		public String str;
		public byte[] bin;
		
		public HttpRspEx() {
			code = 0;
			charset = "";
			contentLength = 0;
			lastModified = 0;
			errmsg = "";
			str = "";
			bin = new byte[0];
		}
		
		/**
		 * Copies every field except the connection, which the posting method disconnects before
		 * returning this object.
		 */
		public void from(HttpRsp hr) {
			code = hr.code;
			charset = hr.charset;
			contentLength = hr.contentLength;
			lastModified = hr.lastModified;
		}
	}
	
	/**
	 * Runs one GET through an instance with cookies disabled, so the shared store is neither sent
	 * nor updated.
	 */
	public static String pureGet(String url) {
		KHttpReq hr = new KHttpReq(false);
		return hr.get(url);
	}
	
	public static String purePost(String url, String data) {
		KHttpReq hr = new KHttpReq(false);
		return hr.post(url, data);
	}
	
	public static void clearCookie() {
		synchronized(cookies) {
			cookies.clear();
		}
	}
	
	/**
	 * Serialises the store as 'name=value;' pairs in HashMap order; e.g. a→1 and b→2 give
	 * 'a=1;b=2;', the form importCookies reads back.
	 */
	public static String exportCookies() {
		StringBuilder sb = new StringBuilder();
		
		synchronized(cookies) {
			Set<String> keys = cookies.keySet();
			Iterator<String> iter = keys.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				sb.append(key).append("=").append(cookies.get(key)).append(";");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Replaces the whole store: entries are split on ';' and then at the first '='. For example,
	 * 'a=1;b=x=y' yields a→1 and b→x=y, and an exported 'flag=;' comes back as flag with an empty
	 * value. Pieces with no name before '=' are dropped.
	 */
	public static void importCookies(String cookiestr) {
		cookies.clear();
		String cookielist[] = cookiestr.split(";");
		for (String cookie : cookielist) {
			int pos = cookie.indexOf('=');
			if (pos > 0) {
				cookies.put(cookie.substring(0, pos), cookie.substring(pos + 1));
			}
		}
	}
	
	private static void pretreatmentConn(String url, HttpURLConnection conn) throws Exception {
		conn.setConnectTimeout(TIMEOUT_CONN);
		conn.setReadTimeout(TIMEOUT_READ);
		conn.setRequestProperty("Connection", "Keep-Alive");
		// HTTPS使用系统默认的证书与主机名校验
	}
	
	/**
	 * If reading the status throws, code stays 0 and the rest is skipped; a non-null object is
	 * returned in every case.
	 */
	private static HttpRsp parseHeader(HttpURLConnection conn, boolean enableCookie) {
		HttpRsp hr = new HttpRsp();
		hr.conn = conn;
		
		try {
			hr.code = conn.getResponseCode();
		} catch (Exception ex) {
			ULogger.e(ex);
		}

		// Length, date, charset and cookies are taken only from a 200 reply; e.g. a 206 reply to a
		// ranged download keeps contentLength 0 and stores no cookies.
		if (hr.code == HttpURLConnection.HTTP_OK) {
			hr.contentLength = conn.getContentLength();
			hr.lastModified = conn.getLastModified();
			
			// 解析字符编码
			String contentType = KUtil.tweakString(conn.getContentType());
			// Only the substring utf-8 sets charset, as in 'text/html; charset=UTF-8'; any other
			// encoding or none leaves it empty.
			String lower = contentType.toLowerCase(Locale.ENGLISH); 
			if (lower.indexOf("utf-8")>=0) {
				hr.charset = "UTF-8";
			}

			// 解析Cookie
			for (int i = 1; ; i++) {
				String key = conn.getHeaderFieldKey(i);
				String value = conn.getHeaderField(i);

				if (key == null) {
					break;
				}
				
				if (enableCookie && key.equalsIgnoreCase("Set-Cookie")) {
					// Only the name=value part before the first ';' is kept, dropping attributes
					// such as Path or Expires. For example, 'sid=ab; Path=/' stores sid→ab, a bare
					// 'flag' stores flag with an empty value, and a later cookie of the same name
					// overwrites an earlier one.
					int end = value.indexOf(";");
					String cookie = (end >= 0) ? value.substring(0, end) : value;
					int pos = cookie.indexOf('=');
					if (pos > 0) {
						cookies.put(cookie.substring(0, pos), cookie.substring(pos+1));
					} else {
						cookies.put(cookie, "");
					}
				}
			}
		}

		return hr;
	}
	
	/**
	 * Joins all stored cookies as 'name=value; ', writing just the name when the value is empty,
	 * then trims the trailing space; e.g. sid→ab and flag→'' give 'sid=ab; flag;'. An empty store
	 * sets no Cookie header.
	 */
	private static void buildCookie(HttpURLConnection conn) {
		if (conn != null) {
			StringBuilder sb = new StringBuilder();
			
			synchronized (cookies) {
				Iterator<Map.Entry<String, String>> iter = cookies.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					sb.append(entry.getKey());
					if (entry.getValue().length() > 0) {
						sb.append("=").append(entry.getValue());
					}
					sb.append("; ");
				}
			}
			
			String cookie = sb.toString().trim();
			if (cookie.length() > 0) {
				conn.setRequestProperty("Cookie", cookie);
			}
		}
	}
	
	/**
	 * Reads line by line and appends '\n' after each line, so CRLF endings become LF and a body
	 * without a final newline gains one.
	 */
	private static String readString(URLConnection conn, String charset) throws Exception {
		StringBuilder sb = new StringBuilder();
		InputStream ins = conn.getInputStream();
		BufferedReader reader = new BufferedReader((charset.length()>0) ? new InputStreamReader(ins, "UTF-8") : new InputStreamReader(ins));
		String line;
		final String LF = "\n";

		while ((line = reader.readLine()) != null) {
			sb.append(line).append(LF);
		}
		
		reader.close();
		return sb.toString();
	}
	
	/**
	 * Collects the whole body in memory in 10 KB chunks until read reports end of stream.
	 */
	private static byte[] readBinary(URLConnection conn) throws Exception {
		InputStream ins = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final int BL = 10 * 1024;
		byte buf[] = new byte[BL];
		int cnt;

		while ((cnt = ins.read(buf)) > 0) {
			bos.write(buf, 0, cnt);
		}

		ins.close();
		return bos.toByteArray();
	}
	
	/**
	 * Closing the writer flushes it and closes the connection's output stream, which completes the
	 * request body.
	 */
	private static void writeString(OutputStream outs, String data) throws Exception {
		OutputStreamWriter writer = new OutputStreamWriter(outs);

		writer.write(data);

		writer.close();
	}
	
	/**
	 * Writes exactly count bytes from offset 0 and then closes the stream; count is not checked
	 * against data.length here.
	 */
	private static void writeBinary(OutputStream outs, final byte data[], int count) throws Exception {
		outs.write(data, 0, count);
		outs.close();
	}
	
	public static class KPX509TrustManager implements X509TrustManager {
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}
	}

	public static class KPHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String urlHostName, SSLSession session) {
			return true;
		}
	}

	/**
	 * Set once by the constructor. When false, requests neither send nor record cookies, but the
	 * shared store itself is left as it is.
	 */
	private boolean mEnableCookie;
	
	/**
	 * Default instances send and record cookies through the static store.
	 */
	public KHttpReq() {
		mEnableCookie = true;
	}
	
	public KHttpReq(boolean enableCookie) {
		mEnableCookie = enableCookie;
	}
}
