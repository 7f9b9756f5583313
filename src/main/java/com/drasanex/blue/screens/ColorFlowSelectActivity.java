/*
 * Lets the user pick colors from a grid backed by ChooseColorAdapter and shows each pick as a
 * small circle in a row. The picks go back to the caller with result code 100. The adapter's
 * listener keeps the circle row, the hint view and the confirm button in step with the selection.
 * Confirm returns the adapter's list under "select", while back and the back key return null under
 * the same key.
 */
package com.drasanex.blue.screens;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drasanex.blue.R;
import com.drasanex.blue.ui.ChooseColorAdapter;
import com.drasanex.blue.ui.ChooseColorAdapter.ColorSelectedListener;
import com.drasanex.blue.ui.CircleTextView;

import java.util.ArrayList;
import java.util.List;

public class ColorFlowSelectActivity extends Activity {

    private GridView chooseList;
    private ChooseColorAdapter adapter;
    private List<Integer> flag = new ArrayList<Integer>();
    private Button confirm;
    private RelativeLayout bottom;
    private CircleTextView s1, s2, s3, s4;
    private LayoutInflater mInflater;
    private View select_notice;
    private LinearLayout select_circle;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_colorflowselect);
        chooseList = (GridView) findViewById(R.id.choose_color_list);
        bottom = (RelativeLayout) findViewById(R.id.select_bottom);
        select_circle = (LinearLayout) findViewById(R.id.selcet_circle_view);
        select_notice = findViewById(R.id.select_notice);
        mInflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Animates the bottom bar's children as the hint and the circle row swap visibility.
        bottom.setLayoutTransition(new LayoutTransition());
        adapter = new ChooseColorAdapter(this);
        // The listener reads confirm, which is assigned further down in onCreate, so no callback
        // may fire before that assignment.
        adapter.setSelectedListener(new ColorSelectedListener() {

            @Override
            public void onColorSelected(int position, List<Integer> colors) {
                if (colors.size()<1) {
                    select_notice.setVisibility(View.VISIBLE);
                    select_circle.setVisibility(View.GONE);
                } else {
                    select_notice.setVisibility(View.GONE);
                    select_circle.setVisibility(View.VISIBLE);
                }
                // Sizes 0, 1 and 5 or more fall here. Sizes 2 to 4 take the else branch.
                if (colors.size() <= 1
                        || colors.size() >= 5) {
                    confirm.setEnabled(false);
                    if (colors.size()<1) {
                        select_notice.setVisibility(View.VISIBLE);
                        select_circle.setVisibility(View.GONE);
                    }
                } else {
                    confirm.setEnabled(true);
                    select_circle.setVisibility(View.VISIBLE);
                    select_notice.setVisibility(View.GONE);
                }
                select_circle.addView(createCircleView(colors.get(position)));
            }

            @Override
            public void onColorRemoved(int position, List<Integer> colors) {
                if (colors.size()<1) {
                    select_notice.setVisibility(View.VISIBLE);
                    select_circle.setVisibility(View.GONE);
                } else {
                    select_notice.setVisibility(View.GONE);
                    select_circle.setVisibility(View.VISIBLE);
                }
                if (colors.size() <= 1
                        || colors.size() >= 5) {
                    confirm.setEnabled(false);
                } else {
                    confirm.setEnabled(true);
                }
                // Circles are added in pick order and removed by the same index, so the row's
                // child order must match the adapter's list order.
                select_circle.removeViewAt(position);
            }
        });
        chooseList.setAdapter(adapter);
        confirm = (Button) findViewById(R.id.ok);
        confirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                // The cast requires getSelected to return an ArrayList. Any other List type throws
                // ClassCastException.
                data.putIntegerArrayList("select", (ArrayList<Integer>) adapter.getSelected());
                getIntent().putExtras(data);
                // Both exits use code 100, so the caller tells confirm from back only by whether
                // "select" is null.
                setResult(100, getIntent());
                finish();
            }
        });

    }

    /**
     * v is never read, which lets onBackPressed call this with null.
     */
    public void back(View v) {
        adapter.getSelected();
        Bundle data = new Bundle();
        data.putIntegerArrayList("select", null);
        getIntent().putExtras(data);
        setResult(100, getIntent());
        finish();
    }

    @Override
    public void onBackPressed() {
        back(null);
        // The null result is already set by back before super runs, so the caller receives it.
        super.onBackPressed();
    }

    /**
     * The view is inflated with no parent, so its width, height and left margin are set here from
     * dimension resources.
     */
    private CircleTextView createCircleView(int color) {
        CircleTextView view = (CircleTextView) mInflater.inflate(
                R.layout.ui_colorflow_circleview, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(
                        R.dimen.screen_colorflow_circle_width),
                getResources().getDimensionPixelSize(
                        R.dimen.screen_colorflow_circle_hight));
        view.changeTextBg(color);
        layoutParams.leftMargin = getResources().getDimensionPixelSize(
                R.dimen.screen_colorflow_circle_left);
        view.setLayoutParams(layoutParams);
        return view;
    }
}
