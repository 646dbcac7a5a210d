/*
 * Static helpers that fill three reusable Android views for a mobile subscription: data usage
 * against the monthly surf package, roaming usage with a cut-off reset button, and the general
 * roaming cost-control toggle. Each update method reuses the view it is given only when that view
 * carries its own string tag; otherwise it inflates a fresh layout and tags it, so callers can
 * keep passing back whatever view they last got. Each method first hides every optional widget and
 * then shows only the ones the data supports, so a reused view keeps nothing from earlier data.
 * User choices go out through MobileDataCallback as small new MobileSubscriptionDTO objects that
 * carry only the fields being changed.
 */
package se.valtatix.android.otg.activity.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.LinkedList;
import java.util.List;

import se.valtatix.android.otg.R;
import se.valtatix.api.internal.dto.MobileRoamingDTO;
import se.valtatix.api.internal.dto.MobileSubscriptionDTO;
import se.valtatix.api.internal.dto.SimCardDTO;
import se.valtatix.api.internal.entity.SimCardEntityKey;

public class MobileDataView {
    /**
     * Inflates the container layout without attaching it, and tags it with the int title resource.
     */
    public static View getMobileDataView(LayoutInflater inflater, int title, ViewGroup container) {
        View view = inflater.inflate(R.layout.mobile_data, container, false);
        view.setTag(title);
        return view;
    }

    /**
     * Host callbacks. mobileUpdate receives a partial subscription holding only the fields to
     * change, and topUp receives the full subscription the view was built from.
     */
    public interface MobileDataCallback {
        void mobileUpdate(MobileSubscriptionDTO newMobileSubscription);

        void topUp(MobileSubscriptionDTO mobileSubscription);
    }

    /**
     * Tags used to tell a reusable view of each kind apart from a view of another kind or one that
     * is null.
     */
    private static final String MOBILE_DATA_USAGE_TAG = "MOBILE_DATA_USAGE";
    private static final String MOBILE_ROAMING_TAG = "MOBILE_ROAMING";
    private static final String MOBILE_ROAMING_GENERAL_TAG = "MOBILE_ROAMING_GENERAL";

    /**
     * Shows roaming usage only when the SIM's roaming data has an ACTIVE cost-control state. Other
     * known states show nothing, UNKNOWN or a null state with roaming data shows the error text,
     * and no roaming data leaves everything hidden. Returns the filled view, which is either the
     * one passed in or a newly inflated one.
     */
    static public View updateMobileRoamingView(String title, LayoutInflater inflater, final View mobileRoamingView,
                                               final Activity activity, final SimCardDTO simCard,
                                               final MobileSubscriptionDTO mobileSubscriptionDTO,
                                               final MobileDataCallback mobileDataCallback) {
        View generalMobileRoamingView = mobileRoamingView;
        // Reuse needs the exact MOBILE_ROAMING_TAG string, so a view made by one of the other
        // methods is never filled with the wrong layout.
        if (!(mobileRoamingView != null && mobileRoamingView.getTag() instanceof String && ((String) mobileRoamingView.getTag()).equals(MOBILE_ROAMING_TAG))) {
            generalMobileRoamingView = inflater.inflate(R.layout.mobile_roaming_usage, null);

            generalMobileRoamingView.setTag(MOBILE_ROAMING_TAG);
        }


        // Reset to hidden first, so only what the current data supports becomes visible below.
        TextView data_usage_abroad_title = (TextView) generalMobileRoamingView
                .findViewById(R.id.data_usage_abroad_title);
        data_usage_abroad_title.setVisibility(View.GONE);
        TextView data_usage_abroad_value = (TextView) generalMobileRoamingView
                .findViewById(R.id.data_usage_abroad_value);
        data_usage_abroad_value.setVisibility(View.GONE);
        Button data_reset = (Button) generalMobileRoamingView
                .findViewById(R.id.data_reset);
        data_reset.setVisibility(View.GONE);
        TextView data_resets_left = (TextView) generalMobileRoamingView
                .findViewById(R.id.data_resets_left);
        data_resets_left.setVisibility(View.GONE);
        TextView mobile_roaming_usage_title = (TextView) generalMobileRoamingView.findViewById(R.id.mobile_roaming_usage_title);
        mobile_roaming_usage_title.setVisibility(View.GONE);
        TextView mobile_roaming_error = (TextView) generalMobileRoamingView.findViewById(R.id.mobile_roaming_error);
        mobile_roaming_error.setVisibility(View.GONE);

        if ((simCard.getRoamingData() != null && simCard.getRoamingData().getCostControlServiceState() != null && simCard.getRoamingData().getCostControlServiceState() != MobileRoamingDTO.CostControlServiceState.UNKNOWN)) {
            MobileRoamingDTO.CostControlServiceState costControlState = simCard.getRoamingData().getCostControlServiceState();

            if (costControlState != null && costControlState == MobileRoamingDTO.CostControlServiceState.ACTIVE) {
                if (title != null) {
                    // The optional title gets a trailing colon, for example "Roaming" becomes
                    // "Roaming:".
                    mobile_roaming_usage_title.setText(title + ":");
                    mobile_roaming_usage_title.setVisibility(View.VISIBLE);
                }
                data_usage_abroad_title
                        .setText(R.string.data_abroad_used_this_month_percent);
                data_usage_abroad_title.setVisibility(View.VISIBLE);

                Float percent = simCard.getRoamingData().getRoamingUsagePercentage();
                if (percent == null) {
                    percent = 0f;
                }
                // A missing percentage counts as 0, and intValue truncates, so 57.9 shows as
                // "57%".
                int percentage = percent.intValue();
                data_usage_abroad_value.setText("" + percentage + "%");
                data_usage_abroad_value.setVisibility(View.VISIBLE);

                // MAX_VALUE stands for no limit when the subscription has no reset maximum, which
                // keeps the button-hiding check below from firing.
                int resetLeft = Integer.MAX_VALUE;
                if (mobileSubscriptionDTO.getRoamingCutOffResetMaxLimit() != null) {
                    // Example: a maximum of 5 with 2 resets used gives 3 left. A maximum of 2 with
                    // 7 used gives -5, which is clamped to 0.
                    resetLeft = mobileSubscriptionDTO.getRoamingCutOffResetMaxLimit().intValue() - mobileSubscriptionDTO.getRoamingCutOffTotalNumberResets().intValue();
                    if (resetLeft < 0) {
                        resetLeft = 0;
                    }

                    String resetsleftText = activity.getString(R.string.data_resets_left_this_month);
                    String resetsLeftText = "";
                    // 1000 resets left is shown as unlimited
                    if (resetLeft == 1000) {
                        resetsLeftText = activity.getString(R.string.unlimited);
                    } else {
                        resetsLeftText += resetLeft;
                    }

                    data_resets_left.setText(resetsLeftText + " " + resetsleftText);
                    data_resets_left.setVisibility(View.VISIBLE);
                }

                // The handler is attached even when the button stays hidden. When the used-reset
                // count exceeds the maximum it shows a toast; otherwise it asks for confirmation
                // before sending the reset.
                data_reset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mobileSubscriptionDTO.getRoamingCutOffResetMaxLimit() != null && mobileSubscriptionDTO.getRoamingCutOffTotalNumberResets().intValue() > mobileSubscriptionDTO.getRoamingCutOffResetMaxLimit().intValue()) {
                            String could_not_reset_roaming = activity.getString(R.string.mobile_data_could_not_reset_roaming_max_resets_reached);
                            Toast toast = Toast.makeText(activity, could_not_reset_roaming, Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.mobile_data_roaming_cutoff_reset_info)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            // The request holds one SIM with only its id, copied
                                            // into a new key, and a roaming usage of 0, so the
                                            // host gets the SIM to reset and the new percentage
                                            // without any other subscription fields.
                                            MobileSubscriptionDTO mobileSubscriptionDTO = new MobileSubscriptionDTO();
                                            LinkedList<SimCardDTO> simCards = new LinkedList<SimCardDTO>();
                                            SimCardDTO sim = new SimCardDTO();
                                            sim.setKey(new SimCardEntityKey(((SimCardEntityKey) simCard.getKey()).getId()));
                                            MobileRoamingDTO mobileRoamingDTO = new MobileRoamingDTO();
                                            mobileRoamingDTO.setRoamingUsagePercentage(0f);
                                            sim.setRoamingData(mobileRoamingDTO);
                                            simCards.add(sim);
                                            mobileSubscriptionDTO.setSimcards(simCards);
                                            mobileDataCallback.mobileUpdate(mobileSubscriptionDTO);

                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            android.app.Dialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                });
                // The button is hidden only when a maximum exists and no resets are left. With no
                // maximum, resetLeft is MAX_VALUE and the button is shown.
                if (mobileSubscriptionDTO.getRoamingCutOffResetMaxLimit() != null && resetLeft <= 0) {
                    //don't show reset button
                } else {
                    // At 0% usage there is nothing to reset, so the button is shown but disabled.
                    if (percent == 0) {
                        data_reset.setEnabled(false);
                    } else {
                        data_reset.setEnabled(true);
                    }
                    data_reset.setVisibility(View.VISIBLE);
                }


            }
        } else {
            // Roaming data with an UNKNOWN or null cost-control state shows the error text.
            // Without roaming data the section stays empty.
            if (simCard.getRoamingData() != null) {
                mobile_roaming_error.setVisibility(View.VISIBLE);
            } else {
                mobile_roaming_usage_title.setVisibility(View.GONE);
            }
        }
        return generalMobileRoamingView;
    }


    /**
     * Shows the cost-control toggle when the subscription state is known (non-null and not
     * UNKNOWN), checked only for ACTIVE. An UNKNOWN state shows the error text instead.
     */
    static public View updateMobileRoamingGeneralSettingsView(LayoutInflater inflater, final Activity activity, final View mobileRoamingView,
                                                              final MobileSubscriptionDTO mobileSubscriptionDTO, final MobileDataCallback mobileDataCallback) {
        View generalMobileRoamingView = mobileRoamingView;
        if (!(mobileRoamingView != null && mobileRoamingView.getTag() instanceof String && ((String) mobileRoamingView.getTag()).equals(MOBILE_ROAMING_GENERAL_TAG))) {
            generalMobileRoamingView = inflater.inflate(R.layout.mobile_general_roaming, null);

            generalMobileRoamingView.setTag(MOBILE_ROAMING_GENERAL_TAG);
        }


        TextView mobile_roaming_title = (TextView) generalMobileRoamingView.findViewById(R.id.mobile_roaming_title);
        mobile_roaming_title.setVisibility(View.GONE);
        TextView limit_max_data_usage_abroad_title = (TextView) generalMobileRoamingView.findViewById(R.id.limit_max_data_usage_abroad_title);
        limit_max_data_usage_abroad_title.setVisibility(View.GONE);
        ToggleButton limit_max_data_usage_abroad_switch = (ToggleButton) generalMobileRoamingView.findViewById(R.id.limit_max_data_usage_abroad_toggle);
        limit_max_data_usage_abroad_switch.setVisibility(View.GONE);
        TextView mobile_roaming_error = (TextView) generalMobileRoamingView.findViewById(R.id.mobile_roaming_error);
        mobile_roaming_error.setVisibility(View.GONE);

        if (mobileSubscriptionDTO.getCostControlServiceState() != null && mobileSubscriptionDTO.getCostControlServiceState() != MobileRoamingDTO.CostControlServiceState.UNKNOWN) {
            mobile_roaming_title.setVisibility(View.VISIBLE);
            limit_max_data_usage_abroad_title.setVisibility(View.VISIBLE);
            limit_max_data_usage_abroad_switch.setVisibility(View.VISIBLE);
            limit_max_data_usage_abroad_title.setText(R.string.data_abroad_usage_limit);

            // Any known state other than ACTIVE, such as INACTIVE, starts unchecked.
            limit_max_data_usage_abroad_switch.setChecked(mobileSubscriptionDTO.getCostControlServiceState() == MobileRoamingDTO.CostControlServiceState.ACTIVE);

            limit_max_data_usage_abroad_switch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof ToggleButton) {
                        final ToggleButton toggleButton = (ToggleButton) v;
                        boolean toggleButtonValueBeforeChange;
                        // onClick runs after the toggle has flipped, so the state before the tap
                        // is the opposite of isChecked.
                        if (!toggleButton.isChecked()) {
                            toggleButtonValueBeforeChange = true;
                        } else {
                            toggleButtonValueBeforeChange = false;
                        }
                        // Turning the toggle on from INACTIVE is sent straight away as a
                        // subscription that holds only the ACTIVE state.
                        if (!toggleButtonValueBeforeChange && mobileSubscriptionDTO.getCostControlServiceState() == MobileRoamingDTO.CostControlServiceState.INACTIVE) {
                            MobileSubscriptionDTO copiedSubscription = new MobileSubscriptionDTO();
                            copiedSubscription.setCostControlServiceState(MobileRoamingDTO.CostControlServiceState.ACTIVE);
                            mobileDataCallback.mobileUpdate(copiedSubscription);
                        } else if (toggleButtonValueBeforeChange && mobileSubscriptionDTO.getCostControlServiceState() == MobileRoamingDTO.CostControlServiceState.ACTIVE && mobileSubscriptionDTO.getRoamingCutOffResetMaxLimit() == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                            final boolean valueBeforeChange = toggleButtonValueBeforeChange;

                            builder.setMessage(R.string.mobile_data_roaming_cutoff_inactivation_info)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            MobileSubscriptionDTO copiedSubscription = new MobileSubscriptionDTO();
                                            copiedSubscription.setCostControlServiceState(MobileRoamingDTO.CostControlServiceState.INACTIVE);
                                            mobileDataCallback.mobileUpdate(copiedSubscription);

                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            toggleButton.setChecked(valueBeforeChange);
                                            dialog.dismiss();
                                        }
                                    });
                            android.app.Dialog dialog = builder.create();
                            dialog.show();
                        } else {
                            // Every other combination is refused: the user sees a toast and the
                            // toggle returns to its earlier state.
                            String could_not_reset_roaming = activity.getString(R.string.mobile_data_unallowed_to_disable_roaming_cutoff);
                            Toast toast = Toast.makeText(activity, could_not_reset_roaming, Toast.LENGTH_SHORT);
                            toast.show();
                            toggleButton.setChecked(toggleButtonValueBeforeChange);
                        }
                    }
                }
            });
        } else {
            // INVISIBLE keeps the space these widgets take in the layout, unlike the GONE set at
            // the top.
            limit_max_data_usage_abroad_title.setVisibility(View.INVISIBLE);
            limit_max_data_usage_abroad_switch.setVisibility(View.INVISIBLE);
            if (!((mobileSubscriptionDTO.getCostControlServiceState() == null))) {
                if (mobileSubscriptionDTO.getCostControlServiceState() == MobileRoamingDTO.CostControlServiceState.UNKNOWN) {
                    mobile_roaming_error.setVisibility(View.VISIBLE);
                }
            }

        }
        return generalMobileRoamingView;
    }

    /**
     * Fills data usage from the subscription's first SIM only. Without SIMs or without usage on
     * that SIM, every field stays hidden.
     */
    static public View updateMobileDataView(LayoutInflater inflater, final Activity activity, final View mobileDataUsageView,
                                            final MobileSubscriptionDTO mobileSubscriptionDTO, final MobileDataCallback mobileDataCallback) {
        View generalMobileDataView = mobileDataUsageView;
        if (!(mobileDataUsageView != null && mobileDataUsageView.getTag() instanceof String && ((String) mobileDataUsageView.getTag()).equals(MOBILE_DATA_USAGE_TAG))) {
            generalMobileDataView = inflater.inflate(R.layout.mobile_data_usage, null);

            generalMobileDataView.setTag(MOBILE_DATA_USAGE_TAG);
        }
        TextView max_limit_title = (TextView) generalMobileDataView
                .findViewById(R.id.data_max_limit_title);
        max_limit_title.setVisibility(View.GONE);
        TextView max_limit_value = (TextView) generalMobileDataView
                .findViewById(R.id.data_max_limit_value);
        max_limit_value.setVisibility(View.GONE);
        TextView data_usage_title = (TextView) generalMobileDataView
                .findViewById(R.id.data_usage_title);
        data_usage_title.setVisibility(View.GONE);
        TextView data_usage_value = (TextView) generalMobileDataView
                .findViewById(R.id.data_usage_value);
        data_usage_value.setVisibility(View.GONE);
        TextView mobile_data_usage_title = (TextView) generalMobileDataView.findViewById(R.id.mobile_data_usage_title);
        mobile_data_usage_title.setVisibility(View.GONE);
        Button buy_extra_surf = (Button) generalMobileDataView
                .findViewById(R.id.buy_extra_surf);
        buy_extra_surf.setVisibility(View.GONE);


        List<SimCardDTO> simCards = mobileSubscriptionDTO.getSimcards();

        if (simCards != null && simCards.size() >= 1) {
            SimCardDTO simCard = simCards.get(0);

            if (simCard.getUsage() != null) {
                mobile_data_usage_title.setVisibility(View.VISIBLE);
                max_limit_title.setText(R.string.data_usage_max_limit);
                max_limit_title.setVisibility(View.VISIBLE);
                // The byte counts are divided by 1,000,000 and the result is shown in MB. Integer
                // division truncates, so 2,500,000 shows as "2 MB", and a missing maximum shows as
                // "0 MB".
                Long surfPackageMax = simCard.getUsage().getSurfPackageMaxThisMonth();
                long surfPackage;
                if (surfPackageMax == null) {
                    surfPackage = 0L;
                } else {
                    surfPackage = surfPackageMax / 1000000;
                }
                max_limit_value.setText(surfPackage + " MB");
                max_limit_value.setVisibility(View.VISIBLE);


                data_usage_title.setText(R.string.data_usage);
                data_usage_title.setVisibility(View.VISIBLE);
                long l = 0;
                if (simCard.getUsage().getSurfUsedThisMonth() == null) {
                    l = 0;
                } else {
                    l = simCard.getUsage().getSurfUsedThisMonth() / 1000000;
                }
                data_usage_value.setText(l + " MB");
                data_usage_value.setVisibility(View.VISIBLE);
                // The buy button appears only when a top-up link exists. It hands the whole
                // original subscription to the callback.
                if (mobileSubscriptionDTO.getTopUpLink() != null) {
                    buy_extra_surf.setVisibility(View.VISIBLE);
                    buy_extra_surf.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mobileDataCallback.topUp(mobileSubscriptionDTO);
                        }
                    });
                }
            }
        }
        return generalMobileDataView;
    }
}
