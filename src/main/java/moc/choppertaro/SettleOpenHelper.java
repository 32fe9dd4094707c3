/*
 * Creates settle.db at version 1. When the database is first opened, onCreate builds a settlelog
 * table with an autoincrement ID and five non-null text columns. onUpgrade is empty, so raising
 * DB_VERSION leaves an existing table unchanged.
 */
package moc.choppertaro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettleOpenHelper extends SQLiteOpenHelper {
    static final String DB = "settle.db";
    private static final int DB_VERSION = 1;

    public SettleOpenHelper( Context c ) {
        super( c, DB, null, DB_VERSION );
    }

    @Override
    public void onCreate( SQLiteDatabase db ) {

        StringBuilder query = new StringBuilder();
        query.append("create table settlelog(");
        query.append("\tID INTEGER PRIMARY KEY AUTOINCREMENT,");
        query.append("\tPayload TEXT not null,");
        query.append("\tProduct TEXT not null,");
        query.append("\tPurchaseDate TEXT not null,");
        query.append("\tProductType TEXT not null,  ");
        query.append("ExpireDate TEXT not null");
        query.append(");");

        // The SQL is joined without line breaks; the tab characters separate the column
        // definitions.
        db.execSQL( query.toString() );
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
    }
}
