/*
 * Stores the logged-in user's profile, server messages and a seven-day calendar in a local SQLite
 * database. It also defines the string keys used for server commands and JSON fields. One shared
 * instance, built from the application context, is reached through getInstance.
 * insertUserInfoTable sets the static current user id that the other reads and writes filter on.
 * Until it runs, the calendar and profile methods and getUserMessage return empty results or do
 * nothing. A version change drops and recreates all three tables, so stored data does not survive
 * it.
 */
package com.fendenia.nurse;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.fendenia.calendar.CalendarView;
import com.fendenia.calendar.DateUtils;
import com.fendenia.utils.Logr;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper{
	//数据库配置
	private static final String DATABASE_NAME = "ttpeihu.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs, which drops and recreates
	 * every table, so all stored profile, message and calendar rows are lost.
	 */
	private static final int DATABASE_VERSION = 7;
	//单例模式
	private static DatabaseHelper mInstance = null;
	//HTTP指令
	public static final String HGAPP_CMD_LOGIN = "login";
	public static final String HGAPP_CMD_RESET_PASSWORD = "resetpassword";
	public static final String HGAPP_CMD_MESSAGE = "message";
	public static final String HGAPP_CMD_ORDER = "order";
	public static final String HGAPP_CMD_PHOTO = "photo";
	public static final String HGAPP_CMD_CALENDAR_SUBMIT = "calendarsubmit";
	public static final String HGAPP_CMD_CALENDAR_UPDATE = "calendarupdate";
	public static final String HGAPP_CMD_SUGGESTION = "suggestion";
	public static final String HGAPP_CMD_CHKVER = "checkversion";
	public static final String HGAPP_CMD_COMMENT = "comment";
	//关键字定义
	public static final String HGAPP_KEYWORD_COMMAND = "command";
	public static final String HGAPP_KEYWORD_RESULT = "result";
	public static final String HGAPP_KEYWORD_START = "start";
	public static final String HGAPP_KEYWORD_NUMBER = "number";
	public static final String HGAPP_KEYWORD_ARRAY = "array";
	//login from server
	public static final String HGAPP_ACCOUNT_ID = "id";
	public static final String HGAPP_ACCOUNT_PHONE = "phone";
	public static final String HGAPP_ACCOUNT_PASSWORD = "password";
	//STRING[] from SERVER
	public static final String HGAPP_CALENDAR_BEGINDATE = "begindate";	
	public static final String HGAPP_CALENDAR_DAYS = "days";
	/**
	 * Only the first HGAPP_CALENDAR_DAY_DEFAULT entries, "one" to "seven", become calendar
	 * columns. Index i holds the state for the begin date plus i days.
	 */
	public static final String[] HGAPP_ARRAY_CALENDAR = {"one","two","three","four","five","six","seven","eight","nine","ten",
														 "eleven","twelve","thirteen","fourteen","fifteen","sixteen","seventeen",
														 "eighteen","nineteen","twenty","twentyone","twentytwo","twentythree","twentyfourth"};
	//message from server
	public static final String HGAPP_MESSAGE_USERID = "id";
	public static final String HGAPP_MESSAGE_DATE = "date";
	public static final String HGAPP_MESSAGE_TEXT = "text";
	public static final String HGAPP_MESSAGE_URL = "url";
	//user info 
	public static final String HGAPP_USER_ID = "id";
	public static final String HGAPP_USER_NAME = "name";
	public static final String HGAPP_USER_PHONE = "phone";
	public static final String HGAPP_USER_DEVICEID = "deviceId";
	public static final String HGAPP_USER_SKILL = "skill";
	public static final String HGAPP_USER_AGE = "age";
	public static final String HGAPP_USER_SEX = "sex";
	public static final String HGAPP_USER_IMAGE = "image";
	public static final String HGAPP_USER_STANDING = "standing";
	public static final String HGAPP_USER_LOCATION = "location";
	public static final String HGAPP_USER_HOSPITAL = "hospital";
	public static final String HGAPP_USER_SALARY = "salary";
	//calendar default
	public static final int HGAPP_CALENDAR_DAY_DEFAULT = 7;
	//order 
	public static final String HGAPP_ORDER_ID = "id";
	public static final String HGAPP_ORDER_CTIME = "ctime";
	public static final String HGAPP_ORDER_STATUS = "status";
	public static final String HGAPP_ORDER_TYPE = "type";
	public static final String HGAPP_ORDER_PRICE = "price";
	public static final String HGAPP_ORDER_DATE = "begindate";
	public static final String HGAPP_ORDER_HUGONGID = "hugongid";
	public static final String HGAPP_ORDER_INFO = "orderinfo";
	//comment
	public static final String HGAPP_COMMENT_TEXT = "comment";
	public static final String HGAPP_COMMENT_SCORE = "score";
	public static final String HGAPP_COMMENT_DATE = "date";
	public static final String HGAPP_COMMENT_USER = "username";	
	//photo
	public static final String HGAPP_PHOTO_ID = "id";
	public static final String HGAPP_PHOTO_IMAGE = "image";
	//suggestion
	public static final String HGAPP_SUGGESTION_TEXT = "advice";
	public static final String HGAPP_SUGGESTION_USRID = "userid";
	//chkver
	public static final String HGAPP_CHKVER_TEXT = "text";
	public static final String HGAPP_CHKVER_URL = "url";
	public static final String HGAPP_CHKVER_VERCODE = "vercode";
	public static final String HGAPP_CHKVER_VERNAME = "vername";
	//Database tables defined
	private static final String TABLE_CALENDAR = "table_calendar";
	private static final String TABLE_MESSAGE = "table_message";
	private static final String TABLE_USERINFO = "table_userinfo";
	/**
	 * Key column shared by all three tables; every per-user query matches it against the current
	 * user id.
	 */
	public static final String USER_KEY = "id";
	//current username
	private static String mCurUserId = null;
	/**
	 * Synchronized so that concurrent first calls build a single helper. It needs
	 * HGApplication.getContext, so the application's onCreate must already have run.
	 */
	public static synchronized DatabaseHelper getInstance(){
		if(mInstance == null){
			mInstance = new DatabaseHelper(HGApplication.getContext());
		}
		return mInstance;
	}
	
	/**
	 * After this, the next getInstance call builds a fresh helper.
	 */
	public static void closeInstance(){
		if(mInstance != null){
			mInstance.close();
			mInstance = null;
		}
	}
	
	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		onCreateUserInfoTable(db);
		onCreateMessageTable(db);
		onCreateCalendarTable(db);
	}

	/**
	 * Drops all three tables whatever oldVersion is, then rebuilds them through onCreate, so
	 * nothing is migrated.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = "DROP TABLE IF EXISTS " + TABLE_USERINFO;
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS " + TABLE_MESSAGE;
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS " + TABLE_CALENDAR;
		db.execSQL(sql);
		onCreate(db);
	}
	
	/**
	 * Builds columns id, begindate, then one..seven as INTEGER. The comma is left out after the
	 * last day, giving "..., seven INTEGER);". getCalendarTable relies on this column order.
	 */
	void onCreateCalendarTable(SQLiteDatabase db){
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_CALENDAR + " (" +
									HGAPP_USER_ID + " text primary key" + ", "
					+ HGAPP_CALENDAR_BEGINDATE + " TIMESTAMP" 
					+ ",";
		for(int i = 0;i<HGAPP_CALENDAR_DAY_DEFAULT;i++){
			sql += HGAPP_ARRAY_CALENDAR[i] + " INTEGER";
			if(i!=HGAPP_CALENDAR_DAY_DEFAULT - 1){
				sql +=",";
			}
		}
		sql += ");";
		Logr.d(sql);
		db.execSQL(sql);
	}
	/**
	 * Returns the current user's days as (date, state) pairs. The list is empty when no user is
	 * set, no row exists or begindate does not parse.
	 */
	public List<Pair<Calendar, CalendarView.DateState>> getCalendarTable(){
		List<Pair<Calendar, CalendarView.DateState>> calListPair = new ArrayList<Pair<Calendar, CalendarView.DateState>>();
		if(mCurUserId != null){
			int nameColumn;
			int totalColumn;
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_CALENDAR, null, USER_KEY+"=?", new String[]{mCurUserId}, null, null, null);
			if(cursor.moveToNext()){
				Calendar calendar = DateUtils.getCalendarInstance();
				nameColumn = cursor.getColumnIndex(HGAPP_CALENDAR_BEGINDATE);
				totalColumn = cursor.getColumnCount();
				String strDate = cursor.getString(nameColumn);
				Date date = DateUtils.getTimestamp(strDate);
				if(date != null){
					calendar.setTime(date);
					// Every column after begindate is treated as a day slot, so with the table as
					// created this yields 7 pairs: begindate, begindate+1, … begindate+6.
					for(int i=nameColumn + 1;i<totalColumn;i++){
						int state = cursor.getInt(i);
						Calendar newcalendar = DateUtils.getCalendarInstance();
						// The stored integer is the enum ordinal written by insertCalendarTable,
						// so reordering DateState constants changes how saved rows read back.
						CalendarView.DateState dateState = CalendarView.DateState.values()[state];
						// A separate copy is needed because calendar is advanced one day after
						// each pair.
						newcalendar.setTime(calendar.getTime());
						calListPair.add(new Pair<Calendar,CalendarView.DateState>(newcalendar,dateState));
						calendar.add(Calendar.DAY_OF_MONTH, 1);
					}
				}
			}
			cursor.close();
		}
		return calListPair;
	}
	
	/**
	 * Saves the list as the user's single calendar row. Only the first pair's date is stored; the
	 * later pairs' dates are dropped and rebuilt as consecutive days on read.
	 */
	public void insertCalendarTable(List<Pair<Calendar, CalendarView.DateState>> calListPair){
		if(calListPair == null){
			return;
		}
		// Any size other than 7 is rejected with only a log line, since each pair maps to one
		// fixed column.
		if(calListPair.size()!=HGAPP_CALENDAR_DAY_DEFAULT){
			Logr.d("Insert calendar table falied:insert calendar size is %s",Integer.toString(calListPair.size()));
			return;
		}
		if(mCurUserId != null){
			int index = 0;
			SQLiteDatabase db = this.getWritableDatabase();
			// The row is first created with just the id, so the update below always has a row to
			// change.
			if(!isTableUsernameExist(TABLE_CALENDAR,mCurUserId)){
				ContentValues keyValues = new ContentValues();
				keyValues.put(USER_KEY, mCurUserId);
				db.insert(TABLE_CALENDAR,null,keyValues);
				Logr.d("not exist database calendar,and create it");
			}
			ContentValues cntValues = new ContentValues();
			cntValues.put(HGAPP_CALENDAR_BEGINDATE, DateUtils.getTimestamp(calListPair.get(index).first.getTime()));
			// Pair i is written to HGAPP_ARRAY_CALENDAR[i], so list order must match day order.
			for(Pair<Calendar,CalendarView.DateState> pair : calListPair){
				cntValues.put(HGAPP_ARRAY_CALENDAR[index], pair.second.ordinal());
				index++;
			}
			db.update(TABLE_CALENDAR, cntValues, USER_KEY + "=?", new String[]{mCurUserId});
		}else{
			Logr.d("Insert calendar table falied:current user name is not exist");
		}
	}
		
	void onCreateUserInfoTable(SQLiteDatabase db){
		/*
		 * id	符号
		 *name	字符型
		 *sex	符号
		 *age	数值型
		 *location	字符型
		 *phone	符号
		 *standing	数值型
		 *skill	字符型
		 *hospital	字符型
		 *image	字符型
		 *salary	字符型
		 * */
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_USERINFO + " ("
							+ HGAPP_USER_ID + " text primary key" + ","
							+ HGAPP_USER_NAME + " text" + ","
							+ HGAPP_USER_SEX + " text" + ","
							+ HGAPP_USER_AGE + " INTEGER" + ","
							+ HGAPP_USER_LOCATION + " text" + ","
							+ HGAPP_USER_PHONE + " text" + ","
							+ HGAPP_USER_STANDING + " INTEGER" + ","
							+ HGAPP_USER_SKILL + " text" + ","
							+ HGAPP_USER_HOSPITAL + " text" + ","
							+ HGAPP_USER_IMAGE + " text" + ","
							+ HGAPP_USER_SALARY + " text" + ","
							+ HGAPP_USER_DEVICEID + " text" + ");";
		Logr.d(sql);						
		db.execSQL(sql);
	}
	
	/**
	 * The table has no key, so every insert adds a row and repeated messages are kept as separate
	 * rows.
	 */
	void onCreateMessageTable(SQLiteDatabase db){
		/*
		 * id
		 * date
		 * text
		 * url
		 * */
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGE + " ("
									+ HGAPP_MESSAGE_USERID + " text" + ","
									+ HGAPP_MESSAGE_DATE + " text" + ","
									+ HGAPP_MESSAGE_TEXT + " text" + ","
									+ HGAPP_MESSAGE_URL + " text" + ");";
		Logr.d(sql);
		db.execSQL(sql);
	}
	
	/**
	 * Only Integer and String values are copied; values of other types are dropped without notice.
	 * The id column is then set to the current user id, replacing any id in the map.
	 */
	public void insertMessageTable(Map<String, Object> hashMap){
		if((hashMap == null)||(hashMap.size() == 0)){
			return;
		}
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cntValues = new ContentValues();
		for(Iterator<Map.Entry<String, Object>> iter = hashMap.entrySet().iterator();iter.hasNext();){
			Map.Entry<String, Object> entry = iter.next();
			String key = entry.getKey().toString();
			Object value = entry.getValue();
			if(value instanceof Integer){
				cntValues.put(key, (Integer)value);
			}else if(value instanceof String){
				cntValues.put(key, (String)value);
			}
		}
		cntValues.put(HGAPP_MESSAGE_USERID, mCurUserId);
		db.insert(TABLE_MESSAGE, null, cntValues);
	}
	/**
	 * Returns the current user's messages as maps keyed date, text and url, in the order the query
	 * returns them. The list is empty when no user is set.
	 */
	public List<HashMap<String,Object>> getUserMessage(){
		List<HashMap<String,Object>> listMap = new ArrayList<HashMap<String,Object>>();
		SQLiteDatabase db = this.getReadableDatabase();
		if(mCurUserId != null){
			Cursor cursor = db.query(TABLE_MESSAGE, 
					new String[]{HGAPP_MESSAGE_DATE,HGAPP_MESSAGE_TEXT,HGAPP_MESSAGE_URL}, 
					USER_KEY+"=?", 
					new String[]{mCurUserId}, null, null, null);
			while(cursor.moveToNext()){
				HashMap<String,Object> map = new HashMap<String,Object>();
				map.put(HGAPP_MESSAGE_DATE, cursor.getString(0));//date
				map.put(HGAPP_MESSAGE_TEXT, cursor.getString(1));//text
				map.put(HGAPP_MESSAGE_URL, cursor.getString(2));//url
				listMap.add(map);
			}
			cursor.close();
			return listMap;
		}
		return listMap;
	}
	/**
	 * Returns true only when a row with id equal to username exists. A null argument, or a query
	 * error (which is logged), gives false.
	 */
	boolean isTableUsernameExist(String tablename,String username){
		Boolean bResult = false;
		if ((username == null) || (tablename == null)) {
			return bResult;
		}
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(tablename, new String[]{USER_KEY}, USER_KEY + "=?", new String[]{ username }, null, null, null);
			if ((cursor != null) && cursor.moveToFirst()) {
				bResult = true;
			} else {
				bResult = false;
			}
		} catch (Exception e) {
			Logr.d("checkColumnExists..." + e.getMessage());
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return bResult;
	}
	
	public static String getCurrentUserId(){
		return mCurUserId;
	}
	//获取用户的登录信息
	public String getUserInfoString(String colName){
		if(mCurUserId == null){
			return null;
		}
		String userinfo = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_USERINFO, new String[]{colName}, USER_KEY+"=?", new String[]{mCurUserId}, null, null, null);
		if(cursor.moveToNext()){
			userinfo = cursor.getString(0);
		}
		cursor.close();
		return userinfo;
	}
	
	/**
	 * Integer version of getUserInfoString. It returns 0 when no user is set or no row exists,
	 * which looks the same as a stored zero.
	 */
	public int getUserInfoInt(String colName){
		if(mCurUserId == null){
			return 0;
		}
		int userinfo = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_USERINFO, new String[]{colName}, USER_KEY+"=?", new String[]{mCurUserId}, null, null, null);
		if(cursor.moveToNext()){
			userinfo = cursor.getInt(0);
		}
		cursor.close();
		return userinfo;
	}
	
	/**
	 * Used after login. The map's id becomes the current user for every other method; a row is
	 * created if missing, then updated with the map's Integer and String values.
	 */
	void insertUserInfoTable(Map<String, Object> hashMap){
		if((hashMap == null)||(hashMap.size() == 0)){
			return;
		}
		
		SQLiteDatabase db = this.getWritableDatabase();
		// The id must be a String. If it is missing, the method returns here and the previous
		// current user stays set.
		String usrid = (String)hashMap.get("id");
		if(usrid != null){
			mCurUserId = usrid;
		}else {
			Logr.d("user name is empty");
			return;
		}
		ContentValues keyValues = new ContentValues();
		keyValues.put(USER_KEY, mCurUserId);
		if(!isTableUsernameExist(TABLE_USERINFO,mCurUserId)){
			db.insert(TABLE_USERINFO,null,keyValues);
		}
		
		keyValues = new ContentValues();
		for(Iterator<Map.Entry<String, Object>> iter = hashMap.entrySet().iterator();iter.hasNext();){
			Map.Entry<String, Object> entry = iter.next();
			String key = entry.getKey().toString();
			Object value = entry.getValue();
			if(key != USER_KEY){
				if(value instanceof Integer){
					keyValues.put(key, (Integer)value);
				}else if(value instanceof String){
					keyValues.put(key, (String)value);
				}
			}
		}
		db.update(TABLE_USERINFO, keyValues, USER_KEY+"=?", new String[]{mCurUserId});
	}
}
