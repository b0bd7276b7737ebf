/*
 * Extends SQLiteOpenHelper with reference-counted writable and readable connections to the same
 * database file, each guarded by its own lock. Callers pair acquire and release with the same
 * flag: acquire opens that connection if needed and adds a user, and release removes one and
 * closes the connection when none remain. getWritableDatabase opens through the parent helper and
 * turns on write-ahead logging. getReadableDatabase first touches the writable side so the parent
 * helper can create or upgrade the file, then opens a separate read-only handle and checks its
 * version. The plain close does nothing, so connections end only through release.
 */
package cn.jiguang.core.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {

	private final SQLiteDatabase.CursorFactory factory;
	private final Context context;
	private final int version;
	/**
	 * Number of acquire(true) calls not yet released; set back to zero whenever the writable
	 * connection is reopened or closed.
	 */
	private volatile int writeRefs;
	private volatile int readRefs;
	/**
	 * Guards opening, counting and closing of the writable connection; readLock does the same for
	 * the readable one, so the two sides never block each other.
	 */
	private final Object writeLock;
	private final Object readLock;
    private final String name;

	/**
	 * Volatile so the unlocked first check in the getters sees a connection that another thread
	 * published under the lock.
	 */
	private volatile SQLiteDatabase writeDb;
	private volatile SQLiteDatabase readDb;

	public BaseDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		// The parent helper always gets version 1 and no cursor factory, and the version field is
		// also 1, so the read-only version check compares against 1.
		super(context, name, null, 1);
		this.factory = null;
		this.writeRefs = 0;
		this.readRefs = 0;
		this.writeLock = new Object();
		this.readLock = new Object();
		this.context = context;
		this.name = name;
		this.version = 1;
	}

    /**
     * Returns false without counting when opening throws, for example on a version mismatch in the
     * read-only path. The getters take the same lock again, which works because Java monitors are
     * reentrant.
     */
    public final boolean acquire(boolean isWritable) {
		try {
			if (isWritable) {
				synchronized (this.writeLock) {
					this.getWritableDatabase();
					++this.writeRefs;
					return true;
				}
			} else {
                synchronized (this.readLock) {
                    this.getReadableDatabase();
                    ++this.readRefs;
                    return true;
                }
			}
		} catch (Exception e) {
			return false;
		}
	}

	// Closes the database once the last reference is released.
	public final void release(boolean isWritable) {
		boolean needsClose = true;
		if (isWritable) {
			synchronized (this.writeLock) {
				// The count is decremented only while the connection is open: after two acquires
				// it goes 2, then 1 (kept), then 0 (closed). A null or already closed connection
				// skips the decrement and falls through to the reset.
				if (this.writeDb != null
						&& this.writeDb.isOpen()
						&& --this.writeRefs > 0) {
					needsClose = false;
                }

                if (needsClose) {
					this.writeRefs = 0;
					if (this.writeDb != null) {
						this.writeDb.close();
                    }
                    this.writeDb = null;
                }
                return;
            }
        } else {
            synchronized (this.readLock) {
                if (this.readDb != null
                        && this.readDb.isOpen()
                        && --this.readRefs > 0) {
                    needsClose = false;
                }

                if (needsClose) {
                    this.readRefs = 0;
                    if (this.readDb != null) {
                        this.readDb.close();
                    }
                    this.readDb = null;
                }
                return;
            }
        }
    }

    /**
     * Connections are closed by release once their counts reach zero, so this override does
     * nothing.
     */
    @Deprecated
    @Override
	public void close() {
	}

    @Override
	public SQLiteDatabase getReadableDatabase() {
		// Double-checked: the unlocked test skips the lock once a handle is open, and the repeat
		// under the lock stops two threads from each opening a handle.
		if (this.readDb == null || !this.readDb.isOpen()) {
            synchronized (this.readLock) {
                if (this.readDb == null || !this.readDb.isOpen()) {
                    try {
                        // Opening the writable side first lets the parent helper create or upgrade
                        // the file before the read-only open; a failure here is ignored and the
                        // read-only open is still tried.
                        this.getWritableDatabase();
                    } catch (SQLiteException e) {
                    }
                    String dbPath = this.context.getDatabasePath(name).getPath();
                    this.readDb = SQLiteDatabase.openDatabase(dbPath, factory, SQLiteDatabase.OPEN_READONLY);
                    // A file with a different stored version is rejected with an SQLiteException
                    // before the count is reset and onOpen runs.
                    if (this.readDb.getVersion() != this.version) {
                        throw new SQLiteException(strings[1] + this.readDb.getVersion() + strings[0] + this.version + strings[2] + dbPath);
                    }
                    readRefs = 0;
                    this.onOpen(this.readDb);
                }
            }
        }
        return this.readDb;
    }

    @Override
	public SQLiteDatabase getWritableDatabase() {
        if (writeDb == null || !this.writeDb.isOpen()) {
            synchronized (writeLock) {
                if (writeDb == null || !this.writeDb.isOpen()) {
                    // A fresh connection starts with no users, so counts left from an earlier,
                    // closed connection are dropped.
                    writeRefs = 0;
                    this.writeDb = super.getWritableDatabase();
                    // Write-ahead logging needs API level 11, so older devices keep the default
                    // journal mode.
                    if (Build.VERSION.SDK_INT >= 11) {
                        this.writeDb.enableWriteAheadLogging();
                    }
                }
            }
        }
        return this.writeDb;
    }

	/**
	 * Message fragments for the version-mismatch exception, filled by the static block below.
	 */
	private static final String[] strings;

	// Decodes the string table.
	static {
		// Fills the array slot by slot, with state choosing the next slot, and assigns the final
		// field only after the last slot is set.
		String[] decoded = new String[3];
		String current = "";
		int state = -1;
		int index = 0;

		outer:
		while (true) {
			char[] chars = current.toCharArray();
			int length = chars.length;
			int start = 0;
			int needsDecode;

			if (length == 1) {
				needsDecode = 1;
			} else {
				needsDecode = 0;
			}

			while (true) {
				if (needsDecode != 0) {
					int k = start;

					while (true) {
						char ch = chars[start];
						int mod = k % 5;
						chars[start] = (char)(ch ^ (mod != 0 ? (mod != 1 ? (mod != 2 ? (mod != 3 ? 122 : 103) : 78) : 67) : 107));
						k++;

						if (length != 0) {
							break;
						}

						start = length;
					}

					start = k;
					needsDecode = 0;
					continue;
				}

				if (length <= start) {
					String result = new String(chars).intern();
					if (state != 0) {
						if (state != 1) {
							decoded[index] = result;
							current = "";
							state = 0;
							index = 1;
							break;
						}

						decoded[index] = result;
						strings = decoded;
						break outer;
					}

					decoded[index] = result;
					current = "";
					state = 1;
					index = 2;
					break;
				}

				needsDecode = 1;
			}
		}
	}

}
