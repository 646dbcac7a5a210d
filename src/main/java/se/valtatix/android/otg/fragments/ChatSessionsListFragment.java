/*
 * Shows the user's chat sessions as a searchable, pull-to-refresh list inside a single-page
 * ViewPager, and opens a session in ChatMessageLogActivity when one is picked. onCreateView builds
 * the pager and its ChatAdapter, and the ChatAdapter constructor creates the shared mSessionList
 * adapter. The list page, with its swipe layout and search bar, is built when the pager
 * instantiates page 0. Session data arrives through update() or addChatSessions(), which do
 * nothing until onCreateView has run; the sessions are then sorted and wrapped into list items. A
 * pull-down asks the hosting activity for a refresh, and setRefreshed() or a fresh data set stops
 * the spinner.
 */
package se.valtatix.android.otg.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.ChatMessageLogActivity;
import se.valtatix.android.otg.activity.MainActivity;
import se.valtatix.android.otg.data.Listable;
import se.valtatix.android.otg.data.ValtatixListAdapter;
import se.valtatix.android.otg.dialog.EditChatSessionDialog;
import se.valtatix.android.otg.fragments.listeners.ValtatixListener;
import se.valtatix.api.internal.dto.ChatSessionDTO;

public class ChatSessionsListFragment extends ValtatixFragment {

    private static final Logger LOG = LoggerFactory.getLogger(ValtatixListFragment.class);

    /**
     * Shared list adapter, null until a ChatAdapter is constructed in onCreateView and replaced by
     * a new empty one each time the view is recreated.
     */
    private ValtatixListAdapter mSessionList = null;
    /**
     * Assigned only when the pager builds its list page, so it can still be null before that;
     * setRefreshed and setChatSessions check for this.
     */
    private SwipeRefreshLayout mSessionListSwipeRefresh;

    private ChatAdapter mChatAdapter;
    ViewPager mViewPager;


    /**
     * No-argument constructor, used by newInstance, tags the fragment with the CHAT type.
     */
    public ChatSessionsListFragment() {
        this.setFragmentType(FragmentType.CHAT);
    }

    public ChatSessionsListFragment(FragmentType type) {
        this.setFragmentType(type);
    }

    public static Fragment newInstance() {
        Fragment f = new ChatSessionsListFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LOG.debug("We are in onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        View newSessionButton = rootView.findViewById(R.id.chat_new_session);

        newSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewSession();
            }
        });

        mViewPager = (ViewPager) rootView.findViewById(R.id.chat_viewpager);
        // Creating the adapter here also creates a new, empty mSessionList, so after the view is
        // recreated the list stays empty until update() or addChatSessions() fills it again.
        mChatAdapter = new ChatAdapter();
        mViewPager.setAdapter(mChatAdapter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        LOG.debug("We are in onDestroyView");
        super.onDestroyView();
    }

    /**
     * Stops the pull-to-refresh spinner. The call is posted to the UI thread, so callers on other
     * threads can use it; it is skipped when the fragment has no activity or the list page has not
     * been built yet.
     */
    public void setRefreshed() {
        if (getActivity() != null && mSessionListSwipeRefresh != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSessionListSwipeRefresh.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Passes the session under the extra key DATA and starts the log activity with request code 1.
     */
    public void openChatSession(ChatSessionDTO chatSession) {
        Intent openChatSession = new Intent(getActivity(), ChatMessageLogActivity.class);
        openChatSession.putExtra("DATA", chatSession);
        startActivityForResult(openChatSession, 1);
    }

    /**
     * Synchronized on the fragment together with createNewSession. Calls made before onCreateView
     * are dropped by the mViewPager check. Each call replaces the whole list and moves the pager
     * back to its only page.
     */
    public synchronized void addChatSessions(List<ChatSessionDTO> chatSessions) {
        if (mViewPager != null) {
            mChatAdapter.setChatSessions(chatSessions);
            mViewPager.setCurrentItem(0);
        }
    }

    /**
     * Opens the edit dialog in create mode: a null session, owner rights, no delete option and the
     * user picker shown. The title string also serves as the dialog's fragment tag.
     */
    public synchronized void createNewSession() {
        ChatSessionDTO session = null;

        EditChatSessionDialog ecsd = new EditChatSessionDialog();
        Bundle bundle = new Bundle();

        bundle.putString(EditChatSessionDialog.DIALOG_EDIT_CHATSESSION_TITLE, getString(R.string.chat_create_session));
        bundle.putSerializable(EditChatSessionDialog.DIALOG_EDIT_CHATSESSION_CHATSESSION, session);
        bundle.putSerializable(EditChatSessionDialog.DIALOG_EDIT_CHATSESSION_OWNER, true);
        bundle.putSerializable(EditChatSessionDialog.DIALOG_EDIT_CHATSESSION_DELETE, false);
        bundle.putSerializable("DIALOG_SHOW_SELECT_USER_DIALOG", true);

        ecsd.setArguments(bundle);
        ecsd.show(getFragmentManager(), getString(R.string.chat_create_session));
    }

    /**
     * Refreshes the list from the service cache through ChatAdapter.update(); it is a no-op until
     * the view exists.
     */
    public void update() {
        if (mViewPager != null)
            mChatAdapter.update();
    }

    /**
     * Pager adapter with exactly one page that holds the session list; it also acts as the refresh
     * listener for that page's swipe layout.
     */
    protected class ChatAdapter extends PagerAdapter implements SwipeRefreshLayout.OnRefreshListener {
        EditText searchEditText;
        /**
         * Orders sessions newest first. Sessions whose latest message is null sort after those
         * that have one. Among sessions with a message, those with a null sent time sort last, and
         * two nulls compare equal. Example: lhs sent at 10:05 and rhs at 09:30 gives
         * rhs.compareTo(lhs) < 0, so lhs comes first.
         */
        public final Comparator<ChatSessionDTO> chatSessionComparator = new Comparator<ChatSessionDTO>() {
            @Override
            public int compare(ChatSessionDTO lhs, ChatSessionDTO rhs) {
                int ret = -1 ;
                // This test is false only when rhs has a latest message and lhs has none; ret then
                // stays -1, which puts lhs first.
                if (rhs.getLatestMessage() != null || lhs.getLatestMessage() == null) {
                    if (rhs.getLatestMessage() != null && lhs.getLatestMessage() == null) {
                        ret =  1;
                    } else if (rhs.getLatestMessage() == null && lhs.getLatestMessage() == null) {
                        ret =  0;
                    } else if (rhs.getLatestMessage().getSent() != null && lhs.getLatestMessage().getSent() != null) {
                        ret = rhs.getLatestMessage().getSent().compareTo(lhs.getLatestMessage().getSent());
                    } else if (rhs.getLatestMessage().getSent() != null) {
                        ret = 1;
                    } else if (lhs.getLatestMessage().getSent() == null) {
                        ret = 0;
                    }
                }
                return ret;
            }
        };

        /**
         * Current search text; it is kept across page rebuilds so the search box can be refilled.
         */
        String filterString = "";

        /**
         * Builds the list adapter and routes its item-action callback to dataSelected; the other
         * callbacks do nothing.
         */
        public ChatAdapter() {
            mSessionList = new ValtatixListAdapter(getActivity());
            mSessionList.addItemClickedListener(new ValtatixListener() {
                @Override
                public void requestRefresh(FragmentType requestType) {

                }

                @Override
                public void actionForItem(Serializable object) {
                    dataSelected(object);
                }

                @Override
                public void infoForItem(Serializable object) {

                }

                @Override
                public void filteredList() {

                }

                @Override
                public void settingChanged(String id) {

                }

            });
        }

        /**
         * Replaces the list contents. The list is cleared and invalidated first. The caller's list
         * is then sorted in place with chatSessionComparator, and each session is wrapped in a
         * ChatSessionListable. The adapter is notified once, and the spinner is stopped if the
         * swipe layout exists.
         */
        public void setChatSessions(List<ChatSessionDTO> chatSessions) {

            mSessionList.clear();
            mSessionList.notifyDataSetInvalidated();

            Collections.sort(chatSessions, chatSessionComparator);
            for (ChatSessionDTO chatSessionDTO : chatSessions) {
                Listable.ChatSessionListable csl = new Listable.ChatSessionListable(chatSessionDTO);
                mSessionList.addObject(csl);
            }
            mSessionList.notifyDataSetChanged();
            if (mSessionListSwipeRefresh != null) {
                mSessionListSwipeRefresh.setRefreshing(false);
            }
        }

        @Override
        public int getCount() {
            // With a single page, instantiateItem is only asked for position 0.
            return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key object, so comparing by
            // identity is enough.
            return o == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "session";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View rootView = null;
            if (position == 0) {
                rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_valtatix_list, container, false);

                final ListView listView = (ListView) rootView.findViewById(R.id.fragment_valtatix_list);

                // Nested scrolling for a ListView is only available from Lollipop onward.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    listView.setNestedScrollingEnabled(true);
                }

                // Storing the swipe layout in the fragment field lets setRefreshed and
                // setChatSessions stop its spinner later.
                mSessionListSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
                mSessionListSwipeRefresh.setOnRefreshListener(this);
                mSessionListSwipeRefresh.setColorSchemeResources(R.color.apptheme_base_color, R.color.white,
                        R.color.apptheme_base_color, R.color.white);

    /*
     * This sets up a listener which gives us information that the user has
     * reached the top of the chat sessions listview, this event is utilized for
     * enabling the swipe to refresh feature.
     */
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Do nothing.
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // Top of the first visible row, or 0 when the list is empty. Example: a
                        // row scrolled 12px above the edge gives -12, which disables the swipe, so
                        // pulling down scrolls the list instead of refreshing.
                        int topRowVerticalPosition =
                                (listView == null || listView.getChildCount() == 0) ?
                                        0 : listView.getChildAt(0).getTop();
                        mSessionListSwipeRefresh.setEnabled(topRowVerticalPosition >= 0);
                    }
                });

                // Setup chat sessions list view with an OnItemClickListener so we can listen for click events
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // List items are Listable wrappers, and the wrapped session is unwrapped
                        // before it is handed to dataSelected.
                        Object data = mSessionList.getItem(position);
                        if (data instanceof Listable) {
                            dataSelected((Serializable) ((Listable) data).getData());
                        }
                    }
                });

                View searchItem = rootView.findViewById(R.id.search_header);

                setupSearchBar(searchItem, listView);

                searchEditText = (EditText) searchItem.findViewById(android.R.id.text1);
                searchEditText.setHint(getResources().getString(R.string.list_search_chat_item_hint));
                final ImageView right_button = (ImageView) searchItem.findViewById(R.id.right_button);

                // The clear button starts hidden and is shown only while the search text is
                // non-empty.
                right_button.setVisibility(View.GONE);
                right_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Setting empty text also fires onTextChanged, which hides this button and
                        // reruns the filter before the explicit filter call below.
                        filterString = "";
                        searchEditText.setText(filterString);
                        if (mSessionList != null)
                            mSessionList.getFilter().filter(filterString);
                    }
                });

                // Refills the previous search text. The watcher is attached afterwards, so this
                // refill does not rerun the filter.
                searchEditText.setText(filterString);

                searchEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable arg0) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                    }

                    @Override
                    public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                        // When user changed the Text
                        filterString = cs.toString();
                        if (filterString != null && filterString.length() > 0) {
                            right_button.setVisibility(View.VISIBLE);
                        } else {
                            right_button.setVisibility(View.GONE);
                        }
                        if (mSessionList != null)
                            mSessionList.getFilter().filter(filterString);
                    }
                });

                listView.setAdapter(mSessionList);

                TextView emptyText = (TextView) rootView.findViewById(R.id.emptyElement);
                emptyText.setText(getString(R.string.empty_chat_sessions));

                // The empty view shows the no-sessions message whenever the adapter has no items.
                listView.setEmptyView(emptyText);
            }
            container.addView(rootView);
            return rootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void onRefresh() {
            ValtatixListener ilistener = null;

            // A refresh is forwarded only when the hosting activity implements ValtatixListener.
            // Otherwise pulling down does nothing.
            if (getActivity() != null && getActivity() instanceof ValtatixListener) {
                ilistener = (ValtatixListener) getActivity();
            }

            if (ilistener != null) {
                ilistener.requestRefresh(typeOfFragment);
            }
        }

        /**
         * This method is called when the user selects a chat session from the list.
         */
        private void dataSelected(Serializable data) {
            // Items that are not sessions are ignored.
            if (data instanceof ChatSessionDTO) {
                ChatSessionDTO chatSession = (ChatSessionDTO) data;

                if (chatSession != null) {
                    if (getActivity() != null && getActivity() instanceof MainActivity) {
                        MainActivity activity = (MainActivity) getActivity();
                        // The unread count is subtracted from the activity badge before it is
                        // zeroed below; doing these steps in the other order would subtract 0.
                        activity.decreaseChatNotificationCount(chatSession.getNumberOfUnreadMessages());
                    }

                    chatSession.setNumberOfUnreadMessages(0);
                }

                // Redraws the list so the zeroed unread count shows.
                mSessionList.notifyDataSetChanged();

                openChatSession(chatSession);
            }
        }

        public void update() {
            // Reads sessions from the data service cache only when services are bound; otherwise
            // the list is left unchanged.
            if (MainActivity.getServices() != null && MainActivity.getServices().hasBoundServices()) {
                ChatSessionsListFragment.this.addChatSessions(MainActivity.getServices().getDataService().getCache().getChatSessions());
            }

        }
    }
}
