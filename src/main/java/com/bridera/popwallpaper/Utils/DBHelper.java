/*
 * Keeps a per-device SQLite cache of favorite, purchased and opened item ids, and mirrors local
 * changes to FirestoreDB. Downloaded items are tracked as marker files under the app's files
 * directory. The first getInstance call builds the one instance, which opens the writable database
 * at once and keeps it in db for every query. initData wipes the three tables and lets FirestoreDB
 * refill favorites and purchases later. Coin, premium and list changes pass straight through to
 * FirestoreDB, which keys them by the user id that initBalance stores.
 */
package com.bridera.popwallpaper.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.bridera.popwallpaper.Models.SysUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class DBHelper extends SQLiteOpenHelper {

    private static String DATABASE_NAME = "mwp.db";
    /**
     * Raising this makes onUpgrade run on the next open, which drops all three tables, so every
     * local id is gone until initData refills favorites and purchases.
     */
    private static int DATABASE_VERSION = 3;

    public static final String TABLE_FAVORITES = "tbl_favorites";
    public static final String TABLE_PURCHASED = "tbl_purchased";
    public static final String TABLE_OPEN = "tbl_open";

    private static DBHelper INSTANCE = null;
    private FirestoreDB firestoreDB;
    private SQLiteDatabase db;
    private final Context context;

    /**
     * Calling getWritableDatabase here runs onCreate or onUpgrade inside the first getInstance
     * call, before any query method can run.
     */
    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        db = this.getWritableDatabase();
        firestoreDB = FirestoreDB.getInstance();
    }

    /**
     * Only the first call's context is kept, and it supplies the files directory for every
     * download path.
     */
    public static DBHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DBHelper(context);
        }
        return INSTANCE;
    }

    public void updateInstance(){
        firestoreDB = FirestoreDB.getInstance();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // disableWriteAheadLogging exists only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            db.disableWriteAheadLogging();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTableDefault(db, TABLE_FAVORITES);
        createTableDefault(db, TABLE_PURCHASED);
        createTableDefault(db, TABLE_OPEN);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade, whatever the old and new versions, discards all rows instead of migrating
        // them.
        flush(db);
    }


    private void flush(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PURCHASED);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_OPEN);
        createTableDefault(db, TABLE_FAVORITES);
        createTableDefault(db, TABLE_PURCHASED);
        createTableDefault(db, TABLE_OPEN);
    }

    /**
     * uuid has no unique constraint, so a repeated insert adds a second row; the is* lookups
     * return true for one or more matches.
     */
    private void createTableDefault(SQLiteDatabase db, String tblName) {
        db.execSQL("CREATE TABLE " + tblName +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "uuid TEXT" +
                ")");
    }


    /**
     * A download is marked by an empty file named hash_ plus the uuid in files/lws/<category>/, so
     * deleting that category folder makes its items read as not downloaded.
     */
    public Boolean isDownloaded(String category, String itemUuid) {
        File file = new File(context.getFilesDir().toString() + "/lws/" + category + "/hash_" + itemUuid);
        return file.exists();
    }


    /**
     * The marker is created before the cleanup, and an IOException is only printed, so cleanDir
     * still runs.
     */
    public void setDownloaded(String category, String itemUuid, String cutTable) {
        File file = new File(context.getFilesDir().toString() + "/lws/" + category + "/hash_" + itemUuid);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        cleanDir(context.getFilesDir().toString() + "/lws/", cutTable);
    }

    // Keeps at most 10 entries in the directory, deleting the oldest ones except cutTable
    private void cleanDir(String path, String cutTable) {
        File directory = new File(path);
        File[] files = directory.listFiles();
        if (files.length > 10) {
            // Entries are ordered oldest first by last-modified time; two entries with the same
            // timestamp share one key, so only the later one listed can be deleted.
            TreeMap<Long, String> hmap = new TreeMap<Long, String>();
            for (int i = 0; i < files.length; i++) {
                if (!files[i].getName().equals(cutTable)) {
                    hmap.put(files[i].lastModified(), files[i].getName());
                }
            }
            Iterator<Map.Entry<Long, String>> iterator = hmap.entrySet().iterator();
            int position = 0;
            while (iterator.hasNext()) {
                Map.Entry<Long, String> entry = iterator.next();
                String fileName = entry.getValue();
                position++;
                // Deletes the oldest files.length - 10 map entries: with 13 entries, one of them
                // cutTable, the map holds 12 and the 3 oldest go, leaving 10 including cutTable.
                if (position <= files.length - 10) {
                    deleteRecursive(new File(path + fileName));
                }
            }
        }
    }

    /**
     * Children go first because File.delete fails on a non-empty directory.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }


    /**
     * Only adds: it inserts a local row and adds the id to the remote purchased list, never
     * removing either.
     */
    public void togglePurchased(String uuid) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        db.insert(TABLE_PURCHASED, null, values);
        firestoreDB.addPurchased(uuid);
    }

    public Boolean isPurchased(String uuid) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PURCHASED + " WHERE uuid = ?", new String[]{uuid + ""});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    public ArrayList<String> getPurchased() {
        ArrayList<String> data = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PURCHASED + " WHERE 1=1", null);
        while (cursor.moveToNext()) {
            data.add(cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
        }
        cursor.close();
        return data;
    }



    /**
     * The id goes into the local open table, but remotely it is added to the purchased list, which
     * getPurchased later copies into the purchased table.
     */
    public void setOpen(String uuid) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        db.insert(TABLE_OPEN, null, values);
        firestoreDB.addPurchased(uuid);
    }


    public Boolean isOpen(String uuid) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_OPEN + " WHERE uuid = ?", new String[]{uuid + ""});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }



    /**
     * Delete-first toggle: if any row was removed the id was a favorite and is removed remotely;
     * if none was, it is inserted and added remotely.
     */
    public void toggleFavorite(String uuid) {
        int count = db.delete(TABLE_FAVORITES, "uuid = ?", new String[]{uuid + ""});
        if (count <= 0) {
            ContentValues values = new ContentValues();
            values.put("uuid", uuid);
            db.insert(TABLE_FAVORITES, null, values);
            firestoreDB.addFavorite(uuid);
        }
        else{
            firestoreDB.removeFavorite(uuid);
        }
    }

    public Boolean isFavorite(String uuid) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FAVORITES + " WHERE uuid = ?", new String[]{uuid + ""});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    public ArrayList<String> getFavorites() {
        ArrayList<String> data = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FAVORITES + " WHERE 1=1", null);
        while (cursor.moveToNext()) {
            data.add(cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
        }
        cursor.close();
        return data;
    }


    /**
     * FirestoreDB.initBalance stores the user id that initData's remote reads use, so it runs
     * first.
     */
    public void initBalance(SysUser user) {
        firestoreDB.initBalance(user);
        initData();
    }


    /**
     * flush is synchronous, but the two Firestore reads insert rows later in their callbacks, so
     * getFavorites or isPurchased called right after can return empty or false.
     */
    public void initData() {
        flush(db);
        firestoreDB.getFavorites(db, TABLE_FAVORITES);
        firestoreDB.getPurchased(db, TABLE_PURCHASED);
    }

    public void updateBalance(Runnable ok) {
        firestoreDB.updateBalance(ok);
    }

    public void purchase(String item,Integer balance) {
        // Checks the cached balance: with DATA_BALANCE 100 and price 30, 70 passes and 30 coins
        // are removed; with price 120 the result is -20 and nothing happens, silently.
        if(Constant.DATA_BALANCE-balance>=0) {
            firestoreDB.removeCoins(balance);
            togglePurchased(item);
        }
    }

    /**
     * The balance argument is not used; the item is recorded with no coin check or charge.
     */
    public void purchaseByAds(String item,Integer balance) {
        togglePurchased(item);
    }


    public void addCoins(Integer coins) {
        firestoreDB.addCoins(coins);
    }


    public void removeCoins(Integer coins) {
        firestoreDB.removeCoins(coins);
    }


    public void setPremium(String interval) {
        firestoreDB.setPremium(interval);
    }


    public void removePremium() {
        firestoreDB.removePremium();
    }


    public void addPurchased(String uuid) {
        firestoreDB.addPurchased(uuid);
    }


    public void removePurchased(String uuid) {
        firestoreDB.removePurchased(uuid);
    }

    public void addFavorite(String uuid) {
        firestoreDB.addFavorite(uuid);
    }


    public void removeFavorite(String uuid) {
        firestoreDB.removeFavorite(uuid);
    }


}
