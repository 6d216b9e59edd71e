/*
 * Shows the comment stored in the arguments in an alert with a colored title and a done button
 * that only dismisses it.
 */
package ru.galleza.application.app.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import ru.galleza.application.R;
import ru.galleza.application.utils.Common;

/**
 * Shows the comment of a result row.
 */
public class ShowCommentFragment extends AppCompatDialogFragment {

    /**
     * The simple class name, usable as a fragment tag.
     */
    public static final String TAG = ShowCommentFragment.class.getSimpleName();

    public static ShowCommentFragment newInstance(Context context, String comment) {
        Bundle args = new Bundle();
        // Storing the comment as an argument lets a recreated dialog still show it; a null comment
        // leaves the message empty.
        args.putString("comment", comment);
        ShowCommentFragment fragment = new ShowCommentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(Common.getColoredHtmlString(R.string.additional_info, getActivity()))
                .setMessage(getArguments().getString("comment"))
                .setPositiveButton(Common.getColoredHtmlString(R.string.done, getActivity()), null)
                .create();
    }
}
