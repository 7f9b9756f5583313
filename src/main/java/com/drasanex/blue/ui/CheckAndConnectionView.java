/*
 * Frame layout that shows one child at a time, either a check box or a progress spinner. The check
 * box is created once and reused when swapping back.
 */
package com.drasanex.blue.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class CheckAndConnectionView extends FrameLayout {
    Context context = null;
    CheckBox checkBox = null;
    /**
     * Adds no child here, so checkBox stays null until addCheckBox runs.
     */
    public CheckAndConnectionView(Context context) {
        super(context);
        this.context = context;
    }

    public CheckAndConnectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        addCheckBox();
    }

    public void addCheckBox(){
        removeAllViews();
        if(checkBox == null)
            checkBox = new CheckBox(context);
        addView(checkBox);
    }

    public void addProgress(){
        removeAllViews();
        addView(new ProgressBar(context));
    }

    /**
     * Reads the check box even while the spinner shows, since removeAllViews only detaches it.
     */
    public boolean isSelected(){
        return checkBox.isChecked();
    }
}
