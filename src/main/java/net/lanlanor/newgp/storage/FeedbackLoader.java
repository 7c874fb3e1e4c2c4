/*
 * Keeps a local copy of the feedback cases in a single SQLite table. Every method opens the
 * database, does one operation and closes it again, so no connection stays open between calls.
 * Reads always come back newest first, and unread means status 1. saveAll replaces the whole table
 * in one transaction, while save, setStatus and delete change one case identified by caseid.
 */
package net.lanlanor.newgp.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import net.lanlanor.newgp.model.FeedbackItem;

/**
 * The feedback cases kept on the phone (database "feedback.db"), newest first, with their unread
 * state. FeedbackApi writes them from the server's answers; the help screens read them.
 */
public class FeedbackLoader extends SQLiteOpenHelper {

	public FeedbackLoader(Context context) {
		super(context, "feedback.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// caseid is the primary key, so replace in save overwrites a case that has the same id
		// instead of adding a second row.
		db.execSQL("CREATE TABLE feedback (caseid INTEGER PRIMARY KEY, title TEXT, createtime TEXT, status INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public ArrayList<FeedbackItem> getAllFeedback() {
		return query(null, null);
	}

	/** Cases with an answer not read yet (status 1). */
	public ArrayList<FeedbackItem> getUnreadFeedback() {
		// The status value is bound as the string "1" and compared against the INTEGER column.
		return query("status = ?", new String[] {"1"});
	}

	private ArrayList<FeedbackItem> query(String where, String[] args) {
		ArrayList<FeedbackItem> list = new ArrayList<FeedbackItem>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query("feedback", new String[] {"caseid", "title", "createtime", "status"},
				where, args, null, null, "createtime DESC, caseid DESC");
		while (c.moveToNext()) {
			list.add(new FeedbackItem(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3)));
		}
		c.close();
		// The database is closed after each read, so the returned list is the only thing that
		// outlives the call.
		db.close();
		return list;
	}

	/** Adds or replaces one case. */
	public void save(FeedbackItem item) {
		SQLiteDatabase db = getWritableDatabase();
		// Inserts the case, or replaces the whole row when its caseid is already stored.
		db.replace("feedback", null, values(item));
		db.close();
	}

	/** Replaces every stored case with the server's list. */
	public void saveAll(ArrayList<FeedbackItem> items) {
		SQLiteDatabase db = getWritableDatabase();
		// The delete and the inserts commit together, so a reader never sees the table empty
		// halfway through a refresh.
		db.beginTransaction();
		db.delete("feedback", null, null);
		for (FeedbackItem item : items) {
			// insert is used rather than replace, so duplicate caseids in the server list leave
			// only the first row with that id.
			db.insert("feedback", null, values(item));
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	public void setStatus(int caseId, int status) {
		ContentValues v = new ContentValues();
		v.put("status", status);
		SQLiteDatabase db = getWritableDatabase();
		// Changes only the status. A caseid that is not stored updates no rows and is not an
		// error.
		db.update("feedback", v, "caseid = ?", new String[] {String.valueOf(caseId)});
		db.close();
	}

	public void delete(int caseId) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("feedback", "caseid = ?", new String[] {String.valueOf(caseId)});
		db.close();
	}

	/**
	 * Maps one item onto the four table columns, used by both save and saveAll.
	 */
	private static ContentValues values(FeedbackItem item) {
		ContentValues v = new ContentValues();
		v.put("caseid", item.getCaseId());
		v.put("title", item.getTitle());
		v.put("createtime", item.getCreateTime());
		v.put("status", item.getStatus());
		return v;
	}
}
