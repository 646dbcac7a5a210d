/*
 * Groups the widgets of one list row so that an item's updateViewHolder can fill them directly,
 * without looking each one up.
 */
package se.valtatix.android.otg.data;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {

    public TextView leftTopText;
    public TextView leftBottomText;
    public TextView rightTopText;
    public TextView rightBottomText;
    public ImageView leftIcon;
    public ImageView rightIcon;
    public ImageView centerIcon;
    public ImageView statusIcon;
    public TextView notificationNumber;
    public TextView memberNumber;

}
