/*
 * Builds an alert dialog from the info_dialog layout that shows one message, taken from a string
 * resource or a given string, as plain text or as HTML with clickable links. The static factories
 * set fields directly on a new instance. onCreateDialog then wires a close button, an optional
 * action button and their labels from those fields. After the first layout pass the dialog checks
 * whether the message fits and, if not, moves it into a scrolling text view.
 */
package ru.galleza.application.app.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.galleza.application.R;

public class InfoDialogFragment extends AppCompatDialogFragment {
    private int     messageResId;
    private boolean isHtml = false;
    private String  message;

    /**
     * Click handler for the close button; when null, the button just dismisses the dialog.
     */
    private View.OnClickListener    close           = null;
    private View.OnClickListener    action;

    /**
     * String resource ids for the button labels; -1 or 0 keeps the text from the layout.
     */
    private int     buttonText      = -1;
    private boolean showSecondButton= false;
    private int     closeButtonText = -1;

    public static AppCompatDialogFragment newInstance(int messageResId, boolean isHtml){
        InfoDialogFragment dialogFragment = new InfoDialogFragment();
        dialogFragment.messageResId = messageResId;
        dialogFragment.isHtml = isHtml;

        return dialogFragment;
    }

    public static AppCompatDialogFragment newInstance(String message, boolean isHtml){
        InfoDialogFragment dialogFragment = new InfoDialogFragment();
        dialogFragment.message = message;
        dialogFragment.isHtml = isHtml;

        return dialogFragment;
    }

    public static AppCompatDialogFragment newInstance(int messageResId, boolean isHtml, View.OnClickListener close){
        InfoDialogFragment dialogFragment = new InfoDialogFragment();
        dialogFragment.messageResId = messageResId;
        dialogFragment.isHtml = isHtml;

        dialogFragment.close = close;
        return dialogFragment;
    }

    public static AppCompatDialogFragment newInstance(int messageResId, int buttonText, boolean isHtml, View.OnClickListener close){
        InfoDialogFragment dialogFragment = new InfoDialogFragment();
        dialogFragment.messageResId = messageResId;
        dialogFragment.isHtml = isHtml;
        dialogFragment.buttonText = buttonText;
        dialogFragment.close = close;
        return dialogFragment;
    }

    /**
     * The only factory that sets an action listener and can show the second button.
     */
    public static AppCompatDialogFragment newInstance(
            int messageResId,
            int buttonText,
            int closeButtonText,
            boolean isHtml,
            boolean showSecondButton,
            View.OnClickListener action){
        InfoDialogFragment dialogFragment = new InfoDialogFragment();
        dialogFragment.messageResId = messageResId;
        dialogFragment.isHtml = isHtml;
        dialogFragment.buttonText = buttonText;
        dialogFragment.action = action;
        dialogFragment.closeButtonText = closeButtonText;
        dialogFragment.showSecondButton = showSecondButton;
        return dialogFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the message and label fields so onCreateDialog can restore them after the
        // fragment is recreated.
        outState.putInt("messageResId", messageResId);
        outState.putBoolean("isHtml", isHtml);
        outState.putString("message", message);
        outState.putInt("buttonText", buttonText);
        outState.putInt("closeButtonText", closeButtonText);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved values win, and the current field values serve only as defaults for missing keys.
        if (savedInstanceState != null) {
            messageResId = savedInstanceState.getInt("messageResId", messageResId);
            isHtml = savedInstanceState.getBoolean("isHtml", isHtml);
            message = savedInstanceState.getString("message", message);
            buttonText = savedInstanceState.getInt("buttonText", buttonText);
            closeButtonText = savedInstanceState.getInt("closeButtonText", closeButtonText);
        }
        View viewLayout = LayoutInflater.from(getActivity()).inflate(R.layout.info_dialog, null, false);
        final View viewCloseLayout = viewLayout.findViewById(R.id.close_button_layout);
        View viewCloseButton = viewLayout.findViewById(R.id.textView20);
        View viewActionButton = viewLayout.findViewById(R.id.textView21);
        final ScrollView viewScroll = (ScrollView) viewLayout.findViewById(R.id.scroll_view);
        final TextView viewText = (TextView) viewLayout.findViewById(R.id.info_text);
        final TextView viewTextScroll = (TextView) viewLayout.findViewById(R.id.info_text_in_scroll);

        if (close != null)
            viewCloseButton.setOnClickListener(close);
        else
            viewCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

        if (action != null)
            viewActionButton.setOnClickListener(action);

        if (showSecondButton)
            viewActionButton.setVisibility(View.VISIBLE);
        else
            viewActionButton.setVisibility(View.GONE);

        // Both -1 and 0 leave the layout's own label in place.
        if (buttonText != -1 && buttonText != 0)
            ((TextView) viewActionButton).setText(buttonText);
        if (closeButtonText != -1 && closeButtonText != 0)
            ((TextView) viewCloseButton).setText(closeButtonText);

        setText(viewText);

        // after layout, switch to the scrollable text if the message does not fit
        viewLayout.post(new Runnable() {
            @Override
            public void run() {
                // Height the text would need. For example, 12 lines of 40 pixels give 480, which
                // on a 300-pixel text view means the text does not fit.
                int realSize = viewText.getLineCount() * viewText.getLineHeight();
                boolean shouldScroll = false;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewCloseLayout.getLayoutParams();
                // A close layout shorter than its declared height also means the content was
                // squeezed.
                if (realSize > viewText.getHeight() || viewCloseLayout.getHeight() < params.height)
                    shouldScroll = true;

                if (shouldScroll){
                    viewScroll.setVisibility(View.VISIBLE);
                    viewText.setVisibility(View.GONE);
                    // Fills the scrolling view; message was already resolved by the first setText,
                    // so no second resource lookup happens.
                    setText(viewTextScroll);
                    // Anchor 0 removes the BELOW rule, and the close layout is pinned to the
                    // bottom of the parent instead.
                    params.addRule(RelativeLayout.BELOW, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(viewLayout);
        return builder.create();
    }

    /**
     * Resolves the resource id into message the first time it is needed and keeps it there, so
     * both text views and onSaveInstanceState see the same string.
     */
    private void setText(TextView textView){
        if (message == null) {
            message = getActivity().getString(messageResId);
        }
        if (!isHtml){
            textView.setText(message);
        }
        else {
            // HTML mode also installs LinkMovementMethod so links in the text respond to taps.
            textView.setText(Html.fromHtml(message));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
