/*
 * Shows the stored light scenes in a swipeable list and lets the user add, pick and edit them,
 * handing each choice to the hosting ScreenHome activity. On view creation the scenes are loaded
 * from the content service, seeded with four local defaults if the list is empty, bound to a
 * SwipeListView and refreshed. A one-time, two-step guide overlay may then appear. The models in
 * mScenesList are the source of truth: every refresh goes through mHandler, which rebuilds the
 * adapter rows from them. Picking a row makes it the selected scene and sends its stored value to
 * the activity, while updateScene rewrites a scene's value in memory.
 */
package com.drasanex.blue.screens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.drasanex.blue.BlueConfiguration;
import com.drasanex.blue.BlueLogger;
import com.drasanex.blue.R;
import com.drasanex.blue.ui.CustomDialog;
import com.drasanex.blue.ui.DiscoSwitchButton;
import com.drasanex.blue.ui.NameInputTextWatcher;
import com.drasanex.blue.ui.ScenesAdapter;
import com.drasanex.blue.utils.GuidePreference;
import com.drasanex.common.CommonLogger;
import com.drasanex.common.models.SceneModel;
import com.drasanex.common.models.enums.LightSettingMode;
import com.drasanex.common.models.enums.SceneType;
import com.drasanex.common.models.enums.ShineMode;
import com.drasanex.common.services.impl.ServiceManager;
import com.drasanex.common.utils.BLECMDGenerator;
import com.drasanex.common.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScenesFragment extends ListFragment {

    private static final String TAG = ScenesFragment.class.getSimpleName();

    // own param
    private ScreenHome mContext;
    /**
     * Rows handed to ScenesAdapter, each map holding one SceneModel under
     * BlueConfiguration.SCENE_KEY; it is rebuilt from mScenesList on every refresh, so changes
     * made to it directly do not last.
     */
    private List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>(); //数据源
    private ScenesAdapter mScenesAdapter;
    /**
     * Scene models in display order; a clicked row's position indexes straight into this list,
     * which works only because data is built from it in the same order.
     */
    private List<SceneModel> mScenesList = new ArrayList<SceneModel>();
    private  SwipeListView mSwipeListView;

    // UI
    private ImageButton imgBtnAddScene;
    private ImageButton imgBtnSetDefaultColor;
    private DiscoSwitchButton switchButton;

    /**
     * Root view inflated in onCreateView; onViewCreated looks up the buttons and guide container
     * inside it.
     */
    private View mView;
    // Consts
    private static final int REFRESH_LIST = 0;
    private static final int UPDATE_COLOR = 1;
    private static final int UPDATE_FLOWING = 2;
    private static final int UPDATE_SUNSHINE = 3;

    /**
     * Key under which GuidePreference records that the guide overlay for this screen has already
     * been shown.
     */
    private static final String GUIDE_CLASS_NAME = "scenes_fragment";

    private FrameLayout guideFrameLayout;
    /**
     * Counts taps on the guide overlay: the first tap swaps in the second guide image, the second
     * hides it, and later taps change nothing visible.
     */
    private int guideFrameClickTime = 0;

    /**
     * Created with no explicit looper, so it runs on the thread that builds the fragment, normally
     * the main thread; list rebuilds, dialogs and delayed actions are posted through it.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_LIST:
                    // Clearing first keeps data a one-to-one copy of mScenesList; without it each
                    // refresh would append a second copy of every row.
                    data.clear();
                    for (SceneModel sm : mScenesList) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put(BlueConfiguration.SCENE_KEY, sm);
                        data.add(map);
                    }
                    // The adapter is notified only after the whole list is rebuilt, so it never
                    // draws a half-filled list.
                    mScenesAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

//===========================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment assumes ScreenHome hosts it; under any other activity this cast throws
        // ClassCastException.
        mContext = (ScreenHome)this.getActivity();
        mView = inflater.inflate(R.layout.screen_scenes, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // UI
        imgBtnAddScene = (ImageButton)mView.findViewById(R.id.scenes_btn_add);
        imgBtnSetDefaultColor = (ImageButton)mView.findViewById(R.id.scenes_btn_default_color);
        switchButton = (DiscoSwitchButton)mView.findViewById(R.id.disco_switch);

        // The scenes must be loaded and the adapter built before the refresh message is handled,
        // because the handler calls notifyDataSetChanged on mScenesAdapter.
        initScenesList();
        initListView();
        refreshScenesList();

        // Show Screen Guide page
        if(!GuidePreference.isScreenGuided(mContext, GUIDE_CLASS_NAME)){
            CommonLogger.d(TAG, "ScenesFragment is not Guided");
            // Marked as guided before the overlay is shown, so it appears only once even if the
            // user leaves without tapping through it.
            GuidePreference.setScreenGuided(mContext,GUIDE_CLASS_NAME);
            guideFrameLayout = (FrameLayout)mView.findViewById(R.id.scene_guide_container);
            guideFrameLayout.setBackgroundResource(R.drawable.scene_default_guide);
            guideFrameLayout.setVisibility(View.VISIBLE);
            guideFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideFrameClickTime += 1;
                    if(guideFrameClickTime == 1){
                        guideFrameLayout.setBackgroundResource(R.drawable.scene_add_guide);
                        guideFrameLayout.setVisibility(View.VISIBLE);
                    }else if(guideFrameClickTime == 2){
                        guideFrameLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
        // init all the OnClickListeners
        addOnClickListenerForButtons();
    }
    /**
     * Wires the add button, the default colour button and the disco switch; it runs at the end of
     * onViewCreated, after the views have been looked up.
     */
    private void addOnClickListenerForButtons(){
        imgBtnAddScene.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNameSceneDialog();
            }
        });

        imgBtnSetDefaultColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is sent until OK is pressed; Cancel only closes the dialog.
                        CustomDialog dialog = new CustomDialog.Builder(mContext).setTitle(mContext.getResources().getString(R.string.dialog_title_tips)).
                                setMessage(mContext.getResources().getString(R.string.scene_default_color_content)).
                                setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 设置默认色 DF
                                        mContext.write(BLECMDGenerator.getLightSettingCommand(LightSettingMode.DF));
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                        dialog.show();
                    }
                });
            }
        });

        switchButton.setOnChangedListener(new DiscoSwitchButton.OnChangedListener() {
            @Override
            public void OnChanged(DiscoSwitchButton wiperSwitch, boolean checkState) {
                // Only switching on has an effect: after 600 ms the host is asked to show the
                // disco view and then its content, while switching off is only logged.
                if (checkState == true) {
                    Log.d(TAG, "SwitchButton Checked State is true");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mContext.showDisco();
                            mContext.showContent();
                        }
                    },600);
                } else {
                    Log.d(TAG, "SwitchButton Checked State is false");
                }
            }
        });

    }
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the rows on every resume, so the current state of the models in mScenesList is
        // shown.
        refreshScenesList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /*****************************************************************
     *	  Custom Function ++++++
     *****************************************************************/
    private void createNameSceneDialog(){
        // Asks for a scene name and passes it to the host's saveScene. On failure a toast is shown
        // and the dialog stays open for another try; on success the list is refreshed and the
        // dialog closed.
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inputView = inflater.inflate(R.layout.dialog_content_input, null);
        final EditText et = (EditText)inputView.findViewById(R.id.dialog_content_edit);
        et.setText("");
        final CustomDialog dialog = new CustomDialog.Builder(mContext).setTitle(R.string.name_scene_title).setContentView(inputView).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(! mContext.saveScene(et.getText().toString())){
                    //创建失败
                    Toast.makeText(getActivity(),mContext.getResources().getString(R.string.scene_save_failed_tips),2000).show();
                }else{
                    refreshScenesList();
                    dialog.dismiss();
                }
            }
        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        // The watcher receives both the field and the dialog so it can react to typing.
        et.addTextChangedListener(new NameInputTextWatcher(et,dialog));
        dialog.show();
        // OK starts disabled while the field is still empty, so a blank name cannot be submitted
        // straight away.
        dialog.setOKEnable(false);
    }

    private void initScenesList(){
        // Loads the stored scenes. Only an empty, non-null list triggers seeding, and the seeds go
        // to the content service through addScene; mScenesList itself is not appended to here.
        mScenesList = ServiceManager.getContentService().getSceneList();
        if(mScenesList!= null && mScenesList.size() == 0){
            // Every seed gets a ShineMode ordinal as mode (RGB, RGB, SUNSHINE, FLOWING_COLOR), the
            // SceneType.LOCAL ordinal as status, sync id 0, a localized name, a fixed value
            // string, and starts unselected.
            SceneModel sm = new SceneModel();
            sm.setMode(ShineMode.RGB.ordinal());
            sm.setName(mContext.getResources().getString(R.string.scene_nature));
            sm.setStatus(SceneType.LOCAL.ordinal());
            sm.setSyncId(0);
            sm.setValue("0,255,0,75,,,,,,,,");
            sm.setSelected(false);
            ServiceManager.getContentService().addScene(sm);
            //
            SceneModel sm1 = new SceneModel();
            sm1.setMode(ShineMode.RGB.ordinal());
            sm1.setName(mContext.getResources().getString(R.string.scene_romantic));
            sm1.setSyncId(0);
            sm1.setStatus(SceneType.LOCAL.ordinal());
            sm1.setValue("255,171,0,75,,,,,,");
            sm1.setSelected(false);
            ServiceManager.getContentService().addScene(sm1);
            //
            SceneModel sm2 = new SceneModel();
            sm2.setMode(ShineMode.SUNSHINE.ordinal());
            sm2.setName(mContext.getResources().getString(R.string.scene_reading));
            sm2.setStatus(SceneType.LOCAL.ordinal());
            sm2.setSyncId(0);
            sm2.setValue("CLTMP 3971,98,,,,,");
            sm2.setSelected(false);
            ServiceManager.getContentService().addScene(sm2);
            //
            SceneModel sm3 = new SceneModel();
            sm3.setMode(ShineMode.FLOWING_COLOR.ordinal());
            sm3.setName(mContext.getResources().getString(R.string.scene_party));
            sm3.setStatus(SceneType.LOCAL.ordinal());
            sm3.setSyncId(0);
            sm3.setValue("0,255,0,0,100,2,,,,,;1,0,0,255,100,2,,,,,;2,0,255,0,100,2,,,,,;CB,,,,,,,,,,,,,,,,,,");
            sm3.setSelected(false);
            ServiceManager.getContentService().addScene(sm3);
        }
    }

    private void initListView() {
            // getListView must return a SwipeListView, so the layout has to declare one as the
            // fragment's list, or this cast fails.
            mSwipeListView = (SwipeListView) getListView();
            mScenesAdapter = new ScenesAdapter(getActivity(), data, mSwipeListView );

            //set the swipe mode
            mSwipeListView.setSwipeMode(3);
            //set the swipeAction
            mSwipeListView.setSwipeActionLeft(0);
            //set the number of offset pixels
            mSwipeListView.setOffsetLeft(UIUtils.convertDpToPixel(getActivity(), 150.0f) + getActivity().getWindowManager().getDefaultDisplay().getWidth() / 5 - 20);

            //set the animation time
            mSwipeListView.setAnimationTime(50);
            //set false for SwipeListView scrolling smoothly
            mSwipeListView.setSwipeOpenOnLongPress(false);
            mSwipeListView.setAdapter(mScenesAdapter);

            //监听事件
            mSwipeListView.setClickable(true);

            //滑动选中的listitem
            mSwipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
                super.onClickFrontView(position);
                // Position is taken as an index into mScenesList directly, which relies on the
                // rows mirroring that list.
                SceneModel sceneModel = mScenesList.get(position);
                sceneModel.setSelected(true);
                BlueLogger.d(TAG,sceneModel.getValue());

                // Deselection matches by name, so any other scene with the same name as the picked
                // one keeps its selected flag.
                for(SceneModel sm : mScenesList){
                    if(! sm.getName().equals(sceneModel.getName())){
                        sm.setSelected(false);
                    }
                }
                // Refreshes so the adapter redraws the new selection before the command goes out.
                refreshScenesList();
                final String value = sceneModel.getValue();
                // A scene with a null value is still selected but sends nothing; otherwise its
                // value goes to the host on a later pass of the main loop.
                if (value != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mContext.showSceneSetCommand(value);
                        }
                    });
                }
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                super.onStartOpen(position, action, right);
                // getChildAt takes an index among visible children, so the first visible position
                // is subtracted: list position 7 with position 5 at the top is child 2. The row's
                // back view is shown as the swipe starts.
                mSwipeListView.getChildAt(position - mSwipeListView.getFirstVisiblePosition()).findViewById(R.id.scenes_back).setVisibility(View.VISIBLE);
            }
            @Override
            public void onOpened(int position, boolean toRight) {
                super.onOpened(position, toRight);
                mSwipeListView.closeOpenedItems(position);
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
                super.onClosed(position, fromRight);
                // the row may not be available any more
                try {
                    // Hides the back view using the same visible-child index; any exception here
                    // is dropped.
                    mSwipeListView.getChildAt(position - mSwipeListView.getFirstVisiblePosition()).findViewById(R.id.scenes_back).setVisibility(View.INVISIBLE);
                } catch (Exception e) {

                }

            }
        });
    }

    /**
     * Rewrites the value of the scene called name (the last match if several share it) and
     * refreshes the list; only the in-memory model changes, and nothing goes to the content
     * service. The value is split on ';' into parts of the form prefix@value, and each part keeps
     * its prefix. A value containing CLTMP becomes "CLTMP color,brightness"; any other becomes
     * "r,g,b,brightness" from the colour's channels. A null name does nothing, and any exception
     * leaves the value as it was.
     */
    public void updateScene(String name, int brightness, int color){
        if(name != null){
            try {
                SceneModel sm = null;
                for(SceneModel cm : mScenesList){
                    if(cm.getName().equals(name)){
                        sm = cm;
                    }
                }
                String[] cmds =  sm.getValue().split(";");
                String val = "";
                String newCmd = "";
                for (String cmd : cmds) {
                    val = cmd.split("@")[1];
                    String mac = cmd.split("@")[0];
                    if (val.contains("CLTMP")) {
                        val = "CLTMP " + color + "," + brightness;
                    } else {
                        int r = Color.red(color);
                        int g = Color.green(color);
                        int b = Color.blue(color);
                        val = r + "," + g + "," + b + "," + brightness;
                    }
                    // 补全到18位的cmd 指令

                    while(val.length() < 18){
                        val += ",";
                    }
                    // Each rebuilt part ends in ';', including the last one.
                    newCmd += mac + "@" + val + ";";
                }
                BlueLogger.d(TAG,"new value ==" + newCmd);
                sm.setValue(newCmd);
                refreshScenesList();
            }catch (Exception e){

            }
        }
    }

    private void refreshScenesList() {
        // Every refresh goes through the handler, so the rebuild and adapter notification run on
        // its thread after the current callback returns.
        mHandler.sendEmptyMessage(REFRESH_LIST);
    }

    /**
     * Triggers switchButton's click handling from outside the fragment.
     */
    public void switchButtonPerformClick(){
        switchButton.performClick();
    }
}
