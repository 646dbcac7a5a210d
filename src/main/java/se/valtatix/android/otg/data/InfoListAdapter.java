/*
 * Feeds a list view with InfoElement rows and reports user actions on them to a single
 * InfoListener. Elements are appended with addColleagueInfoElement or removed with clear. getView
 * then builds either a read-only row with an optional text-message button or an editable row whose
 * text changes are stored in the element and reported through dispatchEdit. A row is enabled for
 * clicks only when its element is clickable.
 */
package se.valtatix.android.otg.data;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.utils.ImageHelperUtils;
import se.valtatix.api.internal.dto.NumberDTO;

public class InfoListAdapter extends BaseAdapter {

    public static interface InfoListener {
        public void edit(InfoElement element);

        public void sendTextMessage(NumberDTO telephoneNumber);
    }

    /**
     * Neither addColleagueInfoElement nor clear calls notifyDataSetChanged, so a shown list
     * reflects changes only after the caller does.
     */
    private final ArrayList<InfoElement> colleagueInfos = new ArrayList<>();
    private LayoutInflater mInflater = null;
    private InfoListener mListener = null;

    public InfoListAdapter(Context context) {
        super();
        mInflater = LayoutInflater.from(context);
    }

    public void addColleagueInfoElement(InfoElement cie) {
        colleagueInfos.add(cie);
    }

    public void clear() {
        colleagueInfos.clear();
    }

    @Override
    public int getCount() {
        return colleagueInfos.size();
    }

    @Override
    public InfoElement getItem(int position) {
        return colleagueInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so only the position identifies a row.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEnabled(int position) {
        final InfoElement item = getItem(position);
        return item.isClickable();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final InfoElement infoElement = getItem(position);
        View view;

        if (infoElement.isEditable()) {
            // A new view is inflated on every call and convertView is ignored, so no watcher or
            // click listener from an earlier row is left on the view.
            view = mInflater.inflate(R.layout.fragment_colleague_edit_element, null);
        } else {
            view = mInflater.inflate(R.layout.fragment_colleague_info_element, null);
        }
        view.setTag(infoElement);

        if (!infoElement.isEditable()) {
            final TextView title = view.findViewById(R.id.fragment_colleague_info_element_title);
            final TextView value = view.findViewById(R.id.fragment_colleague_info_element_value);
            final ImageView extraButton = view.findViewById(R.id.fragment_colleague_extra_button);

            // The message button shows only for a telephone row with a non-empty value. Its click
            // passes the element's stored NumberDTO, not the displayed text.
            if (infoElement.getType() == InfoElement.Type.TELEPHONE && infoElement.getValue() != null && !infoElement.getValue().isEmpty()) {
                extraButton.setImageDrawable(ImageHelperUtils.getDrawableInColor(view.getContext(),
                        R.drawable.ic_message_white_24dp,
                        view.getContext().getResources().getColor(R.color.apptheme_base_color)));
                extraButton.setVisibility(View.VISIBLE);
                extraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dispatchTextMessage(infoElement.getNumber());
                    }
                });
            } else {
                extraButton.setVisibility(View.GONE);
            }
            title.setText(getItem(position).getTitle());
            value.setText(getItem(position).getValue());

            // A fresh view starts with the layout's default text colour, so only TELEPHONE and
            // EMAIL values need a colour set here.
            if (infoElement.getType() == InfoElement.Type.TELEPHONE || infoElement.getType() == InfoElement.Type.EMAIL) {
                value.setTextColor(view.getContext().getResources().getColor(R.color.apptheme_base_color));
            }

        } else {

            final TextView title = (TextView) view.findViewById(R.id.fragment_colleague_edit_element_title);
            final EditText value = (EditText) view.findViewById(R.id.fragment_colleague_edit_element_value);
            title.setText(getItem(position).getTitle());
            value.setText(getItem(position).getValue());
            // The watcher is added after the initial setText, so filling in the stored value does
            // not trigger dispatchEdit. After that, each text change updates the element and
            // notifies the listener.
            value.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s != null) {
                        infoElement.setValue(s.toString());
                        dispatchEdit(infoElement);
                    }
                }
            });
        }
        return view;
    }

    public void dispatchEdit(InfoElement element) {
        if (mListener != null) {
            mListener.edit(element);
        }
    }

    public void dispatchTextMessage(NumberDTO telephoneNumber) {
        if (mListener != null) {
            mListener.sendTextMessage(telephoneNumber);
        }
    }

    /**
     * Despite its name this replaces any previous listener, since only one is kept; with none set,
     * both dispatch methods do nothing.
     */
    public void addEditListener(InfoListener listener) {
        this.mListener = listener;
    }
}
