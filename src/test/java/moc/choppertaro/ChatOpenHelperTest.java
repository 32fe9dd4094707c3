/*
 * Checks that chatOpenHelper builds the chatlog table at schema version 3 with its later columns,
 * and that it raises a hand-built version-1 chat.db to version 3 without losing its row. Even when
 * the helper is built with 1 as its last argument, the database it opens ends at version 3.
 */
package moc.choppertaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatOpenHelperTest {

	@Test
	public void createsVersion3AndUpgradesVersion1KeepingRows() {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase fresh = new chatOpenHelper(context, "fresh.db", 1).getWritableDatabase();
		assertEquals(3, fresh.getVersion());
		assertTrue(columns(fresh).containsAll(Arrays.asList("Del", "AlbumID", "ThumbnailFileName", "IsShowThumbnail", "LocalFilePath")));
		fresh.close();

		// a version-1 chat.db as the first release made it
		SQLiteDatabase old = context.openOrCreateDatabase("chat.db", Context.MODE_PRIVATE, null);
		// A version-1 table has none of the five columns checked below, so their presence
		// afterwards can only come from the upgrade.
		old.execSQL("create table chatlog(UserID INTEGER not null, TargetUserID INTEGER not null,"
				+ " DeviceChatID INTEGER PRIMARY KEY AUTOINCREMENT, ServerChatID INTEGER not null default 0,"
				+ " Msg TEXT not null, Date TEXT not null, Status INTEGER not null default 0)");
		old.execSQL("insert into chatlog(UserID, TargetUserID, Msg, Date) values (1, 2, 'hello', '2026-01-01')");
		// Marking the file as version 1 makes the helper upgrade it rather than create it.
		old.setVersion(1);
		old.close();

		// The same file name as the version-1 database, so the helper opens the existing file.
		SQLiteDatabase db = new chatOpenHelper(context, "chat.db", 3).getWritableDatabase();
		assertEquals(3, db.getVersion());
		Cursor c = db.rawQuery("select Msg, Del, AlbumID, ThumbnailFileName, IsShowThumbnail, LocalFilePath from chatlog", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("hello", c.getString(0));
		// The columns the upgrade adds give the old row 0 for the numeric ones and an empty string
		// for the text ones.
		assertEquals(0, c.getInt(1));
		assertEquals(0, c.getInt(2));
		assertEquals("", c.getString(3));
		assertEquals(0, c.getInt(4));
		assertEquals("", c.getString(5));
		c.close();
		db.close();
	}

	/**
	 * Column names come from the query, not from a row, so this also works on an empty table.
	 */
	private static List<String> columns(SQLiteDatabase db) {
		Cursor c = db.rawQuery("select * from chatlog limit 1", null);
		List<String> names = Arrays.asList(c.getColumnNames());
		c.close();
		return names;
	}
}
