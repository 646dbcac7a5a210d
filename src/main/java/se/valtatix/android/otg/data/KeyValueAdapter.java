/*
 * Shows a list of string key-value pairs, one row per pair, with the key as label and the value
 * beside it. Data comes from the constructor or is replaced with setData, and setInactivateButtons
 * dims each row's arrow image. Both setters call notifyDataSetChanged so the list redraws.
 */
package se.valtatix.android.otg.data;

import android.app.Activity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import se.valtatix.android.otg.R;

public class KeyValueAdapter extends BaseAdapter
{

    protected Activity mActivity;
    private List<Pair<String,String>> mData;
    private LayoutInflater mLayoutInflater;
    private boolean inactivateButtons;

    public KeyValueAdapter(Activity activity, List<Pair<String,String>> data)
    {
        super();
        mActivity = activity;
        mLayoutInflater = mActivity.getLayoutInflater();
        mData = data;

        // A null list becomes an empty one so getCount returns 0. setData has no such step, so it
        // needs a non-null list.
        if (mData == null)
        {
            mData = new LinkedList<Pair<String,String>>();
        }



    }

    public void setData(List<Pair<String,String>> data)
    {
        mData = data;
        notifyDataSetChanged();
    }

    public void setInactivateButtons(boolean inactivateButtons)
    {
        this.inactivateButtons = inactivateButtons;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing, though getView reads the list
        // directly.
        return (position >= 0 && position < mData.size()) ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused rather than inflated again; the key and value text are written
        // on every call.
        if(convertView == null) convertView = mLayoutInflater.inflate(R.layout.key_value_list_element, null);


        Pair<String,String> element = mData.get(position);

        TextView keyNameView = (TextView) convertView.findViewById(R.id.key);
        keyNameView.setText(element.first);
        TextView valueView = (TextView) convertView.findViewById(R.id.value);
        if (element.second != null)
        {
            valueView.setText(element.second);
            valueView.setVisibility(View.VISIBLE);
        }
        else
        {
            valueView.setText("");
            // INVISIBLE keeps the value's space in the row, so the row layout does not shift when
            // a value is missing.
            valueView.setVisibility(View.INVISIBLE);
        }
        // Half alpha dims the arrow image on each row while the flag is set.
        if (inactivateButtons)
            ((ImageView) convertView.findViewById(R.id.right_arrow)).setAlpha(0.5f);
        return convertView;
    }
}
