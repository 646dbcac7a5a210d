/*
 * Shows a queue's call strategy and lets the user change it. The current strategy appears in a
 * clickable row; tapping it opens StringPickerActivity with the strategy titles. The picked index
 * comes back in onActivityResult and is sent as a key-only QueueDTO through updateQueueDTO. A
 * ViewPager shows one QueueCallStrategyOptionFragment per selectable strategy, with a dot
 * indicator that follows the page. The selectable strategies are the enum values minus the first
 * and last, so picker index i and page position i both map to values()[i + 1].
 */
package se.valtatix.android.otg.activity.queue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.account.InternalApiDataReceiver;
import se.valtatix.android.otg.activity.StringPickerActivity;
import se.valtatix.android.otg.fragments.QueueCallStrategyOptionFragment;
import se.valtatix.android.otg.utils.QueueUtils;
import se.valtatix.api.internal.dto.QueueDTO;

public class QueueCallStrategyActivity extends QueueActivity {

    private static final Logger LOG = LoggerFactory.getLogger(QueueCallStrategyActivity.class);

    private View mCallStrategyOptionView;
    private View mSettingsPressArea;
    private PagerAdapter mPagerAdapter;
    private ViewPager mPager;
    /**
     * onPageSelected casts the children at page positions to ImageView, so it needs one ImageView
     * child per page, in page order.
     */
    private LinearLayout dotsContainer;
    /**
     * Index of the dot shown as active; starts at 0 to match the pager's initial page.
     */
    private int currentSelection;
    /**
     * Every GIF view in this list is stopped and cleared in onStop.
     */
    private List<GifImageView> gifs = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue_call_strategy);

        mCallStrategyOptionView = findViewById(R.id.call_strategy_option);
        mCallStrategyOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSelectRingStrategy();
            }
        });
        // Must follow the lookup of mCallStrategyOptionView, which setQueueInfo writes into; it
        // shows the intent's queue before the services are bound.
        setQueueInfo(mQueueDTO);


        dotsContainer = (LinearLayout)findViewById(R.id.dotsContainer);
        mPager = (ViewPager)findViewById(R.id.viewPager);
        mPagerAdapter = new QueueStrategyPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        currentSelection = 0;
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Example: moving from page 0 to page 2 turns dot 0 inactive, dot 2 active, and
                // sets currentSelection to 2.
                ImageView oldSelection = (ImageView)dotsContainer.getChildAt(currentSelection);
                ImageView newSelection = (ImageView)dotsContainer.getChildAt(position);
                currentSelection = position;

                oldSelection.setImageResource(R.drawable.viewpager_dot_inactive);
                newSelection.setImageResource(R.drawable.viewpager_dot_active);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void startSelectRingStrategy() {
        List<String> options = new ArrayList<>();
        // Starts at 1 and stops before the last value, skipping both ends of the enum. If the enum
        // had six values, the picker would get values 1 to 4 as four titles, and picker index 0
        // would mean values()[1].
        for (int i = 1; i < QueueDTO.QueueCallStrategy.values().length - 1; i++) {
            options.add(QueueUtils.titleForCallStrategy(this, QueueDTO.QueueCallStrategy.values()[i]));
        }

        String title = getString(R.string.select) + " " + getString(R.string.queue_call_strategy).toLowerCase();
        Intent selectRingStrategyIntent = new Intent(this, StringPickerActivity.class);
        // Preselects the title of the strategy currently held in mQueueDTO.
        selectRingStrategyIntent.putExtra("SELECTED_STRING", QueueUtils.titleForCallStrategy(this, mQueueDTO.getQueueCallStrategy()));
        selectRingStrategyIntent.putExtra("SELECTABLE_STRINGS", (ArrayList)options);
        selectRingStrategyIntent.putExtra("TITLE", title);
        selectRingStrategyIntent.putExtra("EDITABLE", mQueueDTO.getEditable());
        // Request code 1 is the only one onActivityResult acts on.
        startActivityForResult(selectRingStrategyIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // A missing index yields -1 and is ignored. Otherwise the +1 undoes the skipped
                // first enum value, matching the picker's list.
                int index = data.getIntExtra("SELECTED_INDEX", -1);
                if (index != -1) {
                    updateCallStrategy(QueueDTO.QueueCallStrategy.values()[index + 1]);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        for (GifImageView gif: gifs) {
            gif.stopAnimation();
            gif.clear();
        }
    }

    private void updateCallStrategy(QueueDTO.QueueCallStrategy callStrategy) {
        // mQueueDTO is not changed here; the new strategy is shown only when updateQueueDTO gets
        // the server's queue back and calls setQueueInfo.
        QueueDTO queueDTO = createEmptyQueueWithKeyFromQueueDTO(mQueueDTO);

        queueDTO.setQueueCallStrategy(callStrategy);
        updateQueueDTO(queueDTO);
    }

    @Override
    protected void initActionBar(QueueDTO queueDTO, boolean success) {
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);

        View customActionBar = getLayoutInflater().inflate(R.layout.ab_activity_custom, null);
        View backPressArea = customActionBar.findViewById(R.id.back_press_area);
        ImageView backImage = (ImageView) customActionBar.findViewById(R.id.actionbar_back_image);
        backImage.setVisibility(View.VISIBLE);
        View.OnClickListener goBackListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QueueCallStrategyActivity.this.onBackPressed();
            }
        };
        backImage.setOnClickListener(goBackListener);
        backPressArea.setOnClickListener(goBackListener);

        TextView actionbarText = (TextView) customActionBar.findViewById(R.id.actionbar_lvl2_text);
        actionbarText.setText(R.string.queue_call_strategy);
        TextView operatorNote = (TextView) customActionBar.findViewById(R.id.actionbar_operator_note);
        operatorNote.setVisibility(View.GONE);

        mSettingsPressArea = customActionBar.findViewById(R.id.edit_press_area);
        // INVISIBLE rather than GONE, so the edit area keeps its space in the bar while not being
        // shown.
        mSettingsPressArea.setVisibility(View.INVISIBLE);

        mActionBar.setCustomView(customActionBar);
        mActionBar.setDisplayShowCustomEnabled(true);
        // Assumes the action bar is backed by a Toolbar. Zeroing its content insets lets the
        // custom view start at the left edge.
        Toolbar parent = (Toolbar) mActionBar.getCustomView().getParent();
        parent.setContentInsetsAbsolute(0, 0);

        updateOfflineStatus(!success);
    }

    @Override
    protected InternalApiDataReceiver initializeDataReceiver() {
        // Redraws from the queue already held in mQueueDTO whenever a queue update is broadcast;
        // the tag is not used.
        return new InternalApiDataReceiver() {
            @Override
            protected void updateQueue(String tag) {
                    setQueueInfo(mQueueDTO);
            }
        };
    }

    @Override
    protected void setQueueInfo(QueueDTO queueDTO) {
        // Stored as current, so the picker's preselection and the next updateCallStrategy both
        // start from the latest queue drawn.
        mQueueDTO = queueDTO;
        QueueDTO.QueueCallStrategy value = queueDTO.getQueueCallStrategy();

        TextView key = (TextView) mCallStrategyOptionView.findViewById(R.id.key);
        key.setText(getString(R.string.queue_call_strategy));
        TextView valueTextView = (TextView) mCallStrategyOptionView.findViewById(R.id.value);
        valueTextView.setText(QueueUtils.titleForCallStrategy(this, value));
        valueTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void fetchAndUpdateCurrentContext() {

    }

    private class QueueStrategyPagerAdapter extends FragmentStatePagerAdapter {
        public QueueStrategyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            // Page position p shows values()[p + 1], the same offset the picker uses, passed to
            // the fragment as the enum's toString.
            bundle.putString("strategy", QueueDTO.QueueCallStrategy.values()[position + 1].toString());

            QueueCallStrategyOptionFragment fragment = new QueueCallStrategyOptionFragment();
            fragment.setArguments(bundle);

            return fragment;
        }


        @Override
        public int getCount() {
            // The first and the last strategy are not shown
            return QueueDTO.QueueCallStrategy.values().length  - 2;
        }
    }
}
