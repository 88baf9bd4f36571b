/*
 * Shows caller-supplied HTML in a WebView inside an alert dialog, with an optional title and one
 * OK button. newInstance puts the title, id and HTML into the fragment arguments and keeps the
 * listener on the instance. onCreateDialog reads the title and HTML back from those arguments when
 * the dialog is built.
 */
package com.lanralor.mobile.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;

public class HtmlDialogFragment extends AlertDialogFragment {
    public static HtmlDialogFragment newInstance(int id, String htmlLocal, String title, DialogResponseListener listener) {
        HtmlDialogFragment htmlDialogFragment = new HtmlDialogFragment();

        Bundle args = new Bundle();
        args.putString("TITLE",title);
        args.putInt("ID", id);
        args.putString("HTML",htmlLocal);
        htmlDialogFragment.setArguments(args);
        // Only the strings and the id go into the arguments Bundle; the listener is held as a
        // field on this instance.
        htmlDialogFragment.listener = listener;
        return htmlDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String title = getArguments().getString("TITLE");
        final String html = getArguments().getString("HTML");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(LayoutIds.dialogHtml, null);
        WebView web = (WebView) view.findViewById(ViewIds.webView);
        web.getSettings().setSupportZoom(true);

        // With a null base URL and a null history URL, the string is loaded as in-memory content
        // decoded as UTF-8.
        web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        builder.setView(view);
        // A null or empty title leaves the dialog without title text.
        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);
        // The handler is empty, so pressing OK only closes the dialog.
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });


        // Create the AlertDialog object and return it
        return builder.create();
    }
}
