/*
 * Shows one queue call strategy. It reads the strategy name from the fragment arguments, fills a
 * title and help text from QueueUtils, and plays a matching animated GIF loaded from the app
 * assets. The animation starts once the view is built, restarts in onResume and stops in onPause
 * and onStop, so it runs only while the fragment is shown.
 */
package se.valtatix.android.otg.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;

import java.io.IOException;
import java.io.InputStream;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.utils.QueueUtils;
import se.valtatix.api.internal.dto.QueueDTO;

public class QueueCallStrategyOptionFragment extends Fragment {

  /**
   * Argument key for the strategy name. Arguments holding it must be set before the view is
   * created, because onCreateView reads them without a null check.
   */
  public static final String BUNDLE_STRATEGY = "strategy";

  private GifImageView gif;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    ViewGroup rootView = (ViewGroup) inflater.inflate(
           R.layout.activity_queue_call_strategy_queue_option, container, false);
    QueueDTO.QueueCallStrategy strategy = QueueDTO.QueueCallStrategy.fromString(getArguments().getString(BUNDLE_STRATEGY));

    TextView help= (TextView) rootView.findViewById(R.id.call_strategy_help_text);
    help.setText(QueueUtils.messageForCallStrategy(getActivity(), strategy));

    TextView title = (TextView) rootView.findViewById(R.id.call_strategy_title);
    title.setText(QueueUtils.titleForCallStrategy(getActivity(), strategy));

    gif = (GifImageView) rootView.findViewById(R.id.call_strategy_web_view);


    // Asset name chosen per strategy; it stays empty if no case matches.
    String file = "";

    switch (strategy) {
      case FEWEST_CALLS:
        file= "queue_strategy_fewest_calls.gif";
        break;
      case LEAST_RECENT:
        file ="queue_strategy_least_recent.gif";
        break;
      case RANDOM:
        file= "queue_strategy_random.gif";
        break;
      case RING_ALL:
        file= "queue_strategy_ring_all.gif";
        break;
      case ROUNDROBIN:
        file = "queue_strategy_round_robin.gif";
        break;
      case SEQUENTIAL:
        file = "queue_strategy_sequential.gif";
        break;
    }

    byte [] fileBytes = null;
    try {
      InputStream is = getActivity().getAssets().open(file);
      // The buffer is sized from available() and filled by a single read call.
      fileBytes = new byte[is.available()];
      is.read(fileBytes);
      is.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Null when opening the asset fails; in that case no image is set and no animation starts.
    if(fileBytes != null) {
      gif.setBytes(fileBytes);
      gif.startAnimation();
    }

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    if(gif != null) {
      gif.startAnimation();
    }

  }

  @Override
  public void onPause() {
    super.onPause();

    if(gif != null) {
      gif.stopAnimation();
    }

  }

  @Override
  public void onStop() {
    super.onStop();

    if(gif != null) {
      gif.stopAnimation();
    }

  }

}
