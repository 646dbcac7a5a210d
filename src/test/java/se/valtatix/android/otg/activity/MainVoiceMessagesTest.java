package se.valtatix.android.otg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.media.MediaPlayer;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.data.Listable;
import se.valtatix.api.internal.dto.VoiceMessageDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import stubs.host.Device;
import stubs.server.PbxServer;
import stubs.server.PbxStore;
import testutil.MainScreenSupport;
import testutil.Ui;

/** Alice's voice messages tab: listening to a message and deleting it, from her own box and from a shared one. */
@RunWith(RobolectricTestRunner.class)
public class MainVoiceMessagesTest {

	@Before
	public void playerGivesEverySoundThreeSeconds() {
		// Robolectric's player plays nothing; it is told that every file it gets is a three second sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/**
	 * The list is the one the server holds: removing from it removes the message on the server,
	 * which several tests rely on.
	 */
	private static List<VoiceMessageDTO> ownBox() {
		return PbxServer.start().store().extension(ExtensionEntityKey.fromString("extension-1")).getVoiceMessages();
	}

	/** Taps a row of the list and returns the player dialog it opens. */
	private static DialogFragment play(Activity activity, ListView list, int row) {
		// A null convert view builds the row that is passed as the tapped view.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		Fragment[] dialog = new Fragment[1];
		// The view is waited for too, since the play button is looked up in it.
		Device.waitFor(() -> (dialog[0] = activity.getFragmentManager().findFragmentByTag("VoiceMailPlayer")) != null && dialog[0].getView() != null);
		// Playing starts only when the play button is tapped, not when the dialog opens.
		dialog[0].getView().findViewById(R.id.playButton).performClick();
		return (DialogFragment) dialog[0];
	}

	/** The list under a view that shows voice messages. */
	private static ListView voiceMessages(View view) {
		// A list matches only if its first item is a Listable holding a voice message; an empty
		// list never matches.
		if (view instanceof ListView && ((ListView) view).getAdapter() != null && ((ListView) view).getAdapter().getCount() > 0
				&& ((ListView) view).getAdapter().getItem(0) instanceof Listable && ((Listable<?>) ((ListView) view).getAdapter().getItem(0)).getData() instanceof VoiceMessageDTO)
			return (ListView) view;
		// Children are searched depth first, and the first match is returned.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = voiceMessages(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private static MediaPlayer player(DialogFragment dialog) throws ReflectiveOperationException {
		// The dialog keeps its player in a private field read by reflection; renaming that field
		// makes this throw.
		Field field = dialog.getClass().getDeclaredField("mediaPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(dialog);
	}

	@Test
	public void tappedMessageIsFetchedAndPlayed() throws ReflectiveOperationException {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		ListView list = MainScreenSupport.openTab(main, 2);
		// Alice's own box holds two messages.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(VoiceMessageDTO.VoiceMessageState.unread, ownBox().get(0).getVoiceMessageState());
		DialogFragment dialog = play(main, list, 0);
		Device.waitFor(() -> playing(dialog));
		// The newest message was fetched from the server, which marks it read.
		assertEquals(VoiceMessageDTO.VoiceMessageState.read, ownBox().get(0).getVoiceMessageState());
		android.widget.SeekBar bar = dialog.getView().findViewById(R.id.seekBar1);
		// The bar's maximum is the 3000 ms length given to every sound.
		assertEquals(3000, bar.getMax());
		// The speaker toggle plays it again on the speaker; a seek plays it again from there.
		dialog.getView().findViewById(R.id.toggleButton).performClick();
		Device.waitFor(() -> ((android.media.AudioManager) main.getSystemService(android.content.Context.AUDIO_SERVICE)).isSpeakerphoneOn() && playing(dialog));
		// The drag and its release hold the bar, as a touch on the UI thread does, so that the app's
		// progress thread, which writes the playing position to the bar, cannot undo the drag before
		// the listener reads it.
		synchronized (bar) {
			bar.setProgress(1500);
			org.robolectric.Shadows.shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		}
		// The player is read again after the seek, since the seek plays the message again.
		MediaPlayer reloaded = player(dialog);
		Device.waitFor(() -> playing(dialog) && reloaded.getCurrentPosition() >= 1500);
		dialog.getView().findViewById(R.id.stopButton).performClick();
		assertFalse(player(dialog).isPlaying());
	}

	private static boolean playing(DialogFragment dialog) {
		try {
			// The player is null until the dialog creates it.
			return player(dialog) != null && player(dialog).isPlaying();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void messageTheServerNoLongerHasShowsThatItIsMissing() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		ListView list = MainScreenSupport.openTab(main, 2);
		// The message is removed after the list loaded, so its row still shows and can be tapped.
		ownBox().remove(0);
		play(main, list, 0);
		Device.waitFor(() -> main.getString(R.string.voicemail_no_such_file).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void removedMessageLeavesTheServerAndTheList() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		ListView list = MainScreenSupport.openTab(main, 2);
		DialogFragment dialog = play(main, list, 0);
		dialog.getView().findViewById(R.id.removeButton).performClick();
		Device.waitFor(() -> ownBox().size() == 1);
		// The first message is gone; the one left has this id.
		assertEquals("1700000002.12", ownBox().get(0).getUniqueId());
		Device.waitFor(() -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void removedMessageOfASharedBoxLeavesThatBox() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		MainScreenSupport.tapRow(main, "Sales voicemail");
		Activity info = Device.next();
		PbxStore store = PbxServer.start().store();
		List<VoiceMessageDTO> shared = store.data().voicemails.get(0).getVoiceMessages();
		// On the voicemail's screen, the user opens its voice messages tab.
		TabLayout tabs = info.findViewById(R.id.sliding_tabs);
		// Waits for more than one tab before looking for the voice messages tab.
		Device.waitFor(() -> tabs.getTabCount() > 1);
		for (int i = 0; i < tabs.getTabCount(); i++)
			if (info.getString(R.string.info_activity_tab_voice_messages).contentEquals(tabs.getTabAt(i).getText()))
				tabs.getChildAt(i).performClick();
		ListView[] list = new ListView[1];
		// The voice message list is searched for in the whole window, whichever tab holds it.
		Device.waitFor(() -> (list[0] = voiceMessages(info.getWindow().getDecorView())) != null);
		DialogFragment dialog = play(info, list[0], 0);
		dialog.getView().findViewById(R.id.removeButton).performClick();
		Device.waitFor(shared::isEmpty);
		// Alice's own box keeps both of its messages.
		assertEquals(2, ownBox().size());
	}

	@Test
	public void removalTheServerRefusesIsShown() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		ListView list = MainScreenSupport.openTab(main, 2);
		DialogFragment dialog = play(main, list, 0);
		Device.waitFor(() -> playing(dialog));
		// Another device removed it meanwhile, so the switchboard answers not found.
		ownBox().remove(0);
		dialog.getView().findViewById(R.id.removeButton).performClick();
		Device.waitFor(() -> main.getString(R.string.voicemail_could_not_remove_voice_message).equals(ShadowToast.getTextOfLatestToast()));
	}
}
