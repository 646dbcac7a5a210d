/*
 * Shows data as expandable groups inside a swipe-to-refresh container and remembers, across app
 * starts, which groups the user collapsed. onCreate builds the adapter and registers it both as
 * the base class's search filter target and as the source of item actions. onCreateView then wires
 * child clicks, group expand and collapse, and scrolling to that adapter. Pull-to-refresh sends
 * requestRefresh with the fragment type to the host activity, and the activity ends the spinner by
 * calling setRefreshed. Collapsed group titles are kept in shared preferences under one key:
 * changeCollapsedGroups writes them and expandAll, which filteredList also calls, reads them.
 */
package se.valtatix.android.otg.fragments;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.data.Listable;
import se.valtatix.android.otg.data.ListableGroup;
import se.valtatix.android.otg.data.ValtatixExpandableAdapter;
import se.valtatix.android.otg.fragments.listeners.ValtatixListener;
import se.valtatix.android.otg.utils.Utils;

public class ValtatixExpandableFragment extends ValtatixFragment implements SwipeRefreshLayout.OnRefreshListener, ValtatixListener {

    private static final Logger LOG = LoggerFactory.getLogger(ValtatixExpandableFragment.class);

    private SwipeRefreshLayout swipeContainer;
    /**
     * Starts true so the first view opens with the refresh spinner showing until setRefreshed
     * runs; once it is cleared, a view created later comes up without the spinner.
     */
    private boolean startUpLoading = true;

    private ExpandableListView mListView;
    /**
     * Set once in onCreate, and every other member reads the adapter through this reference, so it
     * is null before onCreate has run.
     */
    private AtomicReference<ValtatixExpandableAdapter> mAdapter = new AtomicReference<>();

    /**
     * Used when no type is given; such a fragment asks for COLLEAGUES refreshes.
     */
    public ValtatixExpandableFragment() {
        typeOfFragment = FragmentType.COLLEAGUES;
    }

    public ValtatixExpandableFragment(FragmentType fragmentType) {
        typeOfFragment = fragmentType;
    }

    public void setFragmentType(FragmentType fragmentType) {
        typeOfFragment = fragmentType;
    }

    public FragmentType getFragmentType() {
        return typeOfFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // The fragment registers itself as the adapter's click listener so that adapter actions
        // reach actionForItem, and the same adapter becomes the search filter target in the base
        // class.
        ValtatixExpandableAdapter listAdapter = new ValtatixExpandableAdapter(getActivity());
        listAdapter.addItemClickedListener(this);
        mAdapter.set(listAdapter);
        setFilterable(mAdapter.get());

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LOG.debug("fragment.onCreateView", "We are in onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_valtatix_expandable_list, container, false);

        View searchItem = rootView.findViewById(R.id.search_header);
        setupSearchBar(searchItem, mListView);

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setColorSchemeResources(R.color.apptheme_base_color, R.color.white, R.color.apptheme_base_color, R.color.white);

        swipeContainer.setRefreshing(startUpLoading);

        mListView = (ExpandableListView) rootView.findViewById(R.id.fragment_valtatix_expandable_list);
        // Nested scrolling is only available from Lollipop on, so older versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mListView.setNestedScrollingEnabled(true);
        }


        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // A click is forwarded only when the host activity implements ValtatixListener and
                // the child is Listable. The child's data is cast to Serializable, so Listable
                // data must be Serializable.
                Object item = mAdapter.get().getChild(groupPosition, childPosition);

                ValtatixListener listener = null;

                if (getActivity() != null) {
                    if (getActivity() instanceof ValtatixListener) {
                        listener = (ValtatixListener) getActivity();
                    }
                }

                if (item != null && listener != null && item instanceof Listable) {
                    listener.infoForItem((Serializable) ((Listable) item).getData());
                }
                // Returning true marks every child click as handled, even one that forwarded
                // nothing.
                return true;
            }
        });

        mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                // Collapsing a group saves its title as hidden, and expanding it removes the title
                // again (see changeCollapsedGroups).
                changeCollapsedGroups(groupPosition, false);
            }
        });

        mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                changeCollapsedGroups(groupPosition, true);
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe refresh stays enabled only while the first visible row's top edge is at or
                // below the list top, or when the list has no rows. For example, a top of -12 px
                // disables it and a top of 0 enables it.
                int topRowVerticalPosition =
                        (mListView == null || mListView.getChildCount() == 0) ?
                                0 : mListView.getChildAt(0).getTop();
                swipeContainer.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        mListView.setAdapter(mAdapter.get());

        return rootView;
    }

    /**
     * Changes the stored set of groups that should be collapsed in the GUI on later app starts.
     * @param collapsedIndex Index of the group to change visibility on.
     * @param showGroup If true the group will be shown, false if it should be collapsed
     */
    private void changeCollapsedGroups(int collapsedIndex, boolean showGroup) {

        // Nothing is stored while the adapter is filtering, so expanding or collapsing filtered
        // results leaves the saved set untouched. The activity check is needed because the
        // preferences are read through it.
        if (getActivity() != null && mAdapter.get() != null && !mAdapter.get().isFiltering()) {

            SharedPreferences prefs = Utils.getSharedPreferences(getActivity());
            Object group = mAdapter.get().getGroup(collapsedIndex);

            if (group != null && group instanceof ListableGroup) {

                // Groups are identified by their title text, so two groups with the same title
                // share one saved state.
                Set<String> groups = prefs.getStringSet("tvx-collapsed-groups", null);
                // The set returned by SharedPreferences must not be modified in place
                if (groups != null) {
                    groups = new HashSet<>(groups);
                }
                SharedPreferences.Editor editor = prefs.edit();

                // Showing a group when no set is saved passes null to putStringSet, which the
                // editor treats as removing the key.
                if (showGroup) {
                    if (groups != null) {
                        groups.remove(((ListableGroup) group).getTitle().toString());
                    }
                } else {
                    if (groups == null) {
                        groups = new HashSet<>();
                    }
                    groups.add(((ListableGroup) group).getTitle().toString());
                }

                // commit writes synchronously on the calling thread, unlike apply.
                editor.putStringSet("tvx-collapsed-groups", groups);
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroyView() {
        LOG.debug("fragment.onDestroyView");
        super.onDestroyView();
    }

    public ValtatixExpandableAdapter getExpandableListAdapter() {
        return mAdapter.get();
        }

    @Override
    public void onRefresh() {
        ValtatixListener listener = null;
        if (getActivity() != null) {
            if (getActivity() instanceof ValtatixListener) {
                listener = (ValtatixListener) getActivity();
                }
            }
        if (listener != null) {
            listener.requestRefresh(typeOfFragment);
        }
    }

    /**
     * Can be called off the UI thread, because the spinner change is posted through runOnUiThread,
     * which runs it at once when already on that thread. startUpLoading is cleared even when there
     * is no activity or view yet, so a view created later starts without the spinner.
     */
    public void setRefreshed() {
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

    /**
     * Expands each group except those whose titles are saved as collapsed, and ignores the saved
     * set while filtering so that every match is shown. For groups A and B, with B saved and no
     * filter, only A is expanded. It never collapses a group, so one already expanded stays open.
     * Before onCreateView it does nothing.
     */
    public void expandAll(){
        if(mListView!=null){

            Set<String> collapsedGroups = null;
            if (getActivity() != null) {
                SharedPreferences prefs = Utils.getSharedPreferences(getActivity());
                collapsedGroups = prefs.getStringSet("tvx-collapsed-groups", null);
            }

            for(int i = 0; i < mAdapter.get().getGroupCount(); i++){

                boolean expand = true;
                if (collapsedGroups != null) {
                    Object group = mAdapter.get().getGroup(i);
                    boolean notFiltering = mAdapter.get() != null && !mAdapter.get().isFiltering();
                    if (notFiltering && (group != null && group instanceof ListableGroup && collapsedGroups.contains(((ListableGroup) group).getTitle().toString()))) {
                        expand = false;
                    }
                }

                if (expand) {
                    mListView.expandGroup(i);
                }
            }
        }
    }

    @Override
    public void actionForItem(Serializable object) {
        if (getActivity() instanceof ValtatixListener) {
            ((ValtatixListener) getActivity()).actionForItem(object);
        }
    }
    /**
     * Refresh, info and setting callbacks are ignored here; this fragment's refreshes go out
     * through onRefresh instead.
     */
    @Override
    public void requestRefresh(FragmentType requestType) {
        //DO NOTHING
    }

    @Override
    public void infoForItem(Serializable object) {
        //DO NOTHING
    }

    @Override
    public void filteredList() {
        expandAll();
    }

    @Override
    public void settingChanged(String setting) {
        //DO NOTHING
    }

    /**
     * The type is handed only to the constructor, and no arguments bundle is set.
     */
    public static Fragment newInstance(FragmentType type) {
        return new ValtatixExpandableFragment(type);
    }

}
