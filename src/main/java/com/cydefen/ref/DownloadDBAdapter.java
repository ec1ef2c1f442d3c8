/*
 * Keeps per-user download entries as rows of one SQLite table, keyed by user id plus item idx.
 * insert replaces any row with the same key and appends it at the end of the user's f_order
 * sequence. updateOrderUP and updateOrderDown swap a row with its neighbour in that sequence, and
 * updateDownloding sets its status column. get and getAll rebuild this package's File objects from
 * rows. The database is opened in the constructor and released by close(), so close() belongs
 * after the last call.
 */
package com.cydefen.ref;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores download entries per user in the cydefen_download table of cydefen.db, opening it writable in
 * the constructor.
 */
public class DownloadDBAdapter {

	private static final String CLASSNAME = DownloadDBAdapter.class
			.getSimpleName();

	public static final String DB_NAME = "cydefen.db";
	/**
	 * Raising this number makes onUpgrade drop and recreate the table, which deletes every stored
	 * row.
	 */
	public static final int DB_VERSION = 6;
	public static final String TABLE_NAME = "cydefen_download";

	private SQLiteDatabase _db;
	private final DBOpenHelper _dbOpenHelper;

	public DownloadDBAdapter(Context context) {
		_dbOpenHelper = new DBOpenHelper(context, DB_NAME, DB_VERSION);
		establishDb();
	}

	/**
	 * The database is opened only once; later calls while it is open do nothing.
	 */
	private void establishDb() {
		if (_db == null) {
			_db = _dbOpenHelper.getWritableDatabase();
		}
	}

	public void close() {
		// Setting the field to null makes a second close() a no-op.
		if (_db != null) {
			_db.close();
			_db = null;
		}
	}

	/**
	 * The delete runs first, so re-inserting the same idx for the same user replaces the row,
	 * moves it to the end of the order and resets f_downloading to its default of 0, since that
	 * column is not set here.
	 */
	public void insert(File f, String id) {

		// rows are keyed by "<userid>_<idx>"
		delete(id + "_" + String.valueOf(f.get_idx()), id);

		ContentValues insertValues = new ContentValues();
		insertValues.put("f_idx",
				id + "_" + String.valueOf(f.get_idx()));
		insertValues.put("f_name", f.get_name());
		insertValues.put("f_save_name", f.get_save_name());
		insertValues.put("f_size", f.get_real_size());
		insertValues.put("f_size_view", f.get_size_view());
		insertValues.put("f_ip", f.get_ip());
		insertValues.put("f_protocol", f.get_protocol());
		insertValues.put("f_port", f.get_port());
		insertValues.put("f_id", f.get_id());
		insertValues.put("f_pwd", f.get_pwd());
		insertValues.put("f_server_path", f.get_server_path());
		// This is computed after the delete, so the replaced row's old order is not counted. With
		// orders 1, 2, 3 the new row gets 4.
		insertValues.put("f_order", getMaxIdx(id));
		insertValues.put("f_userid", id);
		insertValues.put("f_download_path", f.get_download_path());

		insertValues.put("f_copyright", f.get_copyright_idx());
		insertValues.put("f_seller_userid", f.get_seller_uid());
		insertValues.put("f_board_idx", String.valueOf(f.get_parent_idx()));

		_db.insert(TABLE_NAME, null, insertValues);
	}

	/**
	 * Removes every row belonging to the user.
	 */
	public void delete(String id) {
		_db.delete(TABLE_NAME, "f_userid" + "=?", new String[] { id });
	}

	public void delete(String idx, String id) {
		_db.delete(TABLE_NAME, "f_idx" + "=? and f_userid=?", new String[] { idx, id });
	}

	/**
	 * The neighbour with the largest order below `order` first takes `order`, and then the target
	 * row takes order-1. Orders are assumed to be contiguous: with 1, 2, 3, moving the row at 3 up
	 * turns 2 into 3 and then the target into 2. If the target were updated first, both rows would
	 * match the lookup.
	 */
	public void updateOrderUP(String idx, int order, String id) {

		ContentValues insertValues = new ContentValues();

		insertValues.put("f_order", order);

		_db.update(TABLE_NAME, insertValues, "f_order= (SELECT MAX(f_order) FROM cydefen_download WHERE f_order < "
				+ order + " and f_userid = ?) and f_userid = ?", new String[] { id, id });

		insertValues.clear();

		insertValues.put("f_order", order - 1);

		_db.update(TABLE_NAME, insertValues, "f_idx=? and f_userid = ?", new String[] { idx, id });
	}

	/**
	 * This mirrors updateOrderUP: the neighbour with the smallest order above `order` takes
	 * `order`, then the target takes order+1. With 1, 2, 3, moving 1 down makes 2 into 1 and the
	 * target into 2.
	 */
	public void updateOrderDown(String idx, int order, String id) {

		ContentValues insertValues = new ContentValues();

		insertValues.put("f_order", order);

		_db.update(TABLE_NAME, insertValues, "f_order= (SELECT MIN(f_order) FROM cydefen_download WHERE f_order > "
				+ order + " and f_userid = ?) and f_userid = ?", new String[] { id, id });

		insertValues.clear();

		insertValues.put("f_order", order + 1);

		_db.update(TABLE_NAME, insertValues, "f_idx = ? and f_userid = ?", new String[] { idx, id });
	}

	/**
	 * Readers treat only the value 2 as finished.
	 */
	public void updateDownloding(String idx, int finish, String id) {

		ContentValues insertValues = new ContentValues();

		insertValues.put("f_downloading", finish);

		_db.update(TABLE_NAME, insertValues, "f_idx = ? and f_userid = ?", new String[] { idx, id });
	}

	/**
	 * The key is rebuilt as "<id>_<idx>". The method returns null when no row matches or when an
	 * SQLException is logged, and the cursor is always closed.
	 */
	public File get(long idx, String id) {

		File file = null;

		Cursor c = null;
		try {
			c = _db.query(true, TABLE_NAME, new String[] { "f_idx", "f_name",
					"f_save_name", "f_size", "f_size_view", "f_ip",
					"f_protocol", "f_port", "f_id", "f_pwd", "f_order",
					"f_downloading", "f_download_path", "f_server_path",
					"f_copyright", "f_seller_userid", "f_board_idx" },
					"f_idx" + "=? and f_userid" + "=?",
					new String[] { id + "_" + String.valueOf(idx), id }, null, null, null, null);

			if (c.getCount() > 0) {
				c.moveToFirst();

				file = new File();

				// The key is "<userid>_<idx>"; the idx follows the user id's prefix.
				file.set_idx(Long.parseLong(c.getString(0).substring(id.length() + 1)));
				file.set_name(c.getString(1));
				file.set_save_name(c.getString(2));
				file.set_real_size(c.getLong(3));
				file.set_size_view(c.getString(4));
				file.set_ip(c.getString(5));
				file.set_protocol(c.getString(6));
				file.set_port(c.getString(7));
				file.set_id(c.getString(8));
				file.set_pwd(c.getString(9));
				file.set_order(c.getInt(10));
				// The column defaults to 0; any value other than 2 reads as not finished.
				file.setDownloadFinish(c.getInt(11) == 2);
				file.set_download_path(c.getString(12));
				file.set_server_path(c.getString(13));
				file.set_copyright_idx(c.getString(14));
				file.set_seller_uid(c.getString(15));
				file.set_parent_idx(c.getLong(16));
			}

		} catch (SQLException e) {
			Log.v(CLASSNAME, e.getMessage());
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return file;
	}

	/**
	 * Rows come back sorted by f_order ascending, and a user with no rows gives an empty list.
	 */
	public List<File> getAll(String id) {

		ArrayList<File> files = new ArrayList<File>();

		Cursor c = null;
		try {
			c = _db.query(true, TABLE_NAME, new String[] { "f_idx", "f_name",
					"f_save_name", "f_size", "f_size_view", "f_ip",
					"f_protocol", "f_port", "f_id", "f_pwd", "f_order",
					"f_downloading", "f_download_path", "f_server_path",
					"f_copyright", "f_seller_userid", "f_board_idx" },
					"f_userid=?", new String[] { id }, null, null,
					"f_order", null);

			int n_rows = c.getCount();

			// On an empty cursor this move fails, but n_rows is 0, so the loop never reads from
			// it.
			c.moveToFirst();

			for (int i = 0; i < n_rows; i++) {
				File file = new File();

				// Takes what follows the user id's prefix in the key, e.g. "u1_42" gives 42 and
				// "my_id_42" gives 42.
				file.set_idx(Integer.parseInt(c.getString(0).substring(id.length() + 1)));
				file.set_name(c.getString(1));
				file.set_save_name(c.getString(2));
				file.set_real_size(c.getLong(3));
				file.set_size_view(c.getString(4));
				file.set_ip(c.getString(5));
				file.set_protocol(c.getString(6));
				file.set_port(c.getString(7));
				file.set_id(c.getString(8));
				file.set_pwd(c.getString(9));
				file.set_order(c.getInt(10));
				file.setDownloadFinish(c.getInt(11) == 2);
				file.set_download_path(c.getString(12));
				file.set_server_path(c.getString(13));
				file.set_copyright_idx(c.getString(14));
				file.set_seller_uid(c.getString(15));
				file.set_parent_idx(c.getLong(16));

				files.add(file);

				c.moveToNext();
			}

		} catch (SQLException e) {
			Log.v(CLASSNAME, e.getMessage());
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return files;
	}

	/**
	 * MAX over no rows is NULL, which IFNULL turns into 0, so a user without rows gets 1, and
	 * orders 1, 2, 5 give 6. The aggregate always returns one row, so the result stays 0 only
	 * after a logged SQLException.
	 */
	public int getMaxIdx(String id) {
		int result = 0;

		Cursor cursor = null;
		try {
			cursor = _db.query(true, TABLE_NAME,
					new String[] { "IFNULL(MAX(f_order)," + 0 + ")" },
					"f_userid=?", new String[] { id }, null, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				result = cursor.getInt(0) + 1;
			}
		} catch (SQLException e) {
			Log.v(CLASSNAME, e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	private static class DBOpenHelper extends SQLiteOpenHelper {

		/**
		 * f_idx holds the composite "<userid>_<idx>" string, so the same idx under two users gives
		 * two distinct primary keys.
		 */
		private static final String CREATE_QUERY = "create table IF NOT EXISTS cydefen_download"
				+ "(f_idx varchar primary key, "
				+ "f_board_idx varchar, "
				+ "f_name varchar not null default '', "
				+ "f_save_name varchar not null default '', "
				+ "f_ip varchar not null default '', "
				+ "f_protocol varchar not null default '', "
				+ "f_port varchar, "
				+ "f_id varchar, "
				+ "f_pwd varchar, "
				+ "f_server_path varchar, "
				+ "f_seller_userid varchar, "
				+ "f_size numeric not null default 0, "
				+ "f_size_view varchar not null default '', "
				+ "f_copyright varchar not null default '0', "
				+ "f_order int not null default 0, "
				+ "f_downloading int not null default 0, "
				+ "f_userid varchar not null default '',"
				+ "f_download_path varchar not null default '' " + ");";

		public DBOpenHelper(Context context, String name, int version) {
			// The database name and version come from the class constants.
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL(CREATE_QUERY);
			} catch (SQLException e) {
				Log.e(CLASSNAME, e.getMessage());
			}
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

		/**
		 * Upgrading discards all stored downloads rather than migrating them.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

}
