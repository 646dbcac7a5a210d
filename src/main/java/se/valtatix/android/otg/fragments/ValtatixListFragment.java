/*
 * Shows a flat, filterable list inside a swipe-to-refresh container, with an empty-list message
 * chosen by fragment type. onCreate restores the type from the arguments, builds the adapter,
 * hands it to the base class's search filter, and starts a handler loop that redraws the list.
 * onDestroyView stops that loop. Row clicks pass the row's data to the host activity's
 * infoForItem, pull-to-refresh sends requestRefresh with the type, and the activity stops the
 * spinner with setRefreshed.
 */
package se.valtatix.android.otg.fragments;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.data.Listable;
import se.valtatix.android.otg.data.ValtatixListAdapter;
import se.valtatix.android.otg.fragments.listeners.ValtatixListener;

public class ValtatixListFragment extends ValtatixFragment implements SwipeRefreshLayout.OnRefreshListener, ValtatixListener {

    private static final Logger LOG = LoggerFactory.getLogger(ValtatixListFragment.class);

    /**
     * Bundle key under which newInstance stores the type so that onCreate can read it back.
     */
    private static final String ARG_FRAGMENT_TYPE = "fragment_type";

    private SwipeRefreshLayout swipeContainer;
    /**
     * Hides the static field of the same name in ValtatixFragment and is never read here; the
     * search bar works with the parent's field.
     */
    private static String filterString = "";
    /**
     * Both constructors set this to true, so the first view opens with the spinner showing until
     * setRefreshed clears it.
     */
    private boolean startUpLoading = false;

    private Handler mHandler;
    private Runnable mTimerRunnable;

    private ListView mListView;

    private AtomicReference<ValtatixListAdapter> mAdapter = new AtomicReference<>();

    /**
     * Used when no type is given, and also when the system recreates the fragment; in that case
     * onCreate takes the type from the arguments instead of this CALL_LOG default.
     */
    public ValtatixListFragment() {
        typeOfFragment = FragmentType.CALL_LOG;
        startUpLoading = true;
    }

    public ValtatixListFragment(FragmentType fragmentType) {
        startUpLoading = true;
        typeOfFragment = fragmentType;
    }

    public FragmentType getFragmentType() {
        return typeOfFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments win over the constructor value, which keeps the type across recreation, when
        // only the no-argument constructor runs.
        if (args != null && args.getSerializable(ARG_FRAGMENT_TYPE) != null) {
            typeOfFragment = (FragmentType) args.getSerializable(ARG_FRAGMENT_TYPE);
        }

        ValtatixListAdapter listAdapter = new ValtatixListAdapter(getActivity());
        listAdapter.addItemClickedListener(this);
        mAdapter.set(listAdapter);
        setFilterable(mAdapter.get());

        //Redraw the list every few seconds.
        mHandler = new Handler();
        // Each run redraws the rows and schedules itself again, first after 1000 ms and then every
        // 3000 ms. The handler is bound to the thread that calls onCreate, so the redraws run on
        // that thread.
        mTimerRunnable = new Runnable()  {
            @Override
            public void run() {
                if (mAdapter.get() != null) {
                    mAdapter.get().notifyDataSetChanged();
                }
                mHandler.postDelayed(this, 3000);
            }
        };
        mHandler.postDelayed(mTimerRunnable, 1000);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.debug("We are in onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_valtatix_list, container, false);

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setColorSchemeResources(R.color.apptheme_base_color, R.color.white, R.color.apptheme_base_color, R.color.white);
        swipeContainer.setRefreshing(startUpLoading);

        mListView = (ListView) rootView.findViewById(R.id.fragment_valtatix_list);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mListView.setNestedScrollingEnabled(true);
        }

        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                // Listable rows are unwrapped to their data, and other rows are sent as they are.
                // Either way the value must be Serializable, since it is cast before infoForItem.
                Object item = mAdapter.get().getItem(position);

                if (item instanceof Listable) {
                    item = ((Listable) item).getData();
                }

                ValtatixListener listener = null;
                if (getActivity() != null) {
                    if (getActivity() instanceof ValtatixListener) {
                        listener = (ValtatixListener) getActivity();
                    }
                }
                if (item != null && listener != null) {
                    listener.infoForItem((Serializable) item);
                }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Same rule as in the expandable fragment: refresh is allowed only when the first
                // visible row's top is at or below 0, or there are no rows. For example, a top of
                // -8 px disables it.
                int topRowVerticalPosition =
                        (mListView == null || mListView.getChildCount() == 0) ?
                                0 : mListView.getChildAt(0).getTop();
                swipeContainer.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        // The search bar is set up after onCreate has registered the adapter, so restoring the
        // shared search text here filters this list right away.
        View searchItem = rootView.findViewById(R.id.search_header);
        setupSearchBar(searchItem, mListView);

        mListView.setAdapter(mAdapter.get());
        TextView emptyElement = (TextView) rootView.findViewById(R.id.emptyElement);
        // Only CALL_LOG gets the logged-calls message; every other type, NOT_SET included, shows
        // the voicemail message.
        if(typeOfFragment == FragmentType.CALL_LOG) {
            emptyElement.setText(getString(R.string.empty_logged_calls));
        }
        else {
            emptyElement.setText(getString(R.string.empty_voicemail));
        }
        // The list shows this view in place of rows whenever the adapter is empty, including when
        // a filter leaves no results.
        mListView.setEmptyView(rootView.findViewById(R.id.emptyElement));

        return rootView;
    }


    @Override
    public void onDestroyView() {
        LOG.debug("We are in onDestryView");
        super.onDestroyView();
        // Stops the redraw loop; without this, the handler would keep posting and touching the
        // adapter after the view is gone.
        mHandler.removeCallbacks(mTimerRunnable);
    }

    public ValtatixListAdapter getListAdapter(){
        return mAdapter.get();
    }

    //************************ REFRESH ************************//

    @Override
    public void onRefresh() {

        // Forwards the pull to the host activity together with this fragment's type. If the
        // activity is not a ValtatixListener, nothing else happens and the spinner keeps showing.
        if (getActivity() != null) {
            if (getActivity() instanceof ValtatixListener) {

                ValtatixListener listener = (ValtatixListener) getActivity();
                listener.requestRefresh(typeOfFragment);
            }
        }
    }

    public void setRefreshed() {
        // Can be called off the UI thread, because the spinner change is posted with
        // runOnUiThread. startUpLoading is cleared even when no view exists, so a later view
        // starts without the spinner.
        startUpLoading = false;
        if (getActivity() != null && swipeContainer != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeContainer.setRefreshing(false);

            }
            });
        }
    }

    public void setRefreshing() {
        if (getActivity() != null && swipeContainer != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeContainer.setRefreshing(true);
                }
                });
        }
    }

    //Search methods

    public boolean isSearchFieldFocused(){
        // As in the base class, this requires onCreateView to have run, since searchEditText is
        // null before that.
        return searchEditText.hasFocus();
    }

    public void setSearchFieldFocused(){
        searchEditText.requestFocus();
    }

    /**
     * Adapter actions arrive here because this fragment is the adapter's click listener, and they
     * go on to the host activity when it implements ValtatixListener.
     */
    public void actionForItem(Serializable object){
        if (getActivity() instanceof ValtatixListener) {
            ((ValtatixListener) getActivity()).actionForItem(object);
        }
    }

    public void requestRefresh(FragmentType requestType) {
        //DO NOTHING
    }

    public void infoForItem(Serializable object) {
        //DO NOTHING
    }

    @Override
    public void filteredList() {
        //DO NOTHING
    }

    @Override
    public void settingChanged(String setting) {
        //DO NOTHING
    }

    public static Fragment newInstance(FragmentType type) {
        // The type goes into both the constructor and the arguments bundle; the bundle copy is the
        // one that survives recreation.
        ValtatixListFragment fragment = new ValtatixListFragment(type);
        Bundle args = new Bundle();
        args.putSerializable(ARG_FRAGMENT_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

}
