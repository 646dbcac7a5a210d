/*
 * Base fragment for a search box that filters whatever Filterable a subclass registers through
 * setFilterable. setupSearchBar finds the text field and the right-hand button inside the given
 * header view, tints the icons, and feeds every text change into the filter. It must run before
 * the search focus methods, which read searchEditText without a null check. The typed text is kept
 * in a static field, so all instances share it, and it is put back into each new search box, which
 * reapplies the filter there.
 */
package se.valtatix.android.otg.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.concurrent.atomic.AtomicReference;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.utils.ImageHelperUtils;

public class ValtatixFragment extends Fragment {

    public EditText searchEditText;
    /**
     * Static, so there is one string for every fragment instance; setupSearchBar writes it into
     * each new search box.
     */
    public static String filterString = "";
    public AtomicReference<Filterable> filterable = new AtomicReference<>();
    /**
     * Package-private so that subclasses in this package can set it from their constructors; it
     * stays NOT_SET until one does.
     */
    FragmentType typeOfFragment = FragmentType.NOT_SET ;

    public enum FragmentType {
        COLLEAGUES, CALL_LOG, VOICEMESSAGES, CHAT, SETTINGS, COLLEAGUE_INFO, COLLEAGUE_EDIT, NOT_SET;
    }

    public void setFragmentType(FragmentType fragmentType) {
        typeOfFragment = fragmentType;
    }

    public FragmentType getFragmentType() {
        return typeOfFragment;
    }

    public void setFilterable(Filterable filterableitem) {
        filterable.set(filterableitem);
    }

    //************************ TOOL BAR (Search box)************************//

    private String handleSearchIconClick(EditText searchEditText, String searchfilterString, Filter filter){

        // With an empty box, the button switches the keyboard between phone and text input and
        // opens it, and the given string is returned unchanged. With text present, it clears the
        // box, filters with an empty string, and returns "" so the caller stores that in place of
        // the old filter string.
        if(searchEditText.getText().length()==0) {

                if(searchEditText.getInputType() != InputType.TYPE_CLASS_PHONE) {
                    searchEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                    searchEditText.requestFocus();
                    forceShowKeyboard(searchEditText);
                }
                else {
                    searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    searchEditText.requestFocus();
                    forceShowKeyboard(searchEditText);
                }
            }
        else {

            searchfilterString = "";
            searchEditText.setText(searchfilterString);
            if(filter!=null){
                filter.filter(searchfilterString);
            }

        }
        return searchfilterString;
        }


    private void forceShowKeyboard(View searchEditText) {
        // Needs an attached fragment, since the input method service is read through getActivity.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public View setupSearchBar(final View searchItem, final ListView listView) {

        searchEditText = (EditText) searchItem.findViewById(android.R.id.text1);

        ImageView searchButton = (ImageView) searchItem.findViewById(R.id.left_button);
        searchButton.setImageDrawable(ImageHelperUtils.getDrawableInColor(getActivity(), R.drawable.ic_search_white_24dp, getResources().getColor(R.color.flow_grey_light_50)));

        final ImageView clearButton = (ImageView) searchItem.findViewById(R.id.right_button);
        clearButton.setImageDrawable(ImageHelperUtils.getDrawableInColor(getActivity(), R.drawable.ic_dialpad_white_24dp, getResources().getColor(R.color.flow_grey_light_50)));

        // The right button's meaning follows the text: while the box is empty it shows a dialpad
        // icon and toggles the input type, and while text is present it shows a close icon and
        // clears the search.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(filterable.get()!=null) {
                    filterString = handleSearchIconClick(searchEditText, filterString, filterable.get().getFilter());
                }
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // getActivity and getResources need an attached fragment, so text changes made
                // while detached are neither recorded nor filtered.
                if (isAdded()) {

                    filterString = s.toString();
                    if (filterString != null && filterString.length() > 0) {
                        clearButton.setImageDrawable(ImageHelperUtils.getDrawableInColor(getActivity(), R.drawable.ic_close_white_24dp, getResources().getColor(R.color.flow_mid_grey_50_custom)));
                    } else {
                        clearButton.setImageDrawable(ImageHelperUtils.getDrawableInColor(getActivity(), R.drawable.ic_dialpad_white_24dp, getResources().getColor(R.color.flow_mid_grey_50_custom)));
                    }
                    if (filterable.get()!= null) {
                        filterable.get().getFilter().filter(filterString);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Setting the shared text fires onTextChanged, which reapplies the last search to this
        // fragment's filterable. This only works because the watcher is added first.
        searchEditText.setText(filterString);

        return searchItem;
    }

    //Search methods

    public boolean isSearchFieldFocused(){
        // Requires setupSearchBar to have run, because searchEditText is null before that.
        return searchEditText.hasFocus();
    }

    public void setSearchFieldFocused(){
        searchEditText.requestFocus();
    }

    public void clearSearch(){
        if(searchEditText!= null) {
            // Going through setText lets the text watcher also clear the shared string and the
            // filter.
            searchEditText.setText("");
        }
    }

    public void refreshSearch(){

        // Reapplies the current box text to the filter. An empty box, a missing box, or no
        // filterable leaves everything as it is.
        if(searchEditText!= null && searchEditText.getText()!=null  && searchEditText.getText().toString()!=null && !searchEditText.getText().toString().isEmpty() && filterable.get()!=null) {
            filterString = searchEditText.getText().toString();
            filterable.get().getFilter().filter(filterString);
        }
    }
}
