/*
 * Shows a contact form with phone, email and support-request fields and mirrors each edit into a
 * ContactViewModel scoped to this fragment. onCreateView inflates the layout, fetches the model,
 * seeds the phone and email fields from it and attaches one watcher per field that copies the
 * whole text into the model on every change. The public getters read those model values, so the
 * host can collect the form at any time after the view has been created.
 */
package com.lanralor.mobile.signin;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.lanralor.mobile.res.LayoutIds;
import com.lanralor.mobile.res.ViewIds;

/**
 * Fragment for entering contact details and a support request
 */
public final class ContactFragment extends Fragment {
    public static final Companion Companion = new Companion();
    /**
     * Null until onCreateView runs; the three getters dereference it, so calling them earlier
     * throws a NullPointerException.
     */
    private ContactViewModel viewModel;

    public final String getPhone() {
        return this.viewModel.getPhone();
    }

    public final String getSupportRequest() {
        return this.viewModel.getSupportRequest();
    }

    public final String getEmail() {
        return this.viewModel.getEmail();
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(LayoutIds.fragmentContact, viewGroup, false);
        // A provider keyed on this fragment returns the same model instance when the view is
        // rebuilt, for example after rotation, so typed values outlive the view.
        ViewModel model = new ViewModelProvider(this).get(ContactViewModel.class);
        this.viewModel = (ContactViewModel) model;
        final EditText editText = (EditText) view.findViewById(ViewIds.phoneEditText);
        // The text is set before the watcher is attached, so seeding the field does not echo back
        // into the model.
        editText.setText(this.viewModel.getPhone());
        editText.addTextChangedListener(new TextWatcher() {
            @Override // android.text.TextWatcher
            public void afterTextChanged(Editable editable) {
            }

            @Override // android.text.TextWatcher
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override // android.text.TextWatcher
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // onTextChanged receives the field's full current text, not just the changed span,
                // so the model always holds the complete value.
                ContactFragment.this.viewModel.setPhone(String.valueOf(charSequence));
            }
        });
        final EditText editText2 = (EditText) view.findViewById(ViewIds.emailEditText);
        editText2.setText(this.viewModel.getEmail());
        editText2.addTextChangedListener(new TextWatcher() {
            @Override // android.text.TextWatcher
            public void afterTextChanged(Editable editable) {
            }

            @Override // android.text.TextWatcher
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override // android.text.TextWatcher
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                ContactFragment.this.viewModel.setEmail(String.valueOf(charSequence));
            }
        });
        EditText editText3 = (EditText) view.findViewById(ViewIds.supportRequestEditText);
        editText3.addTextChangedListener(new TextWatcher() {
            @Override // android.text.TextWatcher
            public void afterTextChanged(Editable editable) {
            }

            @Override // android.text.TextWatcher
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override // android.text.TextWatcher
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                ContactFragment.this.viewModel.setSupportRequest(String.valueOf(charSequence));
            }
        });
        return view;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Creates the fragment with no arguments; all state comes from the view model once the
         * view is built.
         */
        public static ContactFragment newInstance() {
            return new ContactFragment();
        }
    }
}
