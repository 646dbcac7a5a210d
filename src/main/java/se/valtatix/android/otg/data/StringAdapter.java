/*
 * Extends KeyValueAdapter's rows with three changes: a background highlight for the row whose key
 * matches the selected string, grey text when the list is not selectable, and a hidden right
 * arrow.
 */
package se.valtatix.android.otg.data;

import android.app.Activity;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.valtatix.android.otg.R;

/**
 * Slightly modified version of the KeyValueAdapter that highlights the selected
 * string and greys out the rows when they are not selectable.
 * 
 */
public class StringAdapter extends KeyValueAdapter {
  private boolean mSelectable;
  private String mSelectedString;

  public StringAdapter(Activity activity, List<Pair<String, String>> data, boolean selectable) {
    super(activity, data);
    mSelectable = selectable;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final View view = super.getView(position, convertView, parent);

    String currentString = null;

    // getItem may return null; currentString then stays null, equalsIgnoreCase returns false and
    // the row stays white.
    if (getItem(position) != null) {
      currentString = ((Pair<String, String>) getItem(position)).first;
    }

    // The match ignores case and uses only the pair's first element, so "Home" highlights a row
    // keyed "home".
    if ((mSelectedString != null) && mSelectedString.equalsIgnoreCase(currentString)) {
      view.setBackgroundColor(mActivity.getResources().getColor(R.color.flow_grey_contact));
    } else {
      view.setBackgroundColor(Color.WHITE);
    }

    // mSelectable is fixed at construction, so either every row is greyed or none is.
    if (!mSelectable) {
      ((TextView) view.findViewById(R.id.key)).setTextColor(mActivity.getResources().getColor(
          R.color.flow_grey_lightest_25));

      ((TextView) view.findViewById(R.id.value)).setTextColor(mActivity.getResources().getColor(
          R.color.flow_grey_lightest_25));
    }

    ImageView rightArrowImage = (ImageView) view.findViewById(R.id.right_arrow);
    // INVISIBLE keeps the arrow's space in the row layout.
    rightArrowImage.setVisibility(View.INVISIBLE);

    return view;
  }

  /**
   * Does not redraw; the highlight appears the next time the list calls getView.
   */
  public void setSelectedString(String string) {
    mSelectedString = string;
  }
}
