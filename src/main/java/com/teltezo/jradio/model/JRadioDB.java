/*
 * Caches radio schedule data, host and programme details, download records, per-programme user
 * actions and feedback messages in a private SQLite database named jradio.db. Every public method
 * takes the class-wide lock, opens the connection, runs its SQL and closes the connection in a
 * finally block, so no connection outlives a call and calls from all instances run one at a time.
 * initialize has to run before the other calls, because it creates the tables. clearcache drops
 * four tables, and until initialize runs again, calls on those tables fail inside their try
 * blocks, log the error and return empty lists, 0 or null. The whole-list writers for plays, hosts
 * and programmes delete the old rows and then insert the new ones inside a transaction.
 */
package com.teltezo.jradio.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseBooleanArray;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.util.KConst;
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.entry.TvDj;
import com.teltezo.jradio.entry.TvPlay;
import com.teltezo.jradio.entry.TvProgram;
import com.teltezo.jradio.entry.UserMsg;
import com.teltezo.jradio.entry.UserPlayAction;
import com.teltezo.jradio.entry.VodItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JRadioDB {
	
	/**
	 * Static, so every instance shares one lock; with the open/close inside each method, no two
	 * database calls overlap, even across instances, while each instance still keeps its own
	 * connection field.
	 */
	private static Object mLock = new Object();
	private Context mContext;
	/**
	 * Null between calls; set by open and reset by close.
	 */
	private SQLiteDatabase mSQLite;
	public static final String TABLE_DJ = "jradio_dj";
	public static final String TABLE_PLAY_LIVE = "jradio_play_live";
	public static final String TABLE_PLAY = "jradio_play";
	public static final String TABLE_PROGRAM = "jradio_program";
	public static final String TABLE_DOWNLOAD = "jradio_download";
	public static final String TABLE_USER_MSG = "jradio_user_msg";
	public static final String TABLE_USER_ACTIONS = "jradio_user_actions";
	
	public JRadioDB(Context context) {
		mContext = context;
		mSQLite = null;
	}

	/**
	 * Opens or creates jradio.db in the app's private storage only when no connection is held, so
	 * a repeated call inside one method reuses it.
	 */
	private void open() {
		if (mSQLite == null) {
			mSQLite = mContext.openOrCreateDatabase("jradio.db", Context.MODE_PRIVATE, null);			
		}
	}
	
	/**
	 * Resets the field even when it was already null, so the next open always starts a fresh
	 * connection.
	 */
	private void close() {
		if (mSQLite != null){
			mSQLite.close();
		}
		mSQLite = null;
	}
	
	/**
	 * 初始化库表
	 */
	public void initialize(){
		// IF NOT EXISTS turns each statement into a no-op for a table already present, so calling
		// this again keeps cached rows; it also means a column added to a CREATE here never
		// reaches an existing table.
		synchronized (mLock) {
			try {
				open();
				// 下载信息表
				mSQLite.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOAD 
						+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "mediaid INTEGER DEFAULT 0, "
						+ "mediatype SMALLINT, "
						+ "downtime INTEGER, "
						+ "progress INTEGER, "
						+ "filesize INTEGER default 0, "
						+ "duration INTEGER, "
						+ "title VARCHAR(64), "
						+ "url VARCHAR(128), "
						+ "localfile VARCHAR(128), "
						+ "comment VARCHAR(512));");
				// 点播信息表
				mSQLite.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PLAY 
						+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "playid INTEGER default 0, "
						+ "pgmid INTEGER default 0, "
						+ "chnid INTEGER default 0, "
						+ "playdate INTEGER, "
						+ "playtime INTEGER, "
						+ "duration INTEGER, "
						+ "downable INTEGER default 1, "
						+ "title VARCHAR(64), "
						+ "url VARCHAR(128), "
						+ "djids VARCHAR(64) default '');");
				// 直播信息表
				mSQLite.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PLAY_LIVE 
						+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "playid INTEGER default 0, "
						+ "pgmid INTEGER default 0, " 
						+ "chnid INTEGER default 0, " 
						+ "playdate INTEGER, "
						+ "playtime INTEGER, "
						+ "duration INTEGER, "
						+ "downable INTEGER default 1, "
						+ "title VARCHAR(64), "
						+ "url VARCHAR(128), "
						+ "djids VARCHAR(64) default '');");
				// 主持人表
				mSQLite.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DJ 
						+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "uid INTEGER, "
						+ "username VARCHAR(64), "
						+ "nickname VARCHAR(64), "
						+ "avatar VARCHAR(128), "
						+ "photo VARCHAR(128), "
						+ "introduction VARCHAR(512), "
						+ "sns_weibo_name VARCHAR(64), "
						+ "sns_weibo_url VARCHAR(128), "
						+ "sns_tqq_name VARCHAR(64), "
						+ "sns_tqq_url VARCHAR(128));");
				// 节目表
				mSQLite.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PROGRAM
						+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "pgmid INTEGER, "
						+ "chnid INTEGER, "
						+ "title VARCHAR(64), "
						+ "playtime INTEGER, "
						+ "playmode VARCHAR(64), "
						+ "category VARCHAR(16), "
						+ "introduction VARCHAR(512), "
						+ "djs VARCHAR(128), "
						+ "sns_weibo_name VARCHAR(64), "
						+ "sns_weibo_url VARCHAR(128), "
						+ "sns_tqq_name VARCHAR(64), "
						+ "sns_tqq_url VARCHAR(128));");
				// 用户操作（下载、喜欢、推荐）
				mSQLite.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_USER_ACTIONS
						+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "chnid INTEGER, "
						+ "pgmid INTEGER, "
						+ "ymd INTEGER, "
						+ "download SMALLINT, "
						+ "favor SMALLINT, "
						+ "recommend_add SMALLINT, "
						+ "recommend_sub SMALLINT);");
				// 反馈消息表
				mSQLite.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_USER_MSG
						+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "uid INTEGER, "
						+ "msg_type INTEGER, "
						+ "msg_time INTEGER, "
						+ "nickname VARCHAR(64), "
						+ "issender SMALLINT, "
						+ "msg_text VARCHAR(512));");
			} catch (Exception ex) {
				// A failure in one CREATE skips the ones after it, and the error is only logged,
				// so the caller gets no signal.
				ULogger.e(ex);
			} finally {
				close();
			}
		}
	}
	
	/**
	 * Drops the download, on-demand play, user action and feedback message tables; the host,
	 * programme and live play tables stay. Nothing is recreated here, so initialize has to run
	 * again before the dropped tables are used.
	 */
	public void clearcache() {
		synchronized (mLock) {
			try {
				open();
				// 下载信息表
				mSQLite.execSQL("DROP TABLE IF EXISTS `" + TABLE_DOWNLOAD + "`");
				// 点播信息表
				mSQLite.execSQL("DROP TABLE IF EXISTS `" + TABLE_PLAY + "`");
				// 用户操作（下载、喜欢、推荐）
				mSQLite.execSQL("DROP TABLE IF EXISTS `" + TABLE_USER_ACTIONS + "`");
				// 反馈消息表
				mSQLite.execSQL("DROP TABLE IF EXISTS `" + TABLE_USER_MSG + "`");
			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}
		}
	}
		
	/**
	 * 查询某一数据表的总记录数
	 * @param table
	 * @return 记录总数
	 */
	public int queryRowCount(String table) {
		// The long from queryNumEntries is cast to int. Any error, such as an unknown table name,
		// is logged and 0 returned, so 0 does not tell an empty table from a failure.
		synchronized (mLock) {
			int rowcnt = 0;
			try {
				open();
				rowcnt = (int) DatabaseUtils.queryNumEntries(mSQLite, table);
			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}
			return rowcnt;
		}
	}
	
	/**
	 * Marks every distinct playdate in the on-demand play table as true in the caller's array;
	 * GROUP BY yields one row per date, so rows dated A, A, B cause two puts. Existing entries are
	 * not cleared, and live plays are not read.
	 */
	public void queryPlayCache(SparseBooleanArray playDays) {
		synchronized (mLock) {
			try {
				open();
				Cursor cur = mSQLite.rawQuery("SELECT playdate FROM " + TABLE_PLAY + " GROUP BY playdate", null);
				while (cur.moveToNext()) {
					int ymd = cur.getInt(0);
					playDays.put(ymd, true);
				}
				cur.close();
			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}
		}
	}
	
	/**
	 * 查询缓存的节目列表
	 * @param chnid 频道id
	 * @param ymd 日期，格式：yyyyMMdd，为0或负表示为直播内容
	 * @return 节目列表
	 */
	public List<TvPlay> queryPlays(int chnid, int ymd) {
		synchronized (mLock) {
			List<TvPlay> playList = new ArrayList<TvPlay>();
			try {
				open();
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT * FROM ")
					.append(ymd > 0 ? TABLE_PLAY : TABLE_PLAY_LIVE);
				sql.append(" WHERE chnid=").append(chnid);
				if (ymd > 0){
					sql.append(" AND playdate=").append(ymd);
				}
				Cursor cur = mSQLite.rawQuery(sql.toString(), null);
				while (cur.moveToNext()) {
					TvPlay item = new TvPlay();
					// chnid and ymd come from the arguments, not the row, so for a live query
					// item.ymd is the 0 or negative value passed in.
					item.chnid = chnid;
					item.pgmid = cur.getInt(cur.getColumnIndex("pgmid"));
					item.ymd = ymd;
					item.setPlaytime(cur.getInt(cur.getColumnIndex("playtime")));
					item.duration = cur.getInt(cur.getColumnIndex("duration"));
					item.setDjIDs(cur.getString(cur.getColumnIndex("djids")));
					item.downable = cur.getInt(cur.getColumnIndex("downable"));
					item.name = KUtil.tweakString(cur.getString(cur.getColumnIndex("title")));
					item.url = KUtil.tweakString(cur.getString(cur.getColumnIndex("url")));
					playList.add(item);
				}
				cur.close();
			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}
			return playList;
		}
	}
	
	/**
	 * Same selection as queryPlays, but left-joins each play to its programme rows by pgmid so the
	 * programme's introduction and Weibo name come back under the aliases intro and sns_weibo. A
	 * play with no matching programme still appears, with those columns null before tweakString; a
	 * pgmid held by several programme rows yields the play once per match.
	 */
	public List<TvPlay> queryPlaysEx(int chnid, int ymd) {
		synchronized (mLock) {
			List<TvPlay> playList = new ArrayList<TvPlay>();
			try {
				open();
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT *,m.introduction as intro,m.sns_weibo_name as sns_weibo FROM ")
					.append(ymd > 0 ? TABLE_PLAY : TABLE_PLAY_LIVE)
					.append(" AS p");
				sql.append(" LEFT OUTER JOIN ")
					.append(TABLE_PROGRAM)
					.append(" AS m ON (p.pgmid=m.pgmid)");
				sql.append(" WHERE p.chnid=").append(chnid);
				if (ymd > 0){
					sql.append(" AND p.playdate=").append(ymd);
				}
				Cursor cur = mSQLite.rawQuery(sql.toString(), null);
				while (cur.moveToNext()) {
					TvPlay item = new TvPlay();
					item.chnid = chnid;
					item.pgmid = cur.getInt(cur.getColumnIndex("pgmid"));
					item.ymd = ymd;
					item.setPlaytime(cur.getInt(cur.getColumnIndex("playtime")));
					item.duration = cur.getInt(cur.getColumnIndex("duration"));
					item.setDjIDs(cur.getString(cur.getColumnIndex("djids")));
					item.downable = cur.getInt(cur.getColumnIndex("downable"));
					item.name = KUtil.tweakString(cur.getString(cur.getColumnIndex("title")));
					item.url = KUtil.tweakString(cur.getString(cur.getColumnIndex("url")));
					item.intro = KUtil.tweakString(cur.getString(cur.getColumnIndex("intro")));
					item.sns_weibo_name = KUtil.tweakString(cur.getString(cur.getColumnIndex("sns_weibo")));
					playList.add(item);
				}
				cur.close();
			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}
			return playList;
		}
	}
	
	/**
	 * 插入缓存的节目列表。
	 * 注意：日期用于区分表，所以不能为空。
	 * @param playList
	 * @param ymd 日期，格式：yyyyMMdd，为0或负表示为直播内容
	 */
	public void insertPlays(List<TvPlay> playList, int ymd) {
		synchronized (mLock) {
			try {
				open();
				// The date picks the table the same way queryPlays does.
				String table = ymd > 0 ? TABLE_PLAY : TABLE_PLAY_LIVE;
				// Clears the rows already cached for this date, so the list replaces that day's
				// schedule instead of adding to it. This runs before the transaction, so it stays
				// done even if the inserts are rolled back.
				mSQLite.execSQL("DELETE FROM " + table + " WHERE `playdate`="+ymd);
				try {
					mSQLite.beginTransaction();
					// One ContentValues is reused; every key is put again on each pass, so each
					// row carries only the current item's values.
					ContentValues values = new ContentValues();
					int playid = 1;
					for (TvPlay item : playList) {
						// Only when ymd is 0 do rows get explicit ids 1, 2, 3 in list order, so a
						// three-item live list gets ids 1 to 3; other dates let AUTOINCREMENT
						// choose. The DELETE above removed the earlier playdate-0 rows that held
						// those ids.
						if (ymd == 0)
							values.put("id", playid++);
						values.put("playid", item.playid);
						values.put("pgmid", item.pgmid);
						values.put("chnid", item.chnid);
						values.put("playdate", ymd);
						values.put("playtime", item.playtime);
						values.put("duration", item.duration);
						values.put("downable", item.downable);
						values.put("title", item.name);
						values.put("url", item.url);
						values.put("djids", item.djstr);
						mSQLite.insert(table, null, values);
					}			
					// Marks the transaction for commit; if the loop throws first, endTransaction
					// in the finally rolls the inserts back.
					mSQLite.setTransactionSuccessful();
				} catch (Exception ex) {
					ULogger.e(ex);
				} finally {
					mSQLite.endTransaction();
				}
			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}
		}
	}
	
	/**
	 * Replaces the whole host table with the given list: all rows are deleted, then each host is
	 * inserted in one transaction. An empty list leaves the table empty.
	 */
	public void updateDJs(List<TvDj> djList) {
		synchronized (mLock) {
			try {
				open();
				mSQLite.execSQL("DELETE FROM " + TABLE_DJ + ";");
				try {
					mSQLite.beginTransaction();
					ContentValues values = new ContentValues();
					for (TvDj dj : djList) {
						values.put("uid", dj.uid);
						values.put("username", dj.name);
						values.put("nickname", dj.nickname);
						values.put("avatar", dj.avatar);
						values.put("photo", dj.photo);
						values.put("introduction", dj.introduction);
						values.put("sns_weibo_name", dj.sns_weibo_name);
						values.put("sns_weibo_url", dj.sns_weibo_url);
						values.put("sns_tqq_name", dj.sns_tqq_name);
						values.put("sns_tqq_url", dj.sns_tqq_url);
						mSQLite.insert(TABLE_DJ, null, values);
					}			
					mSQLite.setTransactionSuccessful();
				} catch (Exception ex) {
					ULogger.e(ex);
				} finally {
					mSQLite.endTransaction();
				}
				
			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}						
		}	
	}
	
	/**
	 * Loads hosts whose uid is listed in the comma-separated djIDs, or every host when djIDs is
	 * empty. Blank parts are skipped and each id is bound as a ? argument, so " 3, 7,,9" builds
	 * uid IN (?,?,?) with arguments 3, 7 and 9.
	 */
	public List<TvDj> queryDJ(String djIDs) {
		synchronized (mLock) {
			List<TvDj> djList = new ArrayList<TvDj>();
			try {
				open();
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT * FROM ").append(TABLE_DJ);
				List<String> args = new ArrayList<String>();
				if (!KUtil.isEmptyString(djIDs)){
					sql.append(" WHERE `uid` IN (");
					for (String id : djIDs.split(",")) {
						String uid = id.trim();
						if (uid.length() == 0) {
							continue;
						}
						// The comma goes before every placeholder except the first, judged by
						// whether any argument has been added yet.
						if (!args.isEmpty()) {
							sql.append(",");
						}
						sql.append("?");
						args.add(uid);
					}
					sql.append(")");
				}
				Cursor cur = mSQLite.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
				while (cur.moveToNext()) {
					TvDj dj = new TvDj();
					dj.uid = cur.getInt(cur.getColumnIndex("uid"));
					dj.name = KUtil.tweakString(cur.getString(cur.getColumnIndex("username")));
					dj.nickname = KUtil.tweakString(cur.getString(cur.getColumnIndex("nickname")));
					dj.avatar = KUtil.tweakString(cur.getString(cur.getColumnIndex("avatar")));
					dj.photo = KUtil.tweakString(cur.getString(cur.getColumnIndex("photo")));
					dj.introduction = KUtil.tweakString(cur.getString(cur.getColumnIndex("introduction")));
					dj.sns_weibo_name = KUtil.tweakString(cur.getString(cur.getColumnIndex("sns_weibo_name")));
					dj.sns_weibo_url = KUtil.tweakString(cur.getString(cur.getColumnIndex("sns_weibo_url")));
					dj.sns_tqq_name = KUtil.tweakString(cur.getString(cur.getColumnIndex("sns_tqq_name")));
					dj.sns_tqq_url = KUtil.tweakString(cur.getString(cur.getColumnIndex("sns_tqq_url")));
					djList.add(dj);
				}
				cur.close();
			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}						
			return djList;
		}
	}
	
	/**
	 * Replaces the whole programme table the same way updateDJs does for hosts; queryProgram and
	 * the join in queryPlaysEx read what is written here.
	 */
	public void updatePrograms(List<TvProgram> pgmList) {
		synchronized (mLock) {
			try {
				open();
				mSQLite.execSQL("DELETE FROM " + TABLE_PROGRAM);
				try {
					mSQLite.beginTransaction();
					ContentValues values = new ContentValues();
					for (TvProgram pgm : pgmList) {
						values.put("pgmid", pgm.pgmid);
						values.put("chnid", pgm.chnid);
						values.put("title", pgm.name);
						values.put("playtime", pgm.playtime);
						values.put("playmode", pgm.playmode);
						values.put("category", pgm.category);
						values.put("introduction", pgm.introduction);
						values.put("djs", pgm.djs);
						values.put("sns_weibo_name", pgm.sns_weibo_name);
						values.put("sns_weibo_url", pgm.sns_weibo_url);
						values.put("sns_tqq_name", pgm.sns_tqq_name);
						values.put("sns_tqq_url", pgm.sns_tqq_url);
						mSQLite.insert(TABLE_PROGRAM, null, values);
					}
					mSQLite.setTransactionSuccessful();
				} catch (Exception ex) {
					ULogger.e(ex);
				} finally {
					mSQLite.endTransaction();
				}
			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}						
		}
	}
	
	/**
	 * 查询节目信息表
	 * @param keyword 查询关键字
	 * @param category 节目分类
	 * @param fromid 起始节目id
	 * @return 节目列表
	 */
	public List<TvProgram> queryProgram(String keyword, String category, int fromid) {
		synchronized (mLock) {
			List<TvProgram> pgmList = new ArrayList<TvProgram>();
			try {
				open();
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT * FROM ").append(TABLE_PROGRAM);
				List<String> wheres = new ArrayList<String>();
				List<String> args = new ArrayList<String>();
				// Always added, so the WHERE below is always written. It gives key-based paging:
				// start with fromid 0 and then pass the largest pgmid of the previous page.
				wheres.add("`pgmid`>" + fromid);
				// The keyword may match anywhere in the title or in the djs text, so the same
				// pattern is bound twice, once for each LIKE.
				if (!KUtil.isEmptyString(keyword)){
					wheres.add("(`title` LIKE ? OR `djs` LIKE ?)");
					args.add("%" + KUtil.tweakString(keyword) + "%");
					args.add("%" + KUtil.tweakString(keyword) + "%");
				}
				if (!KUtil.isEmptyString(category)){
					wheres.add("`category`=?");
					args.add(KUtil.tweakString(category));
				}
				if (wheres.size() > 0){
					sql.append(" WHERE ").append(wheres.get(0));
					for (int i = 1; i < wheres.size(); i++) {
						sql.append(" AND ").append(wheres.get(i));
					}
				}
				// Ascending pgmid with a limit of 20 lets the last row's pgmid serve as fromid for
				// the next call. For example, fromid 0 with only a category gives WHERE `pgmid`>0
				// AND `category`=? with one argument.
				sql.append(" ORDER BY `pgmid` LIMIT 0,20");
				Cursor cur = mSQLite.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
				while (cur.moveToNext()) {
					TvProgram pgm = new TvProgram();
					pgm.pgmid = cur.getInt(cur.getColumnIndex("pgmid"));
					pgm.chnid = cur.getInt(cur.getColumnIndex("chnid"));
					pgm.name = KUtil.tweakString(cur.getString(cur.getColumnIndex("title")));
					pgm.playtime = cur.getInt(cur.getColumnIndex("playtime"));
					pgm.playmode = KUtil.tweakString(cur.getString(cur.getColumnIndex("playmode")));
					pgm.category = KUtil.tweakString(cur.getString(cur.getColumnIndex("category")));
					pgm.introduction = KUtil.tweakString(cur.getString(cur.getColumnIndex("introduction")));
					pgm.djs = KUtil.tweakString(cur.getString(cur.getColumnIndex("djs")));
					pgm.sns_weibo_name = KUtil.tweakString(cur.getString(cur.getColumnIndex("sns_weibo_name")));
					pgm.sns_weibo_url = KUtil.tweakString(cur.getString(cur.getColumnIndex("sns_weibo_url")));
					pgm.sns_tqq_name = KUtil.tweakString(cur.getString(cur.getColumnIndex("sns_tqq_name")));
					pgm.sns_tqq_url = KUtil.tweakString(cur.getString(cur.getColumnIndex("sns_tqq_url")));
					pgmList.add(pgm);
				}
				cur.close();
			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}						
			return pgmList;
		}
	}
	
	/**
	 * 查询所有下载信息
	 * @return 下载列表
	 */
	public List<VodItem> queryDownloadList() {
		synchronized (mLock) {
			List<VodItem> vodList = new ArrayList<VodItem>();
			try {
				open();
				Cursor cur = mSQLite.rawQuery("SELECT * FROM " + TABLE_DOWNLOAD, null);
				while (cur.moveToNext()) {
					VodItem vod = new VodItem();
					// id is the table row id that deleteDownload and updateDownStatus take;
					// mediaid holds the value insertDownload copied from vod.id.
					vod.id = cur.getInt(cur.getColumnIndex("id"));
					vod.mediaid = cur.getInt(cur.getColumnIndex("mediaid"));
					vod.mediatype = cur.getInt(cur.getColumnIndex("mediatype"));					
					vod.progress = cur.getInt(cur.getColumnIndex("progress"));
					vod.duration = Math.min(cur.getInt(cur.getColumnIndex("duration")), 0x01);
					vod.playtime = cur.getInt(cur.getColumnIndex("downtime"));
					// 进度超过99视为下载完成(11)，否则为暂停(2)
					vod.downstat = vod.progress > 99 ? 11 : 2;										
					vod.name = cur.getString(cur.getColumnIndex("title"));
					vod.url_media = cur.getString(cur.getColumnIndex("url"));
					vod.path_local = cur.getString(cur.getColumnIndex("localfile"));
					vod.comment = cur.getString(cur.getColumnIndex("comment"));
					vodList.add(vod);
				}
				cur.close();

			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}
			return vodList;
		}		
	}
	
	/**
	 * 根据下载地址查询下载信息
	 * @param url 播放地址
	 * @return null表示未下载，其他返回下载信息包含下载状态
	 */
	public VodItem queryDownByUrl(String url) {
		synchronized (mLock) {
			VodItem vod = null;
			try {
				open();
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT * FROM ").append(TABLE_DOWNLOAD);
				// Exact match against the url as stored, which insertDownload passed through
				// KNetUtil.tweakURL first, so the lookup has to use that stored form. LIMIT 1
				// keeps only the first of several rows sharing a url.
				sql.append(" WHERE `url`=?");
				sql.append(" LIMIT 0,1");
				// String.valueOf turns a null url into the text "null", so a null argument
				// searches for that text instead of failing on a null bind.
				Cursor cur = mSQLite.rawQuery(sql.toString(), new String[] { String.valueOf(url) });
				if (cur.moveToNext()) {
					vod = new VodItem();
					vod.id = cur.getInt(cur.getColumnIndex("id"));
					vod.mediaid = cur.getInt(cur.getColumnIndex("mediaid"));
					vod.mediatype = cur.getInt(cur.getColumnIndex("mediatype"));										
					vod.progress = cur.getInt(cur.getColumnIndex("progress"));
					vod.filesize = cur.getInt(cur.getColumnIndex("filesize"));
					vod.duration = Math.min(cur.getInt(cur.getColumnIndex("duration")), 0x01);
					vod.playtime = cur.getInt(cur.getColumnIndex("downtime"));
					// 进度超过99视为下载完成(11)，否则为暂停(2)
					vod.downstat = vod.progress > 99 ? 11 : 2;										
					vod.name = cur.getString(cur.getColumnIndex("title"));
					vod.url_media = cur.getString(cur.getColumnIndex("url"));
					vod.path_local = cur.getString(cur.getColumnIndex("localfile"));
					vod.comment = cur.getString(cur.getColumnIndex("comment"));
				}
				cur.close();
			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}
			// null when no row matched or the query threw.
			return vod;
		}		
	}
	
	/**
	 * 删除一个下载项
	 * @param id: 表的id
	 */
	public void deleteDownload(int id) {
		// Removes the row with this table id; an id with no row changes nothing. Has the same
		// effect as updateDownStatus with a negative progress.
		synchronized (mLock) {
			try {
				open();
				StringBuilder sql = new StringBuilder();
				sql.append("DELETE FROM ").append(TABLE_DOWNLOAD);
				sql.append(" WHERE `id`=").append(id);
				mSQLite.execSQL(sql.toString());
			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}			
		}		
	}

	/**
	 * 更改一个下载项的状态
	 * @param id: 表jradio_download的id值
	 * @param progress: 进度，负值表示删除该项，其他表示更新下载进度
	 */
	public void updateDownStatus(int id, int progress) {
		synchronized (mLock) {
			try {
				StringBuilder sql = new StringBuilder();
				// Progress 0 or above overwrites the stored value, so 100 makes the row report
				// downstat 11 on the next read; any negative value deletes the row instead.
				if (progress >= 0){
					sql.append("UPDATE ").append(TABLE_DOWNLOAD);
					sql.append(" SET `progress`=").append(progress);
					sql.append(" WHERE `id`=").append(id);
				} else {
					sql.append("DELETE FROM ").append(TABLE_DOWNLOAD);
					sql.append(" WHERE `id`=").append(id);
				}
				// The SQL is built before open, so the connection is needed only for execSQL.
				open();
				mSQLite.execSQL(sql.toString());
			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}						
		}		
	}
	
	/**
	 * 插入一个下载项
	 * @param vod 下载信息
	 * @return 新增项的表id
	 */
	public int insertDownload(VodItem vod) {
		synchronized (mLock) {
			// Stays 0 if an exception is thrown before the insert. SQLiteDatabase.insert itself
			// returns -1 when the row could not be written, and otherwise the new row id.
			int dbid = 0;
			try {
				open();
				ContentValues values = new ContentValues();
				// The caller's vod.id is stored as mediaid; the row gets its own id, which is
				// returned.
				values.put("mediaid", vod.id);
				values.put("mediatype", vod.mediatype);
				values.put("progress", vod.progress);
				values.put("filesize", vod.filesize);
				values.put("duration", Math.min(vod.duration, 0x01));
				values.put("downtime", vod.playtime);
				values.put("title", vod.name);
				values.put("url", KNetUtil.tweakURL(vod.url_media, "127.0.0.1"));
				values.put("localfile", vod.path_local);
				values.put("comment", vod.comment);
				dbid = (int) mSQLite.insert(TABLE_DOWNLOAD, null, values);
			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}						
			return dbid;
		}		
	 }

	/**
	 * 增加一项用户操作记录，频道id、节目id、日期构成记录的唯一性
	 * @param chnid 频道id
	 * @param pgmid 节目id
	 * @param ymd 日期，格式：yyyyMMdd，为0或负表示为直播内容
	 * @param action 用户操作标识：1下载，2喜欢，3推荐加，4推荐减
	 */
	public void putUserAction(int chnid, int pgmid, int ymd, int action) {
		synchronized (mLock) {
			try {
				open();
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT * FROM ").append(TABLE_USER_ACTIONS);
				sql.append(" WHERE `chnid`=").append(chnid);
				sql.append(" AND `pgmid`=").append(pgmid);
				sql.append(" AND `ymd`=").append(ymd);
				sql.append(" LIMIT 1");
				// chnid, pgmid and ymd together identify one record; this lookup decides between
				// updating it and inserting a new one.
				Cursor cur = mSQLite.rawQuery(sql.toString(), null);
				if (cur.moveToFirst()) {
					cur.close();
					sql.setLength(0);
					sql.append("UPDATE ").append(TABLE_USER_ACTIONS);
					// Only the flag for this action is set to 1. Flags set earlier stay, and
					// nothing here sets a flag back to 0, so action 2 then action 1 on one
					// programme leaves both favor and download at 1.
					switch (action) {
						case 1:
							sql.append(" SET `download`=1");
							break;
						case 2:
							sql.append(" SET `favor`=1");
							break;
						case 3:
							sql.append(" SET `recommend_add`=1");
							break;
						case 4:
							sql.append(" SET `recommend_sub`=1");
							break;
						default:
							break;
					}
					sql.append(" WHERE `chnid`=").append(chnid);
					sql.append(" AND `pgmid`=").append(pgmid);
					sql.append(" AND `ymd`=").append(ymd);
					mSQLite.execSQL(sql.toString());
				} else {
					cur.close();
					// A new record starts with all four flags at 0 and then sets the one for this
					// action, so action 3 inserts recommend_add 1 and the rest 0.
					ContentValues values = new ContentValues();
					values.put("chnid", chnid);
					values.put("pgmid", pgmid);
					values.put("ymd", ymd);
					values.put("download", 0);
					values.put("favor", 0);
					values.put("recommend_add", 0);
					values.put("recommend_sub", 0);
					switch (action) {
						case 1:
							values.put("download", 1);
							break;
						case 2:
							values.put("favor", 1);
							break;
						case 3:
							values.put("recommend_add", 1);
							break;
						case 4:
							values.put("recommend_sub", 1);
							break;
						default:
							break;
					}
					mSQLite.insert(TABLE_USER_ACTIONS, null, values);
				}
			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}						
		}		
	}
	
	/**
	 * 查询用户所有操作
	 * @param chnid: 频道id
	 * @param ymd: 日期，格式：yyyyMMdd
	 * @return 用户操作列表
	 */
	public List<UserPlayAction> queryUserActions(int chnid, int ymd) {
		synchronized (mLock) {
			List<UserPlayAction> actions = new ArrayList<UserPlayAction>();
			try {
				open();
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT * FROM ").append(TABLE_USER_ACTIONS);
				sql.append(" WHERE `chnid`=").append(chnid);
				sql.append(" AND `ymd`=").append(ymd);
				Cursor cur = mSQLite.rawQuery(sql.toString(), null);
				while (cur.moveToNext()) {
					// One entry per stored record matching this channel and exact date. pgmid
					// comes from the row, and each flag is true when its stored value is above 0.
					UserPlayAction action = new UserPlayAction(chnid, 0, ymd);
					action.pgmid = cur.getInt(cur.getColumnIndex("pgmid"));
					action.download = cur.getInt(cur.getColumnIndex("download")) > 0;
					action.favor = cur.getInt(cur.getColumnIndex("favor")) > 0;
					action.recommend_add = cur.getInt(cur.getColumnIndex("recommend_add")) > 0;
					action.recommend_sub = cur.getInt(cur.getColumnIndex("recommend_sub")) > 0;
					actions.add(action);
				}
				cur.close();
			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}						
			return actions;
		}
	}

	/**
	 * Appends the messages in one transaction without deleting anything, so inserting the same
	 * messages twice stores them twice. issender is stored as 1 or 0.
	 */
	public void insertUserMsgs(List<UserMsg> msgs) {
		synchronized (mLock) {
			try {
				open();
				try {
					mSQLite.beginTransaction();
					ContentValues values = new ContentValues();
					for(UserMsg msg : msgs){
						values.put("uid", msg.uid);
						values.put("msg_type", msg.type);
						values.put("msg_time", msg.time);
						values.put("nickname", msg.nickname);
						values.put("issender", msg.issender ? 1 : 0);
						values.put("msg_text", msg.text);
						mSQLite.insert(TABLE_USER_MSG, null, values);
					}
					mSQLite.setTransactionSuccessful();
				} catch (Exception ex) {
					ULogger.e(ex);
				} finally {
					mSQLite.endTransaction();
				}
			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}			
		}
	}
	
	/**
	 * 查询消息列表，按时间逆序排列
	 * @param time 起始消息时间，不使用分页时该参数置0
	 * @param uid 房管id，负值表示所有消息
	 * @return 返回消息列表
	 */
	public List<UserMsg> queryUserMsgs(int time, int uid) {
		synchronized (mLock) {
			List<UserMsg> msgs = new ArrayList<UserMsg>();
			try {
				open();
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT * FROM ").append(TABLE_USER_MSG);
				// With no start time, the bound is the current Unix seconds plus 3600, so messages
				// stamped up to an hour ahead are still included; a clock at 1,000,000 gives
				// msg_time < 1,003,600.
				if (time <= 0){
					time = (int) (System.currentTimeMillis() / 1000) + 60*60;//给定1个小时的提前量
				}
				// Strictly less than, so paging passes the msg_time of the oldest message already
				// shown to get the next older ones.
				sql.append(" WHERE `msg_time`<").append(time);
				if (uid >= 0) {
					sql.append(" AND `uid`=").append(uid);
				}
				// Newest first, at most 10 rows per call.
				sql.append(" ORDER BY `msg_time` DESC LIMIT 0,10");
				Cursor cur = mSQLite.rawQuery(sql.toString(), null);
				while (cur.moveToNext()) {
					UserMsg msg = new UserMsg();
					msg.uid = cur.getInt(cur.getColumnIndex("uid"));
					msg.type = cur.getInt(cur.getColumnIndex("msg_type"));
					msg.time = cur.getInt(cur.getColumnIndex("msg_time"));
					// msg_time is in seconds and is widened to long before multiplying by 1000,
					// because an int product would overflow for present-day times.
					Date date = new Date((long) msg.time * 1000);
					msg.timestr = KConst.FMT_DATETIME.format(date);
					msg.nickname = cur.getString(cur.getColumnIndex("nickname"));
					msg.issender = (cur.getInt(cur.getColumnIndex("issender")) > 0);
					msg.text = cur.getString(cur.getColumnIndex("msg_text"));
					msgs.add(msg);
				}
				cur.close();
				
			} catch (Exception ex) {
				ULogger.e(ex);
			} finally {
				close();
			}			
			return msgs;
		}		
	}
}
