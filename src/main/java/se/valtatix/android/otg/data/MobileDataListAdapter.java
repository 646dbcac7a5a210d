/*
 * Feeds a list view from one mobile subscription held in an AtomicReference, and
 * setMobileSubscription swaps that subscription and refreshes the list. getCount derives the row
 * count from the SIM card list. getView maps each position to a row builder in MobileDataView. It
 * passes the hosting activity as the row callback when the activity implements MobileDataCallback,
 * and null otherwise.
 */
package se.valtatix.android.otg.data;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.concurrent.atomic.AtomicReference;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.activity.view.MobileDataView;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.MobileSubscriptionDTO;
import se.valtatix.api.internal.dto.SimCardDTO;

/**
 * Shows one mobile subscription as a list: a mobile data row, a general roaming row, then one row
 * for each of up to two SIM cards.
 */
public class MobileDataListAdapter extends BaseAdapter {

    private Activity mActivity = null;
    private LayoutInflater mInflater = null;

    /**
     * A value set on one thread is visible to the next get on another; null means the list has no
     * rows.
     */
    private AtomicReference<MobileSubscriptionDTO> mobileSubscription = new AtomicReference<>();

    public MobileDataListAdapter(Activity activity) {

        mActivity = activity;
        mInflater = mActivity.getLayoutInflater();
    }

    public void setMobileSubscription(MobileSubscriptionDTO mobileSubscription) {
        this.mobileSubscription.set(mobileSubscription);
        Utils.getObjectSerializedToString(mobileSubscription);
        notifyDataSetChanged();
    }

    /**
     * Example: three SIM cards give min(3, 2) + 2 = 4 rows, one card gives 3 rows, and a null
     * subscription gives 0.
     */
    @Override
    public int getCount() {
        // Mobile data row and general roaming settings row, plus one row for each of up to two SIM cards.
        return (mobileSubscription.get() == null) ? 0 : Math.min(mobileSubscription.get().getSimcards().size(), 2) + 2;
    }

    @Override
    public Object getItem(int position) {

        // Every position returns the whole subscription, not a per-row item.
        return mobileSubscription.get();
    }

    @Override
    public long getItemId(int position) {

        // All rows share id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // Null when the activity does not implement the callback interface; the row builders
        // receive it either way.
        final MobileDataView.MobileDataCallback mobileDataCallback = (mActivity instanceof MobileDataView.MobileDataCallback) ? (MobileDataView.MobileDataCallback) mActivity : null;

        if (0 == position) {
            view = MobileDataView.updateMobileDataView(mInflater, mActivity, convertView, mobileSubscription.get(), mobileDataCallback);
        } else if (1 == position ) {
            view = MobileDataView.updateMobileRoamingGeneralSettingsView(mInflater, mActivity, convertView, mobileSubscription.get(), mobileDataCallback);
        } else if (2 == position) {
            // Position 2 exists only when getCount counted at least one SIM card, and position 3
            // only when it counted two, so get(0) and get(1) stay inside the list.
            final String primarySimcardTitle = mActivity.getString(R.string.simcard_primary);
            view = MobileDataView.updateMobileRoamingView(primarySimcardTitle, mInflater, convertView, mActivity, (SimCardDTO) mobileSubscription.get().getSimcards().get(0), mobileSubscription.get(), mobileDataCallback);
        } else if (3 == position) {
            final String secondarySimcardTitle = mActivity.getString(R.string.simcard_secondary);
            view = MobileDataView.updateMobileRoamingView(secondarySimcardTitle, mInflater, convertView, mActivity, (SimCardDTO) mobileSubscription.get().getSimcards().get(1), mobileSubscription.get(), mobileDataCallback);
        }

        // Stays null for a position above 3, which getCount never produces.
        return view;
    }
}
