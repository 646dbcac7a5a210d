/*
 * Maps a queue call strategy to localized text from the app's string resources.
 * messageForCallStrategy gives the longer help text and titleForCallStrategy the short title, both
 * covering the same six strategies.
 */
package se.valtatix.android.otg.utils;

import android.content.Context;

import se.valtatix.android.otg.R;
import se.valtatix.api.internal.dto.QueueDTO;

public class QueueUtils {

    /**
     * The strategy must be non-null, as switching on a null enum throws NullPointerException. Any
     * strategy without a case falls back to its enum toString, so it shows unlocalized text
     * instead of a resource string.
     */
    public static String messageForCallStrategy(Context context, QueueDTO.QueueCallStrategy queueCallStrategy) {
        String message;
        switch(queueCallStrategy){
            case RING_ALL:
                message = context.getString(R.string.queue_call_strategy_ring_all_help_text);
                break;
            case ROUNDROBIN:
                message = context.getString(R.string.queue_call_strategy_roundrobbin_help_text);
                break;
            case SEQUENTIAL:
                message = context.getString(R.string.queue_call_strategy_sequential_help_text);
                break;
            case RANDOM:
                message = context.getString(R.string.queue_call_strategy_random_help_text);
                break;
            case FEWEST_CALLS:
                message = context.getString(R.string.queue_call_strategy_fewest_calls_help_text);
                break;
            case LEAST_RECENT:
                message = context.getString(R.string.queue_call_strategy_least_recent_help_text);
                break;
            default:
                message = queueCallStrategy.toString();
                break;
        }
        return message;
    }

    /**
     * Uses the same six cases and the same toString fallback as messageForCallStrategy, returning
     * title strings instead of help texts.
     */
    public static String titleForCallStrategy(Context context, QueueDTO.QueueCallStrategy queueCallStrategy) {
        String message;
        switch (queueCallStrategy) {
            case RING_ALL:
                message = context.getString(R.string.queue_call_strategy_ring_all);
                break;
            case ROUNDROBIN:
                message = context.getString(R.string.queue_call_strategy_roundrobbin);
                break;
            case SEQUENTIAL:
                message = context.getString(R.string.queue_call_strategy_sequential);
                break;
            case RANDOM:
                message = context.getString(R.string.queue_call_strategy_random);
                break;
            case FEWEST_CALLS:
                message = context.getString(R.string.queue_call_strategy_fewest_calls);
                break;
            case LEAST_RECENT:
                message = context.getString(R.string.queue_call_strategy_least_recent);
                break;
            default:
                message = queueCallStrategy.toString();
                break;
        }
        return message;

    }
}
