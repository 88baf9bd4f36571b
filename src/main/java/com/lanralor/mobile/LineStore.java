package com.lanralor.mobile;

import android.content.Context;
import android.database.Cursor;

import com.lanralor.customer.model.Line;
import com.lanralor.customer.model.LineProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads and manages lines belonging to a single work order.
 */
public class LineStore {

    /**
     * The work order's complete list of pricing lines
     */
    private List<Line> lines = new ArrayList<>();
    /**
     * Set once the first instance has loaded and never reset here. It only reports that some work
     * order has been loaded.
     */
    private static boolean loaded;
    private static LineStore instance;

    private LineStore(Context context, String workOrderNumber, String userName) {
        loadLines(context, workOrderNumber, userName);
        loaded = true;
    }

    /**
     * Only the first call loads. Later calls return the same instance with its original work order
     * and user and ignore their arguments; loadLines reloads for another one.
     */
    public static LineStore getInstance(Context context, String workOrderNumber, String userName) {
        if (instance == null) {
            instance = new LineStore(context, workOrderNumber, userName);
        }
        return instance;
    }

    /**
     * Iterates over a list of Line objects, returning the sum of their unit price multiplied by quantity
     *
     * @param lines the items whose prices to sum
     * @param retail true to sum retail prices, false to sum cost prices
     * @return the sum of (unitPrice * quantity) for each line in lines
     */
    public static double sumTotal(List<Line> lines, boolean retail) {
        // An empty list gives 0. With prices 12.5 × 2 and 4 × 3 the result is 37.0. When retail is
        // false, cost is used instead of price.
        double total = 0;
        int size = lines.size();
        for (int i = 0; i < size; i++) {
            Line line = lines.get(i);
            total += (retail ? line.getPrice() : line.getCost()) * line.getQuantity();
        }

        return total;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Finds the line in the loaded lines list for the work order whose ID matches <code>lineId</code>.
     *
     * @param lineId to find
     * @return the matching line, or null if not found
     */
    public Line findLine(long lineId) {
        // Linear scan. If ids repeat, the first match wins.
        for (Line line : lines) {
            if (line.getId() == lineId) {
                return line;
            }
        }
        return null;
    }

    public List<Line> getLines() {
        // Returns the store's own list, so caller changes affect the store and a later loadLines
        // clears what callers hold.
        return lines;
    }

    /**
     * Searches the work order lines list for the item whose; ID matches <code>lineId</code> parameter.
     *
     * @param lineId the ID of the line to search for
     * @return the index of the item, or -1 if not found
     */
    public int indexOfLine(long lineId) {
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            if (line.getId() == lineId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sums the unit price * quantity for all items in the work order line list
     *
     * @param retail true to include retail prices in the subtotal, false for cost prices
     * @return the sum
     */
    public double getTotal(boolean retail) {
        // Same sum as sumTotal, taken over the loaded lines.
        double total = 0;
        int size = lines.size();
        for (int i = 0; i < size; i++) {
            Line line = lines.get(i);
            total += (retail ? line.getPrice() : line.getCost()) * line.getQuantity();
        }

        return total;
    }

    /**
     * Clears the store and reloads pricing line items for the current work order Id and stores them for later retrieval
     *
     * @param context the Context from which to retrieve a ContentResolver
     * @param woId the work order number to which desired line items belong
     * @param user the ID string of the user who owns the lines
     */
    public void loadLines(Context context, String woId, String user) {
        // Cleared first so a reload replaces the lines instead of appending. A null cursor leaves
        // the store empty.
        lines.clear();
        List<String> queryArgs = new ArrayList<>(Arrays.asList(woId, user));
        String[] queryArgArray = queryArgs.toArray(new String[0]);
        // The work order match ignores case; the creator must match exactly. Rows come newest
        // lastUpdateDate first, and the list keeps that order.
        Cursor cursor = context.getContentResolver().query(LineProvider.contentUri, null, "workOrderId=? COLLATE NOCASE AND createdBy=?", queryArgArray, "lastUpdateDate DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns are read by position, so this depends on the provider's column order.
                long id = cursor.getLong(0);
                String createdBy = cursor.getString(5);
                long itemId = cursor.getLong(3);
                long bookId = cursor.getLong(2);
                String type = cursor.getString(4);
                String description = cursor.getString(1);
                int qty = cursor.getInt(6);
                double cost = cursor.getDouble(7);
                double price = cursor.getDouble(8);
                int isOption = cursor.getInt(9);
                long repairLineId = cursor.getLong(10);
                String createDate = cursor.getString(12);
                long lastUpdateId = cursor.getLong(13);
                String lastUpdatedBy = cursor.getString(14);
                String lastUpdateDate = cursor.getString(15);
                String creationDate = cursor.getString(16);
                int isManual = cursor.getInt(19);
                String bookLastUpdateId = cursor.getString(20);
                int status = cursor.getInt(17);
                String note = cursor.getString(18);
                // The user argument fills createdBy, which the query matched.
                Line line = new Line(
                        id,
                        bookId,
                        type,
                        description,
                        qty,
                        cost,
                        price,
                        isOption,
                        repairLineId,
                        user,
                        createDate,
                        lastUpdateId,
						lastUpdatedBy,
                        lastUpdateDate,
                        creationDate,
                        itemId,
                        createdBy,
                        isManual,
                        bookLastUpdateId,
                        status,
                        note);
                lines.add(line);
            }
            cursor.close();
        }
    }
}
