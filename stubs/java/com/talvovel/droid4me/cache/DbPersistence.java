// Stand-in for the droid4me framework: a Persistence in a SQLite table (URI, last update, contents); the
// instances sharing a file share its connection.
package com.talvovel.droid4me.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.bo.Business;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DbPersistence
    extends Persistence
{

  /**
   * The database file name of each instance, in its storage directory.
   */
  public static String[] FILE_NAMES;

  /**
   * The table name of each instance.
   */
  public static String[] TABLE_NAMES;

  private static final Map<String, SQLiteDatabase> DATABASES = new HashMap<>();

  private final SQLiteDatabase database;

  private final String tableName;

  public DbPersistence(String storageDirectoryPath, int instanceIndex)
  {
    final File file = new File(storageDirectoryPath, FILE_NAMES[instanceIndex]);
    synchronized (DATABASES)
    {
      SQLiteDatabase database = DATABASES.get(file.getAbsolutePath());
      if (database == null || database.isOpen() == false)
      {
        file.getParentFile().mkdirs();
        database = SQLiteDatabase.openOrCreateDatabase(file, null);
        DATABASES.put(file.getAbsolutePath(), database);
      }
      this.database = database;
    }
    tableName = "\"" + TABLE_NAMES[instanceIndex] + "\"";
    database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
        + " (uri TEXT PRIMARY KEY, last_update INTEGER NOT NULL, contents BLOB NOT NULL)");
  }

  @Override
  public Business.InputAtom extractInputStream(String uri)
  {
    final Cursor cursor = database.rawQuery("SELECT last_update, contents FROM " + tableName + " WHERE uri = ?",
        new String[] { uri });
    try
    {
      if (cursor.moveToFirst() == false)
      {
        return null;
      }
      return new Business.InputAtom(new Date(cursor.getLong(0)), new ByteArrayInputStream(cursor.getBlob(1)));
    }
    finally
    {
      cursor.close();
    }
  }

  @Override
  public Business.InputAtom flushInputStream(String uri, Business.InputAtom inputAtom)
  {
    final byte[] bytes;
    try (InputStream inputStream = inputAtom.inputStream)
    {
      bytes = inputStream.readAllBytes();
    }
    catch (IOException exception)
    {
      if (Smartable.log.isWarnEnabled())
      {
        Smartable.log.warn("Cannot read the stream to store under '" + uri + "'", exception);
      }
      return null;
    }
    final ContentValues values = new ContentValues();
    values.put("uri", uri);
    values.put("last_update", inputAtom.timestamp.getTime());
    values.put("contents", bytes);
    database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    return new Business.InputAtom(inputAtom.timestamp, new ByteArrayInputStream(bytes));
  }

}
