/*
 * Creates and migrates the SQLite chatlog table, which stores each chat message with its sender
 * and recipient IDs, device and server chat IDs, status, deletion flag and image fields. onCreate
 * builds the full current schema in one statement. onUpgrade adds the columns older schema
 * versions lack, first reading the table's column names through getColumns so that no column is
 * added twice.
 */
package moc.choppertaro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import moc.choppertaro.util.Logger;

public class chatOpenHelper extends SQLiteOpenHelper {

   /**
    * Opening at version 3 makes SQLiteOpenHelper call onUpgrade on databases created at version 1
    * or 2, and onCreate on new ones.
    */
   private static final int DB_VERSION = 3;

   // コンストラクタ
   public chatOpenHelper(Context c, String dbname, int version) {
      super(c, dbname, null, DB_VERSION);
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      // テーブル作成
      // chat履歴を保存する。
      db.execSQL("create table chatlog(" +
            "\tUserID INTEGER not null," +
            "\tTargetUserID INTEGER not null," +
            "\tDeviceChatID INTEGER PRIMARY KEY AUTOINCREMENT," +
            "\tServerChatID INTEGER not null default 0," +
            "\tMsg TEXT not null," +
            "\tDate TEXT not null," +
            "\tStatus INTEGER not null default 0," +
            "\tDel INTEGER not null default 0," +
            "\tAlbumID INTEGER not null default 0," +
            "\tThumbnailFileName TEXT not null default ''," +
            "\tIsShowThumbnail INTEGER not null default 0," +
            "\tLocalFilePath TEXT not null default ''" +
            ");"
            )
            ;

   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	   // DB更新の時にカラムを追加するための処理
	   // 2→3
	   if((oldVersion <= 2) && (newVersion >= 3)){
		   try {
			    // Column names are read once for all four checks; a null list makes each check add
			    // its column.
			    List<String> columns = getColumns(db, "chatlog");
			    String addColmnName;
			    // AlbumIDの追加
			    addColmnName = "AlbumID";
			    if ( columns == null || columns.indexOf(addColmnName) == -1 ) {
			      db.execSQL("alter table chatlog add " + addColmnName + " INTEGER not null default 0");
			      Logger.d("chatOpenHelper", "add " + addColmnName + " to chatlog");
			    }
			    // ThumbnailFileNameの追加
			    addColmnName = "ThumbnailFileName";
			    if ( columns == null || columns.indexOf(addColmnName) == -1 ) {
			      db.execSQL("alter table chatlog add " + addColmnName + " TEXT not null default ''");
			      Logger.d("chatOpenHelper", "add " + addColmnName + " to chatlog");
			    }
			    // IsShowThumbnailの追加
			    addColmnName = "IsShowThumbnail";
			    if ( columns == null || columns.indexOf(addColmnName) == -1 ) {
			      db.execSQL("alter table chatlog add " + addColmnName + " INTEGER not null default 0");
			      Logger.d("chatOpenHelper", "add " + addColmnName + " to chatlog");
			    }
			    // LocalFilePathの追加
			    addColmnName = "LocalFilePath";
			    if ( columns == null || columns.indexOf(addColmnName) == -1 ) {
			      db.execSQL("alter table chatlog add " + addColmnName + " TEXT not null default ''");
			      Logger.d("chatOpenHelper", "add " + addColmnName + " to chatlog");
			    }
			  } catch (Exception e) {}
	   }

	   // 1→2
	   if((oldVersion <= 1) && (newVersion >= 2)){
	    try {
	      List<String> columns = getColumns(db, "chatlog");
	      // Adds the Del flag only if it is absent, so running this on a table that already has it
	      // does nothing.
	      if ( columns == null || columns.indexOf("Del") == -1 ) {
	        db.execSQL("alter table chatlog add Del INTEGER not null default 0");
	        Logger.d("chatOpenHelper", "add del to chatlog");
	      }
	    } catch (Exception e) {}
	   }
   }

   //カラム名一覧取得
   private static List<String> getColumns(SQLiteDatabase db, String tableName) {
     List<String> arrayColumnName = null;
     Cursor cursor = null;
     try {
       // LIMIT 1 keeps the query small; the column names come from the result's metadata, so they
       // are returned even when the table has no rows.
       cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
       if ( cursor != null ) {
         arrayColumnName =
           new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
       }
     } finally {
       // The cursor is closed even if reading the names throws, and the exception still reaches
       // the caller.
       if ( cursor != null ) {
         cursor.close();
       }
     }
     return arrayColumnName;
   }

}
