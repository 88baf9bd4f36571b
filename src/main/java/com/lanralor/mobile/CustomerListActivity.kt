/*
 * Shows the signed-in owner's customers as a list of company names, filters it as the user types
 * in the action-bar search, and returns the tapped row's id to the caller. onCreate queries the
 * customer provider for rows whose createdBy equals the session entity, newest lastUpdateDate
 * first, and wraps that cursor in the inner CursorAdapter. Each text change goes from
 * onQueryTextChange to the adapter's filter, which asks runQuery for a narrower cursor. A tap
 * finishes the activity with RESULT_OK and the row id in the "_id" extra.
 */
package com.lanralor.mobile

import android.app.Activity
import android.app.SearchManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.SearchView
import android.widget.SearchView.OnQueryTextListener
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

import com.lanralor.customer.model.CustomerProvider
import com.lanralor.customer.model.UserInfo
import com.lanralor.mobile.res.ColorIds
import com.lanralor.mobile.res.LayoutIds
import com.lanralor.mobile.res.MenuIds
import com.lanralor.mobile.res.ViewIds
import com.lanralor.mobile.util.DbLogger

class CustomerListActivity : AppCompatActivity(), OnQueryTextListener {
    private var searchMenuItem: MenuItem? = null
    private var searchView: SearchView? = null
    private var listView: ListView? = null
    private var adapter: CustomerCursorAdapter? = null
    private var customerSession: UserInfo? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.customerList)
        // The non-null assertion means the theme must provide an action bar, or onCreate throws
        // here.
        val actionBar = supportActionBar!!
        actionBar.setBackgroundDrawable(ColorDrawable(resources.getColor(ColorIds.primary)))
        actionBar.setDisplayHomeAsUpEnabled(false)
        window.setStatusBarColor(resources.getColor(ColorIds.primary))
        customerSession = UserInfo.getInstance(applicationContext)
        // The owner is bound into both the first query and every filter query, so the list never
        // shows rows from another createdBy value.
        val owner = customerSession?.entity
        val cr = contentResolver

        // The null projection returns all columns; CursorAdapter itself needs an "_id" column in
        // this cursor, and bindView reads companyName.
        val c = cr.query(CustomerProvider.contentUri, null, "createdBy=?", arrayOf(owner), "lastUpdateDate DESC")
        adapter = CustomerCursorAdapter(this, c)
        // Every filter pass swaps in the runQuery cursor, which matches on company name within the
        // same createdBy condition and ordering.
        adapter!!.setFilterQueryProvider { p ->
            runQuery(cr, p, owner)
        }
        listView = findViewById(ViewIds.customerListView)
        if (listView != null) {
            listView!!.adapter = adapter
        }
        if (listView != null) {
            // The id handed to this listener comes from the cursor's "_id" column, which is what
            // finishWithSelection sends back.
            listView!!.onItemClickListener = OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long -> finishWithSelection(this, parent, view, position, id) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuIds.customerList, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchMenuItem = menu.findItem(ViewIds.search)
        // The cast throws if the search menu item has no action view or one of another type.
        searchView = searchMenuItem?.actionView as SearchView
        searchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView!!.isSubmitButtonEnabled = true
        searchView!!.setOnQueryTextListener(this)
        return true
    }

    /**
     * Returning false leaves submit to the SearchView's default handling; the list is already
     * narrowed while typing.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        if (adapter != null) {
            // CursorAdapter's filter runs the query provider off the main thread, then swaps in
            // the new cursor and closes the old one.
            adapter!!.filter.filter(newText)
        }
        return true
    }

    inner class CustomerCursorAdapter(context: Context?, c: Cursor?) :
            CursorAdapter(context, c, 0) {
        override fun bindView(view: View, context: Context, cursor: Cursor) {
            val companyName = cursor.getString(cursor.getColumnIndexOrThrow("companyName"))
            (view as TextView).text = companyName
        }

        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            // simple_list_item_1 inflates to a single TextView, which is why bindView can cast the
            // row view directly.
            return LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_list_item_1, parent, false)
        }
    }

    companion object {
        private fun runQuery(cr: ContentResolver, constraint: CharSequence?, owner: String?): Cursor {
            DbLogger.logDebug("CustomerListActivity", "runQuery constraint:$constraint")
            val criteria = "companyName LIKE ? AND createdBy=?"
                // Only a trailing wildcard is added, so typing "Ac" gives the arguments "Ac%" and
                // the owner, matching "Acme" but not "Bacon".
                val where = arrayOf("$constraint%", owner)
            // The assertion turns a null cursor from the provider into an exception inside the
            // filter.
            return cr.query(
                    CustomerProvider.contentUri,
                    null,
                    criteria,
                    where,
                    "lastUpdateDate DESC"
            )!!
        }

        private fun finishWithSelection(customerListActivity: CustomerListActivity, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val result = Intent()
            result.putExtra("_id", id)
            // The result is set before finish so the calling activity receives the id when this
            // one closes.
            customerListActivity.setResult(Activity.RESULT_OK, result)
            customerListActivity.finish()
        }
    }
}
