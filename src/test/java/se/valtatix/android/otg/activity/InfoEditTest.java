/*
 * Exercises editing from a contact card: changing a shared contact's details in
 * ContactEditActivity, and changing or removing the signed-in user's own picture. It also covers
 * the cases where a save or an edit is refused, and where a colleague's card offers neither
 * action. The tests sign in as alice, open a card through the InfoTest helpers, act on its views,
 * and check the outcome in the stub store that InfoTest exposes, read by key through stored.
 * openEditor and type find the edit area in the action bar's custom view and the editor's fields
 * by their shown title text, so both depend on these layout ids and string resources.
 */
package se.valtatix.android.otg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.valtatix.android.otg.R;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.entity.ContactEntityKey;
import stubs.host.Device;
import testutil.MainScreenSupport;
import testutil.Ui;

/** Editing from a card: a contact's details (ContactEditActivity) and the user's own picture. */
@RunWith(RobolectricTestRunner.class)
public class InfoEditTest {

	private static View editArea(InfoActivity info) {
		// The edit area is looked up in the support action bar's custom view rather than in the
		// activity's content.
		return info.getSupportActionBar().getCustomView().findViewById(R.id.edit_press_area);
	}

	private static ContactEditActivity openEditor(InfoActivity info) {
		View edit = editArea(info);
		// Waits for the edit area to become VISIBLE before clicking it; the editor returned is the
		// next ContactEditActivity started.
		Device.waitFor(() -> edit.getVisibility() == View.VISIBLE);
		edit.performClick();
		return Device.until(ContactEditActivity.class);
	}

	/** Types into the editor's field with this title. */
	private static void type(ContactEditActivity editor, int title, String text) {
		ListView list = editor.findViewById(R.id.contact_editable_fields_list);
		// Each row is built fresh through the adapter and matched on its texts containing the
		// title string; the first match receives the text, and no match fails with the missing
		// title.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (Ui.texts(row).contains(editor.getString(title))) {
				((EditText) row.findViewById(R.id.fragment_colleague_edit_element_value)).setText(text);
				return;
			}
		}
		throw new AssertionError("No field " + editor.getString(title));
	}

	private static ContactDTO stored(String key) {
		return InfoTest.store().contact(ContactEntityKey.fromString(key));
	}

	// ----- edit a contact's details -----

	@Test
	public void editsSharedContactDetails() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		InfoActivity info = InfoTest.openFromDirectory(main, "contact-10");
		// Unbound service connections are counted before editing, so a rise after the save shows
		// that the closed editor unbound.
		int unbound = shadowOf(main.getApplication()).getUnboundServiceConnections().size();
		ContactEditActivity editor = openEditor(info);
		type(editor, R.string.e_mail, "erik.ek@acme.example");
		type(editor, R.string.department, "Sales");
		type(editor, R.string.keywords, "supplier, screws");
		// The save must close the editor.
		editor.findViewById(R.id.activity_colleague_edit_save).performClick();
		Device.waitFor(editor::isFinishing);
		// The closed editor lets go of its connection to the services.
		Device.waitFor(() -> shadowOf(main.getApplication()).getUnboundServiceConnections().size() > unbound);

		// Fields that were not typed into, the company name and fixed number, must be unchanged
		// after the save.
		ContactDTO erik = stored("contact-10");
		assertEquals("erik.ek@acme.example", erik.getEmail());
		assertEquals("Sales", erik.getDepartment());
		assertEquals("supplier, screws", erik.getKeywords());
		assertEquals("Acme Supplies", erik.getCompanyName());
		assertEquals("+46405550010", erik.getFixed().getNumber());

		// The card shows what was saved.
		InfoTest.returnResult(info, editor);
		// Once the editor's result is returned to the card, the card's information tab must list
		// the new e-mail.
		Device.waitFor(() -> InfoTest.rows(InfoTest.tab(info, R.string.info_activity_tab_information)).contains("erik.ek@acme.example"));
	}

	@Test
	public void refusedSaveKeepsEditorOpenWithToast() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		InfoActivity info = InfoTest.openFromDirectory(main, "contact-10");
		ContactEditActivity editor = openEditor(info);
		// The contact is made non-editable in the store after the editor opened, so the save that
		// follows is refused.
		stored("contact-10").setEditable(false);
		type(editor, R.string.e_mail, "erik.ek@acme.example");
		editor.findViewById(R.id.activity_colleague_edit_save).performClick();
		// Both the re-enabled save button and a toast are waited for; the editor must stay open,
		// and the stored e-mail keeps its old value.
		Device.waitFor(() -> editor.findViewById(R.id.activity_colleague_edit_save).isEnabled() && ShadowToast.getLatestToast() != null);
		assertEquals("Could not save changes", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		assertEquals("erik@acme.example", stored("contact-10").getEmail());
	}

	@Test
	public void contactGoneFromServerCantBeEdited() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		InfoActivity info = InfoTest.openFromDirectory(main, "contact-10");
		View edit = editArea(info);
		Device.waitFor(() -> edit.getVisibility() == View.VISIBLE);
		// The contact is deleted from the store after the edit area showed, so the tap must fail
		// with the contact_edit_failed toast and start no activity.
		InfoTest.store().data().contacts.remove(stored("contact-10"));
		edit.performClick();
		Device.waitFor(() -> edit.isEnabled() && ShadowToast.getLatestToast() != null);
		assertEquals(info.getString(R.string.contact_edit_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(null, InfoTest.nextIntent());
	}

	@Test
	public void colleagueCardOffersNoEditing() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		InfoActivity info = InfoTest.openFromDirectory(main, "extension-2");
		// On a colleague's extension card, the edit area must still be INVISIBLE after half a
		// second of idle time.
		Device.idle(500);
		assertEquals(View.INVISIBLE, editArea(info).getVisibility());
	}

	// ----- change and remove my picture -----

	@Test
	public void changesAndRemovesOwnPicture() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		InfoActivity info = InfoTest.openOwnCard(main);

		// Picks a picture in the gallery.
		ImageView image = info.findViewById(R.id.contact_info_image);
		Drawable placeholder = image.getDrawable();
		// Tapping the image opens a choice dialog, and item 1 of it leads to a gallery pick
		// intent.
		image.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = InfoTest.nextIntent();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A 40 by 30 red PNG is served by the content resolver for the picked uri; the pick result
		// is then delivered to the card and the confirm button is pressed.
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
		shadowOf(info.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The card shows the new picture, fetched again from the server.
		Device.waitFor(() -> InfoTest.store().data().avatars.containsKey("contact-1") && image.getDrawable() != placeholder);
		byte[] sent = InfoTest.store().data().avatars.get("contact-1");
		Bitmap received = BitmapFactory.decodeByteArray(sent, 0, sent.length);
		assertNotNull(received);
		assertEquals(40, received.getWidth());
		assertNotNull(stored("contact-1").getAvatarResource());

		// "None" removes it, after a confirmation; the card shows the placeholder again.
		Device.idle(300);
		// After a short idle, the drawable now shown is captured so its replacement can be
		// detected.
		Drawable shown = image.getDrawable();
		image.performClick();
		// Item 2 of the dialog is the removal choice; after confirming it, both the stored avatar
		// bytes and the avatar resource must be gone.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.waitFor(() -> !InfoTest.store().data().avatars.containsKey("contact-1") && image.getDrawable() != shown);
		assertEquals(null, stored("contact-1").getAvatarResource());
	}

	@Test
	public void colleagueCardOffersNoPictureChange() {
		MainActivity main = Ui.signIn("alice", "alice-pass");
		InfoActivity info = InfoTest.openFromDirectory(main, "extension-2");
		// The latest dialog is noted before the tap; finding the same one afterwards proves that
		// no new dialog opened.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		info.findViewById(R.id.contact_info_image).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before);
	}
}
