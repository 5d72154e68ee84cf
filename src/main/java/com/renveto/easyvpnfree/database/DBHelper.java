/*
 * Stores the VPN server list and its countries in a local SQLite database and returns one random
 * server on request. Servers arrive either as CSV lines of the public list (putLine, always in the
 * normal group) or as JSON objects (saveServer and its group variants). putLine also saves each
 * line's country through saveCountry, which keeps one row per code; JSON servers add no country,
 * so their countries come from saveListCountry or saveCountrySuperVip. The getRandomServer
 * variants filter by group and, for a country, by its short code, then rebuild a Server.
 * SERVER_KEYS, SERVER_COLUMNS, the two country indexes and the cursor indexes in getRandomServer
 * all rely on the same column order.
 */
package com.renveto.easyvpnfree.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renveto.easyvpnfree.model.Country;
import com.renveto.easyvpnfree.model.Server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Servers live in one table, each in one group (normal, local backup, vip, super vip); countries
 * live in another, once per code.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "vpn_servers.db";
    /**
     * Raising this runs onUpgrade on the next open, which drops both tables, so every stored
     * server and country is gone until the lists are loaded again.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_SERVERS = "servers";
    private static final String TABLE_COUNTRIES = "countries";

    private static final String KEY_ID = "_id";
    private static final String KEY_GROUP = "server_group";
    private static final String KEY_NAME = "name";
    private static final String KEY_CODE = "code";
    private static final String KEY_SCORE = "score";

    /**
     * Stored as-is in server_group and matched with = by the getRandomServer variants, so a row
     * saved under one group is only returned by the methods that ask for that group.
     */
    private static final String GROUP_NORMAL = "normal";
    private static final String GROUP_LOCAL_BACKUP = "local backup";
    private static final String GROUP_VIP = "vip";
    private static final String GROUP_SUPER_VIP = "super vip";

    /**
     * The score that marks a super VIP country.
     */
    public static final long SCORE_SUPER_VIP = -54L;

    /**
     * The columns of the public server list, in the order of its header line. The JSON server
     * objects use the same names as keys.
     */
    private static final String[] SERVER_KEYS = {
            "HostName", "IP", "Score", "Ping", "Speed", "CountryLong", "CountryShort",
            "NumVpnSessions", "Uptime", "TotalUsers", "TotalTraffic", "LogType", "Operator",
            "Message", "OpenVPN_ConfigData_Base64"
    };
    /**
     * The server table's columns, one for each entry of SERVER_KEYS at the same index.
     */
    private static final String[] SERVER_COLUMNS = {
            "host_name", "ip", "score", "ping", "speed", "country_long", "country_short",
            "num_vpn_sessions", "uptime", "total_users", "total_traffic", "log_type", "operator",
            "message", "config_data"
    };
    /**
     * Positions of CountryLong and CountryShort in SERVER_KEYS and SERVER_COLUMNS: putLine reads
     * the country from these values, and getRandomServerFromCountry takes its column name,
     * country_short, from index 6.
     */
    private static final int INDEX_COUNTRY_LONG = 5;
    private static final int INDEX_COUNTRY_SHORT = 6;

    /**
     * Opens nothing yet: SQLiteOpenHelper opens the file at the first getWritableDatabase or
     * getReadableDatabase call, and runs onCreate or onUpgrade then.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds _id, server_group, then one TEXT column per SERVER_COLUMNS entry in the same
        // order, so every value, numbers such as score and ping included, is kept as text.
        StringBuilder servers = new StringBuilder("CREATE TABLE " + TABLE_SERVERS + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_GROUP + " TEXT");
        for (String column : SERVER_COLUMNS) {
            servers.append(", ").append(column).append(" TEXT");
        }
        servers.append(")");
        db.execSQL(servers.toString());
        // The UNIQUE code is what makes the CONFLICT_IGNORE insert in saveCountry keep a single
        // row per code.
        db.execSQL("CREATE TABLE " + TABLE_COUNTRIES + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_NAME + " TEXT, "
                + KEY_CODE + " TEXT UNIQUE, "
                + KEY_SCORE + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onCreate uses plain CREATE TABLE, so both tables must be gone before it runs or it would
        // fail on the existing names.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNTRIES);
        onCreate(db);
    }

    /**
     * Stores one line of the public server list as a normal server, with its country. The
     * "*vpn_servers" and "*" lines, the "#HostName,..." header and rows without exactly one value
     * for each column are skipped.
     */
    public void putLine(String line) {
        if (line.startsWith("*") || line.startsWith("#")) {
            return;
        }
        // -1 keeps empty trailing values, so a row whose last columns are empty still counts them.
        String[] values = line.split(",", -1);
        // A row must split into exactly 15 values. Values are not unquoted, so a field holding a
        // comma, say in Message, gives 16 values and the row is dropped.
        if (values.length != SERVER_KEYS.length) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_GROUP, GROUP_NORMAL);
        for (int i = 0; i < SERVER_COLUMNS.length; i++) {
            contentValues.put(SERVER_COLUMNS[i], values[i]);
        }
        // Every call adds a new row; the same host stored twice is two rows.
        getWritableDatabase().insert(TABLE_SERVERS, null, contentValues);
        // Score 0 here never lowers a country already marked super VIP, because the conflicting
        // insert is ignored and no update runs for 0.
        saveCountry(values[INDEX_COUNTRY_LONG], values[INDEX_COUNTRY_SHORT], 0L);
    }

    /**
     * The public save variants only choose the group, and the group decides which getRandomServer
     * variant can later return the row.
     */
    public void saveServer(JSONObject server) {
        saveServer(server, GROUP_NORMAL);
    }

    public void saveServerLocalBackup(JSONObject server) {
        saveServer(server, GROUP_LOCAL_BACKUP);
    }

    public void saveServerVip(JSONObject server) {
        saveServer(server, GROUP_VIP);
    }

    public void saveServerSuperVip(JSONObject server) {
        saveServer(server, GROUP_SUPER_VIP);
    }

    /**
     * Missing keys are stored as empty strings.
     */
    private void saveServer(JSONObject server, String group) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_GROUP, group);
        for (int i = 0; i < SERVER_KEYS.length; i++) {
            // optString also turns non-string values into text, so a numeric Score of 123 is
            // stored as "123".
            contentValues.put(SERVER_COLUMNS[i], server.optString(SERVER_KEYS[i]));
        }
        getWritableDatabase().insert(TABLE_SERVERS, null, contentValues);
    }

    public void saveCountrySuperVip(String name, String code) {
        saveCountry(name, code, SCORE_SUPER_VIP);
    }

    /**
     * Each entry is an object {"name", "code"}. A null array saves nothing.
     */
    public void saveListCountry(JSONArray listCountry) {
        if (listCountry == null) {
            return;
        }
        for (int i = 0; i < listCountry.length(); i++) {
            // optJSONObject gives null for an entry that is not an object, which is skipped; an
            // object lacking name or code is saved with "" for it, and a later entry with an empty
            // code then counts as a duplicate.
            JSONObject country = listCountry.optJSONObject(i);
            if (country != null) {
                saveCountry(country.optString("name"), country.optString("code"), 0L);
            }
        }
    }

    /**
     * A code already stored keeps its row; saving it as super VIP marks that row super VIP.
     */
    private void saveCountry(String name, String code, long score) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_NAME, name);
        contentValues.put(KEY_CODE, code);
        contentValues.put(KEY_SCORE, score);
        db.insertWithOnConflict(TABLE_COUNTRIES, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        // Example: putLine stores (Japan, JP, 0); saveCountrySuperVip(Japan, JP) then has its
        // insert ignored, and this update sets the existing row's score to -54. After a fresh
        // insert the update rewrites the same value.
        if (score == SCORE_SUPER_VIP) {
            ContentValues superVip = new ContentValues();
            superVip.put(KEY_SCORE, SCORE_SUPER_VIP);
            db.update(TABLE_COUNTRIES, superVip, KEY_CODE + " = ?", new String[]{code});
        }
    }

    /**
     * Every stored country once, ordered by name.
     */
    public ArrayList<Country> getUniqueCountries() {
        ArrayList<Country> countries = new ArrayList<>();
        // Sorted by the name column with SQLite's default text ordering; the projection order
        // fixes the cursor indexes 0 to 2 read below.
        Cursor cursor = getReadableDatabase().query(TABLE_COUNTRIES,
                new String[]{KEY_NAME, KEY_CODE, KEY_SCORE}, null, null, null, null, KEY_NAME);
        try {
            while (cursor.moveToNext()) {
                countries.add(new Country(cursor.getString(0), cursor.getString(1), cursor.getLong(2)));
            }
        } finally {
            cursor.close();
        }
        return countries;
    }

    public Server getRandomServer() {
        return getRandomServer(KEY_GROUP + " = ?", new String[]{GROUP_NORMAL});
    }

    public Server getRandomServerLocalBackup() {
        return getRandomServer(KEY_GROUP + " = ?", new String[]{GROUP_LOCAL_BACKUP});
    }

    public Server getRandomServerFromCountry(Country country) {
        return getRandomServerFromCountry(GROUP_NORMAL, country);
    }

    public Server getRandomServerFromCountryVip2(Country country) {
        return getRandomServerFromCountry(GROUP_VIP, country);
    }

    public Server getRandomServerFromCountrySuperVip(Country country) {
        return getRandomServerFromCountry(GROUP_SUPER_VIP, country);
    }

    private Server getRandomServerFromCountry(String group, Country country) {
        // Builds server_group = ? AND country_short = ?; the code is bound as an argument and
        // compared exactly, so "jp" does not match a row stored as "JP".
        return getRandomServer(KEY_GROUP + " = ? AND " + SERVER_COLUMNS[INDEX_COUNTRY_SHORT] + " = ?",
                new String[]{group, country.getCountryCode()});
    }

    /**
     * One matching server picked at random, or null when none matches.
     */
    private Server getRandomServer(String selection, String[] selectionArgs) {
        // ORDER BY RANDOM() with a limit of 1 gives each matching row the same chance, so a host
        // stored twice is twice as likely to be picked.
        Cursor cursor = getReadableDatabase().query(TABLE_SERVERS, SERVER_COLUMNS, selection,
                selectionArgs, null, null, "RANDOM()", "1");
        try {
            // No matching row gives null, for example a country with no server in the asked group;
            // callers must check for it.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The indexes follow SERVER_COLUMNS.
            Server server = new Server();
            server.setHostName(cursor.getString(0));
            server.setIp(cursor.getString(1));
            server.setScore(cursor.getString(2));
            server.setPing(cursor.getString(3));
            server.setSpeed(cursor.getString(4));
            server.setCountryLong(cursor.getString(5));
            server.setCountryShort(cursor.getString(6));
            server.setNumVpnSessions(cursor.getString(7));
            server.setUptime(cursor.getString(8));
            server.setTotalUsers(cursor.getString(9));
            server.setTotalTraffic(cursor.getString(10));
            server.setLogType(cursor.getString(11));
            server.setOperator(cursor.getString(12));
            server.setMessage(cursor.getString(13));
            server.setConfigData(cursor.getString(14));
            return server;
        } finally {
            cursor.close();
        }
    }

    public void clearListCountry() {
        // A null where clause deletes every row; AUTOINCREMENT ids keep counting up afterwards
        // rather than restarting.
        getWritableDatabase().delete(TABLE_COUNTRIES, null, null);
    }

    public void clearListServer() {
        // Empties all groups at once, local backup, vip and super vip included.
        getWritableDatabase().delete(TABLE_SERVERS, null, null);
    }

    public long countryCount() {
        // queryNumEntries counts every row, so serverCount adds up all groups.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_COUNTRIES);
    }

    public long serverCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_SERVERS);
    }
}
