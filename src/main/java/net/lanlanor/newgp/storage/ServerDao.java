/*
 * Holds the results of the most recent ping run in a single table. PingService writes it on its
 * worker thread with replaceAll, and queryAll reads it back sorted best server first. Both methods
 * are synchronized on the helper and close it when they finish, so a read never sees a
 * half-written run.
 */
package net.lanlanor.newgp.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import net.lanlanor.newgp.model.DispatchRecord;

/** The last ping results (one row a server) in SQLite database "servers.db". */
public class ServerDao extends SQLiteOpenHelper {

	public ServerDao(Context context) {
		super(context, "servers.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// There is no key on this table, so each run's rows are only kept unique because
		// replaceAll deletes everything before inserting.
		db.execSQL("CREATE TABLE dispatch (groupid INTEGER, ip TEXT, port TEXT, type INTEGER, "
				+ "min INTEGER, avg INTEGER, max INTEGER, loss INTEGER, dialup INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The rows of one ping run replace the previous run's. */
	public synchronized void replaceAll(List<DispatchRecord> records) {
		SQLiteDatabase db = getWritableDatabase();
		// If an insert throws, the transaction is not marked successful, so endTransaction rolls
		// back and the previous run's rows remain.
		db.beginTransaction();
		try {
			db.delete("dispatch", null, null);
			for (DispatchRecord r : records) {
				ContentValues v = new ContentValues();
				v.put("groupid", r.getGroupId());
				v.put("ip", r.getIp());
				v.put("port", r.getPort());
				v.put("type", r.getType());
				v.put("min", r.getMin());
				v.put("avg", r.getAvg());
				v.put("max", r.getMax());
				v.put("loss", r.getLoss());
				// SQLite has no boolean column type, so dialup is stored as 1 or 0 and queryAll
				// reads it back with == 1.
				v.put("dialup", r.isDialup() ? 1 : 0);
				db.insert("dispatch", null, v);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			close();
		}
	}

	public synchronized List<DispatchRecord> queryAll() {
		List<DispatchRecord> list = new ArrayList<DispatchRecord>();
		// Rows come back sorted by lowest loss first and, for equal loss, by lowest average. A
		// server with 0 loss and 80 ms comes before one with 33 loss and 20 ms.
		Cursor c = getReadableDatabase().query("dispatch", null, null, null, null, null, "loss, avg");
		try {
			while (c.moveToNext()) {
				list.add(new DispatchRecord(c.getInt(c.getColumnIndexOrThrow("groupid")), c.getString(c.getColumnIndexOrThrow("ip")),
						c.getString(c.getColumnIndexOrThrow("port")), c.getInt(c.getColumnIndexOrThrow("type")),
						c.getInt(c.getColumnIndexOrThrow("min")), c.getInt(c.getColumnIndexOrThrow("avg")),
						c.getInt(c.getColumnIndexOrThrow("max")), c.getInt(c.getColumnIndexOrThrow("loss")),
						c.getInt(c.getColumnIndexOrThrow("dialup")) == 1));
			}
		} finally {
			c.close();
			// Closes the helper's database in the same way replaceAll does, so each call opens it
			// again.
			close();
		}
		return list;
	}
}
