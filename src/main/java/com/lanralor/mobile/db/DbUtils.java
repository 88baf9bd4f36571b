package com.lanralor.mobile.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for turning parameter lists into batched IN clauses, copying JSON to and from
 * ContentValues or plain objects by field name, and running batched deletes.
 */
public class DbUtils {
    /**
     * Split an array of parameters into batches of IN clauses with matching
     * argument arrays
     * @param params values to be bound into the IN clauses
     * @param whereClauses List of WHERE clauses to be populated from input params
     * @param whereArgs List of whereArgs to be populated from input params
     */
    public static void buildInClauses(String[] params,
            ArrayList<String> whereClauses, ArrayList<String[]> whereArgs) {
        // Cap on placeholders per clause, so a long list becomes several queries. For example, 250
        // params give clauses of 100, 100 and 50 placeholders.
        int lim = 100;
        int inputRows = params.length;
        
        /*
         * Break up params into blocks of at most 100 and generate
         * IN clauses for each block.
         */
        while (inputRows > 0) {
            String[] rowSubset = new String[Math.min(inputRows, lim)];
            // The clause has no column name, so the caller's WHERE text must end with one.
            StringBuilder whereClause = new StringBuilder(" IN (");
            int pcount = 0;
            
            // Starts at the first value not yet consumed by earlier batches.
            for (int i = params.length - inputRows; i < params.length; i++) {
                rowSubset[pcount] = params[i];
                whereClause.append("?,");
                
                if (++pcount  >= lim)
                    break;
            }
            
            // Trim trailing comma and close parentheses
            whereClause.deleteCharAt(whereClause.length() - 1);
            whereClause.append(")");
            
            inputRows -= pcount;
            
            if (pcount > 0) {
                whereClauses.add(whereClause.toString());
                whereArgs.add(rowSubset);
            }
        }
    }
    
    /**
     * Returns a ContentValues object out of the provided json. If a class is
     * given, only its public and package-private fields are copied; otherwise
     * every key of the json is copied.
     * 
     * @param obj
     * @param clazz
     * @return
     */
    public static ContentValues jsonToContentValues(JSONObject obj, Class<?> clazz) {
        ContentValues vals = new ContentValues();
        
        if (clazz != null) {
            for (Field f : clazz.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Only fields whose modifiers are exactly public (1) or none (0) are copied.
                // Static, final, private or protected fields are skipped.
                if (mod == 1 || mod == 0) {
                    Class<?> type = f.getType();
                    
                    try {
                        // isNull is true for a missing key as well as JSON null, so either leaves
                        // the column out.
                        if (obj.isNull(f.getName()))
                            continue;
                        
                        // Field types other than these five are ignored. A value that cannot
                        // convert throws JSONException, which only skips that field.
                        if (type.equals(int.class) ||
                            type.equals(Integer.class)) {
                            vals.put(f.getName(), obj.getInt(f.getName()));
                        } else if (type.equals(double.class) ||
                                   type.equals(Double.class)) {
                            vals.put(f.getName(), obj.getDouble(f.getName()));
                        } else if (type.equals(boolean.class) ||
                                   type.equals(Boolean.class)) {
                            vals.put(f.getName(), obj.getBoolean(f.getName()));
                        } else if (type.equals(long.class) ||
                                   type.equals(Long.class)) {
                            vals.put(f.getName(), obj.getLong(f.getName()));
                        } else if (type.equals(String.class)) {
                            vals.put(f.getName(), obj.getString(f.getName()));
                        }
                    } catch (JSONException e) {
                        /* no value for field - keep going */
                    }
                }
            }
        } else {           
            // Copies by the runtime type of each value. Nested objects, arrays and JSON null are
            // dropped.
            for (Iterator keys = obj.keys(); keys.hasNext();) {
                String k = (String) keys.next();
                try {
                    Object val = obj.get(k);
                    if (val.getClass().equals(String.class)) {
                        vals.put(k, (String) val);
                    } else if (val.getClass().equals(Double.class) ||
                               val.getClass().equals(double.class)) {
                        vals.put(k, (Double) val);
                    } else if (val.getClass().equals(Long.class) ||
                               val.getClass().equals(long.class)) {
                        vals.put(k, (Long) val);
                    } else if (val.getClass().equals(int.class) ||
                               val.getClass().equals(Integer.class)) {
                        vals.put(k, (Integer) val);
                    } else if (val.getClass().equals(boolean.class) || 
                            val.getClass().equals(Boolean.class)) {
                        vals.put(k, (Boolean) val);
                    }
                } catch (JSONException e) {
                    // This should never happen since obj.keys() would not
                    // return a key that isnt present.
                }
            }
        }
        
        return vals;
    }

    /**
     * Returns an object out of the provided json, whose type is the given
     * class
     * 
     * @param json
     * @param clazz
     *            the type of object to return
     * @return
     */
    public static Object jsonToObject(JSONObject json, final Class<?> clazz)
            throws IllegalAccessException {
        Object o;
        try {
            // Needs a no-argument constructor the caller can reach. IllegalAccessException from
            // here is passed on to the caller.
            o = clazz.newInstance();
        } catch (InstantiationException e1) {
            throw new RuntimeException(e1);
        }
        
        for (Field f : clazz.getDeclaredFields()) {
            int mod = f.getModifiers();
            // Same modifier rule as jsonToContentValues, so both methods map the same set of
            // fields.
            if (mod == 1 || mod == 0) {
                Class<?> type = f.getType();
                
                try {
                    // Missing or null keys leave the field at the value set by the constructor.
                    if (json.isNull(f.getName()))
                        continue;

                    if (o != null) {
                        if (type.equals(int.class) ||
                            type.equals(Integer.class)) {
                            f.set(o, json.getInt(f.getName()));
                        } else if (type.equals(double.class) ||
                                   type.equals(Double.class)) {
                            f.set(o, json.getDouble(f.getName()));
                        } else if (type.equals(boolean.class) ||
                                   type.equals(Boolean.class)) {
                            f.set(o, json.getBoolean(f.getName()));
                        } else if (type.equals(long.class) ||
                                   type.equals(Long.class)) {
                            f.set(o, json.getLong(f.getName()));
                        } else if (type.equals(String.class)) {
                            f.set(o, json.getString(f.getName()));
                        }
                    }
                } catch (JSONException e) {
                    /* no value for field - keep going */
                }
            }
        }
        
        return o;
    }

    /**
     * Returns a JSONObject out of the provided java object
     * 
     * @param obj
     * @return
     */
    public static JSONObject objectToJson(Object obj)
            throws IllegalAccessException, JSONException {
        Class<?> clazz = obj.getClass();
        JSONObject json = new JSONObject();

        for (Field f : clazz.getDeclaredFields()) {
            int mod = f.getModifiers();
            // Same modifier rule as the JSON-reading methods, so round trips cover the same
            // fields.
            if (mod == 1 || mod == 0) {   
                
                Object val = f.get(obj);
                // putOpt leaves out null values, so null fields are absent from the result, not
                // written as JSON null.
                json.putOpt(f.getName(), val);
            }
        }
        
        return json;
    }

    /**
     * Runs a DELETE query on the ContentResolver against the given URI with the
     * provided whereClauses and whereArgs, which must be of the same length.
     * 
     * @param resolver
     * @param uri
     * @param where
     * @param whereClauses
     * @param whereArgs
     * @return
     */
    public static int batchDelete(ContentResolver resolver, Uri uri,
            String where, ArrayList<String> whereClauses,
            ArrayList<String[]> whereArgs) {
        int rowsAffected = 0;
        
        // whereArgs is read at the same index, so it must hold at least as many entries as
        // whereClauses.
        for (int i = 0; i < whereClauses.size(); ++i) {
            String whereClause = whereClauses.get(i);
            String[] cullRowIds = whereArgs.get(i);
            
            Log.d("LanralorDbUtils", "Performing " + uri + " delete, rows=" + cullRowIds.length);

            // Joined without a space. For example, a where of "_id" and a clause of " IN (?,?)"
            // give "_id IN (?,?)".
            rowsAffected += resolver.delete(uri, where + whereClause.toString(), cullRowIds);

            // This logs the running total, not the count for this batch.
            Log.d("LanralorDbUtils", rowsAffected + " rows affected");
        }
        
        return rowsAffected;
    }
}
