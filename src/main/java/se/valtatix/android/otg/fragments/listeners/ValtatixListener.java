package se.valtatix.android.otg.fragments.listeners;

import java.io.Serializable;

import se.valtatix.android.otg.fragments.ValtatixFragment;

/**
 * Items arrive as Serializable so that the same listener can take any list entry type and pass it
 * on in a Bundle or Intent.
 */
public interface ValtatixListener {

    void actionForItem(Serializable item);

    void infoForItem(Serializable item);

    void requestRefresh(ValtatixFragment.FragmentType fragmentType);

    void settingChanged(String key);

    void filteredList();
}
