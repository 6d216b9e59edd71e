/*
 * Variant of the user card that inflates a layout with a birth date row and fixes the child
 * visibilities once at construction instead of switching modes. Each constructor stores the
 * context and calls init, which inflates the layout into this view and caches the children. It
 * then shows the name spinner, info button, birth date row and underline, and hides the plain name
 * and change-user link. Callers then fill in the spinner and birth date text through the getters.
 */
package ru.galleza.application.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import ru.galleza.application.R;

public class UserCardViewWithDate extends RelativeLayout {

    private Context context;
    private LayoutInflater inflater;

    private RelativeLayout userCardView;

    private Spinner nameSpinner;
    private TextView nameTextView;

    private LinearLayout birthDateContainer;
    private TextView birthDateTextView;

    private View underline;

    private TextView changeUserButton;

    private ImageButton nameInfoButton;

    private List<String> nameList;

    private View view;

    public UserCardViewWithDate(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);

        init();
    }

    public UserCardViewWithDate(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = LayoutInflater.from(context);

        init();
    }

    public UserCardViewWithDate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflater = LayoutInflater.from(context);

        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            // Attaching to this view makes the returned view this view, so the children found
            // below all lie inside this card.
            view = inflater.inflate(R.layout.user_card_view_with_date, this, true);
        }

        userCardView = (RelativeLayout) view.findViewById(R.id.user_card_view);

        nameSpinner = (Spinner) view.findViewById(R.id.name_spinner);

        nameTextView = (TextView) view.findViewById(R.id.name);

        nameInfoButton = (ImageButton) view.findViewById(R.id.name_info);

        changeUserButton = (TextView) view.findViewById(R.id.change_user_text);

        birthDateContainer = (LinearLayout) view.findViewById(R.id.birth_date_container);
        birthDateTextView = (TextView) view.findViewById(R.id.birth_date);

        underline = view.findViewById(R.id.underline);

        //init ui
        nameSpinner.setVisibility(VISIBLE);
        // There is no mode switch here, so these settings hold unless a caller changes visibility
        // through the getters; unlike UserCardView, the underline stays visible alongside the
        // spinner.
        nameTextView.setVisibility(GONE);
        nameInfoButton.setVisibility(VISIBLE);

        changeUserButton.setVisibility(GONE);

        // The container is made visible rather than the text view, so everything in the birth date
        // row shows together.
        birthDateContainer.setVisibility(VISIBLE);

        underline.setVisibility(VISIBLE);
    }

    public Spinner getNameSpinnerView() {
        return nameSpinner;
    }

    public TextView getNameTextView() {
        return nameTextView;
    }

    /**
     * Exposes the birth date text so callers can set the displayed date; its row is visible from
     * construction.
     */
    public TextView getBirthDateTextView() {
        return birthDateTextView;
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
