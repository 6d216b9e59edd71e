/*
 * Composite card that inflates a user card layout into itself and switches its child views between
 * two arrangements. Each constructor stores the context and runs init, which inflates the layout
 * and caches the child views. setViewMode then shows either a plain name with a change-user link
 * and underline, or a name spinner with an info button. Callers fill and wire the children through
 * the getters, so init must have run before any getter or setViewMode is used.
 */
package ru.galleza.application.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import ru.galleza.application.R;
import ru.galleza.application.model.CardViewMode;

public class UserCardView extends RelativeLayout {

    private Context context;
    private LayoutInflater inflater;

    private RelativeLayout userCardView;

    private Spinner nameSpinner;
    private TextView nameTextView;

    private View underline;

    private TextView changeUserButton;

    private ImageButton nameInfoButton;

    private List<String> nameList;

    private View view;

    public UserCardView(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);

        init();
    }

    public UserCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = LayoutInflater.from(context);

        init();
    }

    public UserCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflater = LayoutInflater.from(context);

        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            // With attachToRoot true, the layout's children are added to this view and the
            // returned view is this view itself, so the lookups below search this card's own
            // subtree.
            view = inflater.inflate(R.layout.user_card_view, this, true);
        }

        userCardView = (RelativeLayout) view.findViewById(R.id.user_card_view);

        nameSpinner = (Spinner) view.findViewById(R.id.name_spinner);

        nameTextView = (TextView) view.findViewById(R.id.name);

        nameInfoButton = (ImageButton) view.findViewById(R.id.name_info);

        changeUserButton = (TextView) view.findViewById(R.id.change_user_text);

        underline = view.findViewById(R.id.underline);
    }

    /**
     * Any mode other than the two below, including null, leaves every child's visibility as it
     * was, so the visibilities set in the layout stay in effect.
     */
    public void setViewMode(CardViewMode cardViewMode) {
        if (cardViewMode == CardViewMode.LOYALTY_MODE) {
            nameSpinner.setVisibility(GONE);
            nameTextView.setVisibility(VISIBLE);
            nameInfoButton.setVisibility(GONE);
            changeUserButton.setVisibility(VISIBLE);
            underline.setVisibility(VISIBLE);
        } else if (cardViewMode == CardViewMode.PROFILE_MODE) {
            nameSpinner.setVisibility(VISIBLE);
            nameTextView.setVisibility(GONE);
            nameInfoButton.setVisibility(VISIBLE);
            changeUserButton.setVisibility(GONE);
            underline.setVisibility(GONE);
        }
    }

    /**
     * Returns the cached child so callers can set its adapter and listeners; the spinner is shown
     * only in PROFILE_MODE.
     */
    public Spinner getNameSpinnerView() {
        return nameSpinner;
    }

    public TextView getNameTextView() {
        return nameTextView;
    }

    public ImageButton getNameInfoButton() {
        return nameInfoButton;
    }

    public TextView getChangeUserButton() {
        return changeUserButton;
    }

    public View getUnderlineView() {
        return underline;
    }
}
