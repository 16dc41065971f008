/*
 * Reads and writes the user's data in Firestore: the users document for balance and premium state,
 * plus one document each in purchased and favorites holding an items array. Every document is
 * keyed by Constant.DATA_USER_UUID, which initBalance sets and checkAuth requires before writes.
 * updateBalance copies balance and premium fields into Constant, and each coin or premium write
 * calls it afterward. Writes are not awaited. Reads finish in callbacks after the method returns,
 * including getFavorites and getPurchased, which copy remote lists into a given SQLite table.
 */
package com.bridera.popwallpaper.Utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.bridera.popwallpaper.Models.SysUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class FirestoreDB {
    private final FirebaseFirestore db;
    private static FirestoreDB INSTANCE = null;

    private FirestoreDB() {
        db = FirebaseFirestore.getInstance();
    }

    public static FirestoreDB getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FirestoreDB();
        }
        return INSTANCE;
    }


    /**
     * The merge keeps other fields: lastLogin becomes server time, and balance is overwritten only
     * when initBalance is above 0, so 50 sets 50 while 0 keeps the stored value. It also creates
     * the document that later update calls need, since update fails on a missing document.
     */
    public void initBalance(SysUser user) {
        Constant.DATA_USER_UUID = user.uuid;
        Map<String, Object> data = new HashMap<>();
        data.put("lastLogin", FieldValue.serverTimestamp());
        if (user.initBalance > 0) {
            data.put("balance", user.initBalance);
        }
        db.collection("users").document(user.uuid).set(data, SetOptions.merge());
    }

    public void updateBalance(Runnable ok) {
        // The cache is reset before the auth check and the fetch, so until the callback runs, and
        // for good if it fails, readers see balance 0 and no premium.
        Constant.DATA_BALANCE_PREMIUM = false;
        Constant.DATA_BALANCE_INTERVAL = "";
        Constant.DATA_BALANCE = 0;
        if (!checkAuth()) return;
        db.collection("users").document(Constant.DATA_USER_UUID).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    // A missing document still runs ok with the reset defaults; a failed task
                    // skips ok.
                    if (document.exists()) {
                        // Compared as text, so the number 1 written by setPremium reads as "1";
                        // any other value means not premium.
                        if (document.contains("isPremium") && Objects.requireNonNull(document.get("isPremium")).toString().equals("1")) {
                            Constant.DATA_BALANCE_PREMIUM = true;
                        }
                        if (document.contains("premiumInterval"))
                            Constant.DATA_BALANCE_INTERVAL = Objects.requireNonNull(document.get("premiumInterval")).toString();
                        if (document.contains("balance"))
                            Constant.DATA_BALANCE = Integer.parseInt(Objects.requireNonNull(document.get("balance")).toString());
                    }
                    if (ok != null) {
                        ok.run();
                    }
                }
            }
        });
    }


    public void addCoins(Integer amount) {
        if (!checkAuth()) return;
        db.collection("users").document(Constant.DATA_USER_UUID).update("balance", FieldValue.increment(amount));
        updateBalance(null);
    }


    public void removeCoins(Integer amount) {
        if (!checkAuth()) return;
        // increment is applied on the server, so concurrent changes add up; amount 30 becomes an
        // increment of -30L.
        db.collection("users").document(Constant.DATA_USER_UUID).update("balance", FieldValue.increment(amount * -1L));
        updateBalance(null);
    }


    public void setPremium(String interval) {
        if (!checkAuth()) return;
        DocumentReference data = db.collection("users").document(Constant.DATA_USER_UUID);
        data.update("isPremium", 1);
        // A null interval is stored as an empty string, the same value removePremium writes.
        if (interval != null) {
            data.update("premiumInterval", interval);
        }
        else{
            data.update("premiumInterval", "");
        }
        updateBalance(null);
    }


    public void removePremium() {
        if (!checkAuth()) return;
        DocumentReference data = db.collection("users").document(Constant.DATA_USER_UUID);
        data.update("isPremium", 0);
        data.update("premiumInterval", "");
        updateBalance(null);
    }


    public void addPurchased(String uuidItem) {
        if (!checkAuth()) return;
        DocumentReference data = db.collection("purchased").document(Constant.DATA_USER_UUID);
        // update fails on a missing document, so existence is read first: an existing one gets
        // arrayUnion, which adds the id only if absent, and a missing one is created holding just
        // this id. A failed read writes nothing.
        data.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        data.update("items", FieldValue.arrayUnion(uuidItem));
                    } else {
                        // This map shadows the DocumentReference named data for the rest of the
                        // block.
                        Map<String, Object> data = new HashMap<>();
                        data.put("items", new ArrayList<String>(Collections.singletonList(uuidItem)));
                        db.collection("purchased").document(Constant.DATA_USER_UUID).set(data, SetOptions.merge());
                    }
                }
            }
        });
    }


    public void removePurchased(String uuidItem) {
        if (!checkAuth()) return;
        // arrayRemove removes every copy of the id from items.
        db.collection("purchased").document(Constant.DATA_USER_UUID).update("items", FieldValue.arrayRemove(uuidItem));
    }

    public void addFavorite(String uuidItem) {
        if (!checkAuth()) return;
        DocumentReference data = db.collection("favorites").document(Constant.DATA_USER_UUID);
        data.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        data.update("items", FieldValue.arrayUnion(uuidItem));
                    } else {
                        Map<String, Object> data = new HashMap<>();
                        data.put("items", new ArrayList<String>(Collections.singletonList(uuidItem)));
                        db.collection("favorites").document(Constant.DATA_USER_UUID).set(data, SetOptions.merge());
                    }
                }
            }
        });
    }


    public void removeFavorite(String uuidItem) {
        if (!checkAuth()) return;
        db.collection("favorites").document(Constant.DATA_USER_UUID).update("items", FieldValue.arrayRemove(uuidItem));
    }


    public void getFavorites(SQLiteDatabase db2, String table) {
        // No checkAuth here, so DATA_USER_UUID must already be set, as initBalance does before
        // initData calls this.
        db.collection("favorites").document(Constant.DATA_USER_UUID).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists() && document.contains("items")) {
                        // Each item becomes one inserted row; the caller's flush beforehand keeps
                        // rows from piling up across calls.
                        ArrayList<String> items = (ArrayList<String>) document.get("items");
                        for (int i = 0; i < Objects.requireNonNull(items).size(); i++) {
                            ContentValues values = new ContentValues();
                            values.put("uuid", items.get(i));
                            db2.insert(table, null, values);
                        }
                    }
                }
            }
        });
    }


    public void getPurchased(SQLiteDatabase db2, String table) {
        db.collection("purchased").document(Constant.DATA_USER_UUID).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists() && document.contains("items")) {
                        ArrayList<String> items = (ArrayList<String>) document.get("items");
                        for (int i = 0; i < Objects.requireNonNull(items).size(); i++) {
                            ContentValues values = new ContentValues();
                            values.put("uuid", items.get(i));
                            db2.insert(table, null, values);
                        }
                    }
                }
            }
        });
    }

    private Boolean checkAuth() {
        // Only tests that a user id has been stored; no Firebase sign-in state is checked.
        return Constant.DATA_USER_UUID != null;
    }


}
