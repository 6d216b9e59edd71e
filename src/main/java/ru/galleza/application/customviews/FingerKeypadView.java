/*
 * Compound view that inflates finger_keypad into itself and collects ten digit buttons plus a
 * fingerprint button. Callers give all digits one listener and the fingerprint button another, and
 * hide the fingerprint button in register mode.
 */
package ru.galleza.application.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ru.galleza.application.R;

public class FingerKeypadView extends RelativeLayout {

    private LayoutInflater inflater;
    private View view;
    private List<Button> numArray;
    private ImageButton finger;

    public FingerKeypadView(Context context) {
        super(context);
        // context must be set before init, because init reads it to get the inflater and the
        // package name.
        this.context = context;
        inflater = LayoutInflater.from(context);
        init();
    }

    private Context context;

    public FingerKeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = LayoutInflater.from(context);
        init();
    }

    public FingerKeypadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (li != null) {
            // attachToRoot is true, so the layout's children are added to this view.
            view = li.inflate(R.layout.finger_keypad, this,true);
        }

        numArray = new ArrayList<>();
        // Ids are looked up by name at run time: i = 3 looks up "num3", so each list index matches
        // its digit. A missing id leaves a null entry in the list.
        for(int i=0; i<=9; i++) {
            String buttonIdStr = "num" + i;
            int buttonId = getResources().getIdentifier(buttonIdStr, "id", context.getPackageName());
            Button button = (Button) view.findViewById(buttonId);
            numArray.add(button);
        }
        finger = (ImageButton) view.findViewById(R.id.finger);
    }

    /**
     * Any other value, including null, leaves the fingerprint button's visibility unchanged.
     */
    public void setViewMode(KeypadViewMode viewMode) {
        if(viewMode == KeypadViewMode.REGISTER_MODE) {
            finger.setVisibility(GONE);
        } else if(viewMode == KeypadViewMode.LOGIN_MODE) {
            finger.setVisibility(VISIBLE);
        }
    }

    public void setNumsListener(View.OnClickListener onClickListener) {
        // All ten buttons share one listener, which tells digits apart by the clicked view.
        for( Button button : numArray) {
            button.setOnClickListener(onClickListener);
        }
    }

    public void setFingerListener(View.OnClickListener onClickListener) {
        finger.setOnClickListener(onClickListener);
    }

    public List<Button> getNumArray() {
        return numArray;
    }

    public ImageButton getFinger() {
        return finger;
    }

    public enum KeypadViewMode {
        REGISTER_MODE, LOGIN_MODE
    }
}
