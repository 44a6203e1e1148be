/*
 * Keeps a single password and a table mapping file paths to numeric IDs in a local SQLite
 * database, and maps file extensions to icon resources. Instance methods go through the static
 * helper field rather than this, so helper must be assigned before any of them runs. Each one
 * opens the database, queries it and closes it. Encode gives a path an ID, GetEncodeID and
 * GetDecodeName look it up, and Decode or DecodeByName return the entry and delete its row.
 * Encoded names carry the ID after their first three characters and before the first dot.
 */
package net.renmelix.secret;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	
	/**
	 * Every non-static method queries through this field; while it is null those calls throw
	 * NullPointerException.
	 */
	public static DBHelper helper = null;
	private static final String DATABASE_NAME = "net_renmeLix_secret.db";
    private static final int Version = 1;
    
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, Version);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Users holds one row, UsersID 1, created with an empty password; GetPassword and
		// SetPassword touch only that row.
		String sql = "Create table Users (UsersID int primary key ,pwd text);";
		db.execSQL(sql);
		sql = "insert into Users (UsersID,pwd) values (1,'')";
		db.execSQL(sql);
		
		// AUTOINCREMENT IDs start at 1, so 0 can mean not found in GetEncodeID and DecodeByName.
		sql = "Create table Files (FilesID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,RealName text);";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping both tables and rerunning onCreate discards the password and every path mapping
		// on a version change.
		String sql=" DROP TABLE IF EXISTS Files";
		db.execSQL(sql);
		
		sql=" DROP TABLE IF EXISTS Users";
		db.execSQL(sql);
		
		onCreate(db);
	}
	
	/**
	 * 得到密码
	 * @return 密码，未设置时为空串
	 */
	public String GetPassword(){
		SQLiteDatabase db=helper.getWritableDatabase();
		String sql="select pwd from Users where UsersID=1";
		Cursor result=db.rawQuery(sql, null);
		result.moveToFirst();
		String pwd = result.getString(0);
		result.close();
		db.close();
		
		// Turns a NULL column into an empty string so callers always get a string.
		if(pwd ==null){
			pwd="";
		}
		
		return pwd;
	}
	
	/**
	 * 设置密码
	 * @param pwd 密码
	 */
	public void SetPassword(String pwd){
		SQLiteDatabase db = helper.getWritableDatabase();		
		String sql = "update Users set pwd=? where UsersID=1";
		db.execSQL(sql,new Object[]{String.valueOf(pwd)});
		db.close();
	}
	
	public static String GetExtention(String fileName)
	{
		String rtn = "";
		int index = fileName.lastIndexOf(".");
		// "a.txt" gives index 1 and "txt"; ".txt" gives index 0 and a name with no dot gives -1,
		// and both return "unknow".
		if(index > 0 && index<fileName.length())
		{
			rtn = fileName.substring(index+1);
		}
		else
		{
			rtn = "unknow";
		}
		return rtn;
	}

	/**
	 * 将路径加入文件表中（已存在时不重复加入）
	 * @param fileName 文件路径
	 */
	public void Encode(String fileName)
	{
		SQLiteDatabase db=helper.getWritableDatabase();
		String sql="select * from Files where RealName=?";
		Cursor result=db.rawQuery(sql, new String[]{String.valueOf(fileName)});
		int count = result.getCount();
		
		// Inserting only when no row matches keeps one ID per path, so encoding a path twice still
		// yields one ID.
		if(count==0){
			sql="insert into Files (RealName) values (?)";
			db.execSQL(sql,new Object[]{fileName});
		}
		result.close();
		db.close();
	}
	
	/**
	 * 取得文件被加密后的编号，不存在时为0
	 */
	public int GetEncodeID(String fileName)
	{
		SQLiteDatabase db=helper.getWritableDatabase();
		String sql="select FilesID from Files where RealName=?";
		Cursor result=db.rawQuery(sql, new String[]{String.valueOf(fileName)});
		int count = result.getCount();
		
		int id=0;
		if(count>0){
			result.moveToFirst();
			id = result.getInt(0);
		}
		
		result.close();
		db.close();
		
		return id;
	}
	
	public String GetDecodeName(String encodeRealName){
		try{
		String rtn;
		
		// 编号位于前3个字符之后、第一个"."之前
		int index  = encodeRealName.indexOf(".");
		// For "abc12.dat" the dot is at index 5, so substring(3,5) is "12"; a name without a dot
		// or with a non-numeric part throws, and the catch below returns a message instead.
		String s = encodeRealName.substring(3,index);
		int FilesID = Integer.parseInt(s);
		
		SQLiteDatabase db = helper.getWritableDatabase();
		
		String sql = "select RealName from Files where FilesID="+FilesID;
		Cursor result=db.rawQuery(sql, null);
		int count = result.getCount();
		
		String realName;
		if(count == 0){
			realName = "未知";
		}else{
			result.moveToFirst();			
			realName = result.getString(0);
		}
		
		result.close();
		db.close();
		
		// Keeps the part after the last slash: "/sdcard/doc/a.txt" yields "a.txt".
		rtn = realName.substring(realName.lastIndexOf('/')+1);
		return rtn;
		
		}catch(Exception ex){
			return "出错了" + ex.getMessage();
		}
	}
	
	
	/**
	 * 文件路径下是否有加密文件
	 * @param folder
	 * @return
	 */
	public boolean HasEncodeFile(String folder){
		int count=0;
		try{
			SQLiteDatabase db=helper.getWritableDatabase();
			
			String sql="select * from Files where RealName like ?";
			// The trailing % makes this a prefix match, so stored paths in subfolders of folder
			// also count.
			Cursor result= db.rawQuery(sql, new String[]{folder+"%"});
			count = result.getCount();
			
			result.close();
			db.close();
		}catch(Exception ex){
			
		}
		
		// An exception leaves count at 0, so any failure reports false.
		return count>0;
	}
	
	public String Decode(int FilesID){
		SQLiteDatabase db=helper.getWritableDatabase();
		String sql="select RealName from Files where FilesID="+FilesID;
		Cursor result=db.rawQuery(sql, null);
		int count = result.getCount();
		
		String realName="";
		if(count>0){
			result.moveToFirst();
			realName = result.getString(0);
			
			// The row is deleted after its path is read, so decoding the same ID again returns an
			// empty string.
			sql="delete from Files where FilesID="+FilesID;
			db.execSQL(sql);
		}
		result.close();
		db.close();
		
		return realName;
	}
	
	public String Decode(String encodeRealName){
		int index  = encodeRealName.indexOf(".");
		// Same parsing as GetDecodeName but with no catch, so a malformed name throws to the
		// caller.
		String s = encodeRealName.substring(3,index);
		int FilesID = Integer.parseInt(s);
		
		return Decode(FilesID);
	}
	
	
	/**
	 * 根据路径名字取得其编号，并从文件表中删除该记录
	 * @param RealName 路径名字
	 * @return 编号
	 */
	public int DecodeByName(String RealName){
		SQLiteDatabase db=helper.getWritableDatabase();
		String sql="select FilesID from Files where RealName=?";
		Cursor result=db.rawQuery(sql, new String[]{String.valueOf(RealName)});
		int count = result.getCount();
		
		int id=0;
		if(count>0){
			result.moveToFirst();
			id = result.getInt(0);
			
			sql="delete from Files where FilesID="+id;
			db.execSQL(sql);
		}
		result.close();
		db.close();
		
		return id;
	}
	
	public static int getIcon(String fileName){
		String ex = GetExtention(fileName);
		
		int icon=0;
		
		// Matching is case-sensitive, so "JPG" falls through to the unknow icon.
		if(ex.equals("bmp")){
			icon=R.drawable.bmp;
		}else if(ex.equals("chm")){
			icon=R.drawable.chm;
		}else if(ex.equals("cs")){
			icon=R.drawable.cs;
		}else if(ex.equals("dll")){
			icon=R.drawable.dll;
		}else if(ex.equals("doc")){
			icon=R.drawable.doc;
		}else if(ex.equals("exe")){
			icon=R.drawable.exe;
		}else if(ex.equals("fla")){
			icon=R.drawable.fla;
		}else if(ex.equals("gif")){
			icon=R.drawable.gif;
		}else if(ex.equals("jpg")){
			icon=R.drawable.jpg;
		}else if(ex.equals("js")){
			icon=R.drawable.js;
		}else if(ex.equals("mdb")){
			icon=R.drawable.mdb;
		}else if(ex.equals("mp3")){
			icon=R.drawable.mp3;
		}else if(ex.equals("pdf")){
			icon=R.drawable.pdf;
		}else if(ex.equals("png")){
			icon=R.drawable.png;
		}else if(ex.equals("ppt")) {
		    icon=R.drawable.ppt;
		}else if(ex.equals("rar")) {
		    icon=R.drawable.rar;
		}else if(ex.equals("rm")) {
		    icon=R.drawable.rm;
		}else if(ex.equals("rmvb")) {
	        icon=R.drawable.rmvb;
	    }else if(ex.equals("swf")){
			icon=R.drawable.swf;
		}else if(ex.equals("swt")){
			icon=R.drawable.swt;
		}else if(ex.equals("txt")){
			icon=R.drawable.txt;
		}else if(ex.equals("vsd")){
			icon=R.drawable.vsd;
		}else if(ex.equals("xls")){
			icon=R.drawable.xls;
		} else if(ex.equals("xml")) 	{
		    icon=R.drawable.xml;
		}
		else if(ex.equals("zip")){
			icon=R.drawable.zip;
		} else if(ex.equals("avi")||ex.equals("mp4")||ex.equals("3gp")) {
		    icon=R.drawable.avi;
		} else if (ex.equals("ai"))	{
            icon = R.drawable.ai;
        }
		else{
			icon=R.drawable.unknow;
		}
		
		return icon;
	}
}
