/*
 * Click handler that passes its stored extension to the dialog's create-profile flow, so one click
 * opens the new-profile prompt for that extension.
 */
package se.valtatix.android.otg.dialog;

import android.view.View;

import se.valtatix.api.internal.dto.ExtensionDTO;

class CreateProfileClickListener implements android.view.View.OnClickListener
{

	final ProfileSelectionDialog dialog;
	final ExtensionDTO extension;

	CreateProfileClickListener(ProfileSelectionDialog profileSelectionDialog, ExtensionDTO dto)
	{
		dialog = profileSelectionDialog;
		extension = dto;
	}

	@Override
	public void onClick(View v)
	{
		dialog.showCreateNewProfileDialog(extension);
		
	}
}
