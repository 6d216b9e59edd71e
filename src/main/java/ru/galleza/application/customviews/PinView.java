/*
 * Four-dot PIN indicator inflated from code_dots, with dot1 to dot4 kept in order at indices 0 to
 * 3. Callers mark dots full, current or empty: colorDots and colorSizedDots take a count of
 * entered digits, colorCurrent and clearCurrent take a zero-based index, and colorDot empties the
 * dots after a count.
 */
package ru.galleza.application.customviews;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ru.galleza.application.R;

public class PinView extends RelativeLayout {

    private LayoutInflater inflater;
    private View view;
    private List<ImageView> dotArray;

    public PinView(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);
        init();
    }

    private Context context;

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = LayoutInflater.from(context);
        init();
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (li != null) {
            view = li.inflate(R.layout.code_dots, this,true);
        }

        dotArray = new ArrayList<>();
        // Names are 1-based and indices 0-based: dot1 ends up at index 0.
        for(int i=1; i<=4; i++) {
            String dotName = "dot" + i;
            int dotIdentifier = getResources().getIdentifier(dotName, "id", context.getPackageName());
            ImageView dotView = (ImageView) view.findViewById(dotIdentifier);
            dotArray.add(dotView);
        }
    }

    public List<ImageView> getDotArray() {
        return dotArray;
    }

    /**
     * Fills only the num-th dot (index num - 1) and leaves earlier dots as they are: num = 2 fills
     * index 1; num 0 or above 4 changes nothing.
     */
    public void colorDots(int num){
        if(dotArray.size() >= num){
            if (num > 0) {
                dotArray.get(num - 1).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.key_dot_full));
            }
        }
    }

    /**
     * Fills the first num dots: num = 3 fills indices 0 to 2. A count above 4 changes nothing at
     * all rather than filling all four.
     */
    public void colorSizedDots(int num){
        if(dotArray.size() >= num){
            for (int i = 0; i < num; i++){
                dotArray.get(i).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.key_dot_full));
            }
        }
    }

    /**
     * Index is zero-based; an index of 4 or more is ignored.
     */
    public void colorCurrent(int index){
        if(dotArray.size() > index){
            dotArray.get(index).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.key_dot_current));
        }
    }

    public void clearDots(){
        for(ImageView dot : dotArray){
            dot.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.key_dot_empty));
        }
    }

    /**
     * Empties the dots at num and num + 1 when they exist: num = 2 clears indices 2 and 3, num = 3
     * clears only 3, num = 4 clears nothing.
     */
    public void colorDot(int num){
        if(dotArray.size() >= num){
            if(dotArray.size() > num){
                dotArray.get(num).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.key_dot_empty));
            }
            if(dotArray.size() > num + 1){
                dotArray.get(num + 1).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.key_dot_empty));
            }
        }
    }

    public void clearCurrent(int index){
        if(dotArray.size() > index){
            dotArray.get(index).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.key_dot_empty));
        }
    }

}
