/*
 * Exposes the app's menu resource ids from R.menu as int constants, one field per menu resource,
 * set when the class loads.
 */
package com.lanralor.mobile.res;

/** Menu resource ids, each equal to its resource's id in the linked R class. */
public final class MenuIds {
    public static final int customerList = R.menu.customer_list;
    public static final int homeMenu = R.menu.home_menu;
    public static final int itemList = R.menu.item_list;
    public static final int menuNoteFilter = R.menu.menu_note_filter;
    public static final int menuNoteList = R.menu.menu_note_list;
    public static final int menuRequestSupport = R.menu.menu_request_support;
    /**
     * This field and the next keep the underscores of their resource names, unlike the camel case
     * fields above.
     */
    public static final int menu_video_chat_configuration = R.menu.menu_video_chat_configuration;
    public static final int menu_work_order = R.menu.menu_work_order;
}
