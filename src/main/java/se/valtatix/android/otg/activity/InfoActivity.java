/*
 * Shows the details of one element passed in the launching intent under EXTRA_DATA: an extension,
 * contact, queue, refer, voicemail box, logged call or voice message. The screen has a header with
 * name, department, avatar and live status, and a tab pager. onCreate fills the header from that
 * element and builds the pager through init. Each onResume binds services in setup(), whose
 * setupComplete registers the receiver from initializeDataReceiver and sends requests chosen by
 * the element's type. Replies arrive as broadcasts that replace mElement with fresher cache copies
 * and push data into ElementInfoAdapter, which owns the set of visible tabs. Avatar changes, chat
 * attachments and contact edits leave through startActivityForResult and return in
 * onActivityResult by request code; onPause undoes the receiver registrations.
 */
package se.valtatix.android.otg.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.InternalServerErrorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.ServiceConnector;
import se.valtatix.android.otg.account.InternalApiDataReceiver;
import se.valtatix.android.otg.account.InternalApiDataService.CacheType;
import se.valtatix.android.otg.account.RequestSettings;
import se.valtatix.android.otg.activity.view.ChatMessageView;
import se.valtatix.android.otg.activity.view.MobileDataView;
import se.valtatix.android.otg.data.InfoElement;
import se.valtatix.android.otg.data.InfoListAdapter;
import se.valtatix.android.otg.data.Listable.LoggedCallListable;
import se.valtatix.android.otg.data.Listable.VoiceMessageListable;
import se.valtatix.android.otg.data.MobileDataListAdapter;
import se.valtatix.android.otg.data.ProfileDialogHandler;
import se.valtatix.android.otg.data.ValtatixListAdapter;
import se.valtatix.android.otg.data.ValtatixListHelper;
import se.valtatix.android.otg.dialog.ProfileSelectionDialog;
import se.valtatix.android.otg.dialog.VoiceMessageControlDialog;
import se.valtatix.android.otg.fragments.ValtatixFragment.FragmentType;
import se.valtatix.android.otg.fragments.listeners.ValtatixListener;
import se.valtatix.android.otg.utils.AttachmentUtil;
import se.valtatix.android.otg.utils.ContactHelper;
import se.valtatix.android.otg.utils.DateFormatHelper;
import se.valtatix.android.otg.utils.FileUtils;
import se.valtatix.android.otg.utils.ImageHelperUtils;
import se.valtatix.android.otg.utils.Utils;
import se.valtatix.api.internal.dto.AttachmentDTO;
import se.valtatix.api.internal.dto.ChatMessageDTO;
import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ChatUserDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.DirectoryDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.api.internal.dto.MobileSubscriptionDTO;
import se.valtatix.api.internal.dto.NumberDTO;
import se.valtatix.api.internal.dto.PositionDTO;
import se.valtatix.api.internal.dto.ProfileDTO;
import se.valtatix.api.internal.dto.QueueDTO;
import se.valtatix.api.internal.dto.QueueMemberDTO;
import se.valtatix.api.internal.dto.ReferDTO;
import se.valtatix.api.internal.dto.VoiceMessageDTO;
import se.valtatix.api.internal.dto.VoicemailDTO;
import se.valtatix.api.internal.entity.AccountClientEntityKey;
import se.valtatix.api.internal.entity.ChatSessionEntityKey;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.QueueEntityKey;
import se.valtatix.api.internal.entity.ReferEntityKey;
import se.valtatix.api.internal.entity.VoicemailEntityKey;
import se.valtatix.api.internal.util.RequestConfig;
import se.valtatix.api.internal.util.RequestConfig.RequestParam;

public class InfoActivity extends ValtatixActivity implements ValtatixListener, MobileDataView.MobileDataCallback {
    /**
     * Intent extra key used both ways: the element arrives under it, and results such as an edited
     * contact or a selected item go back to the caller under it.
     */
    public static final String EXTRA_DATA = "DATA";
    /**
     * Tab ids are fixed and independent of pager positions. ElementInfoAdapter maps an id to a
     * position using only the enabled tabs, always in the order messages, information, logged
     * calls, voice messages, mobile data, map.
     */
    public static final int TAB_MESSAGES = 0;
    public static final int TAB_INFORMATION = 1;
    public static final int TAB_LOGGED_CALLS = 2;
    public static final int TAB_VOICE_MESSAGES = 3;
    public static final int TAB_MOBILE_DATA = 4;
    public static final int TAB_MAP = 5;
    /**
     * Extra naming the tab id to open at start; onCreate defaults it to TAB_MESSAGES, and if that
     * tab is not enabled getTabNumberFromId falls back to position 0.
     */
    public static final String TAB_EXTRA = "TAB";
    public static final String IS_LOGGED_IN_USER = "IS_LOGGED_IN_USER";
    public static final String HAS_CHAT = "HAS_CHAT";
    /**
     * These four codes tell onActivityResult whether a picked or captured image is a new avatar or
     * a chat attachment; request code 1, used literally, marks the contact edit screen.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int IMAGE_SELECT_ACTIVITY_REQUEST_CODE = 200;
    private static final int ATTACHMENT_IMAGE_SELECT_ACTIVITY_REQUEST_CODE = 300;
    private static final int ATTACHMENT_IMAGE_CAMERA_ACTIVITY_REQUEST_CODE = 400;
    /**
     * The exact text of the "New messages" and "Old messages" tags decides how updateChatMessages
     * places incoming chat messages.
     */
    private static final Logger LOG = LoggerFactory.getLogger(InfoActivity.class);
    /**
     * Result code set when the data receiver reports an unauthorized request. It differs from
     * RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a logout apart from a normal
     * return.
     */
    private static final int RESULT_LOGGED_OUT = 1;
    /**
     * Passed to ImageHelperUtils.scaleImage together with half its value, so the call receives 200
     * and 100.
     */
    private static final int MAX_IMAGE_DIMENSION = 200;
    /**
     * Read from the intent; it matters only for an ExtensionDTO element, where it turns on the
     * avatar editor in the header.
     */
    protected boolean isLoggedInUser = false;
    /**
     * Held as Object and dispatched with instanceof throughout the class; updateQueue, updateRefer
     * and updateExtension replace it with the cached copy whenever the cache returns one.
     */
    private Object mElement = null;
    /**
     * Stays null until createMapTab builds the map page; the activity's onPause, onResume and
     * onDestroy pass their lifecycle calls on to it only after that.
     */
    private MapView mMapView;
    /**
     * Created anew in each setupComplete and unregistered in onPause, so it receives broadcasts
     * only while the activity is resumed.
     */
    private InternalApiDataReceiver mReceiver;
    /**
     * Created once on the first resume and registered again on every later resume.
     */
    private BroadcastReceiver mGCMReceiver = null;
    /**
     * Written only by ElementInfoAdapter.setContactInfo; startEdit uses its key to fetch the full
     * contact.
     */
    private ContactDTO mCurrentContactDTO = null;
    /**
     * Edit button from the custom action bar; setContactInfo shows it only for an extension or
     * contact element whose contact is marked editable.
     */
    private View mEditPressArea = null;
    private ViewPager mViewPager;
    private TabLayout mSlidingTabLayout;
    private ImageView contactImage;
    /**
     * Lets anonymous inner classes reach the activity without writing InfoActivity.this.
     */
    public InfoActivity getActivity() {
        return this;
    }

    /**
     * Opens the subscription's top-up link in whatever app handles ACTION_VIEW for that URI,
     * normally a browser.
     */
    @Override
    public void topUp(MobileSubscriptionDTO mobileSubscription) {
        String topUpLink = mobileSubscription.getTopUpLink();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(topUpLink));
        startActivity(browserIntent);
    }

    /**
     * onCreate calls this on the UI thread, and runOnUiThread runs the action at once there, so
     * init finishes before onCreate returns.
     */
    public void initializeTabs(final int startuptab) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                init(startuptab);
            }
        });
    }

    /**
     * Loads the complete contact in the background before opening the editor. The edit area is
     * disabled from onPreExecute until onPostExecute, so a second tap cannot start a parallel
     * fetch. A null result, which includes any exception thrown by the fetch, shows a toast. On
     * success the info tab is refilled and ContactEditActivity is started with request code 1.
     */
    private void startEdit() {
        new AsyncTask<ContactDTO, Void, ContactDTO>() {

            @Override
            protected ContactDTO doInBackground(ContactDTO... params) {
                // Exactly one contact must be passed; if the service is unbound, null is returned
                // and the failure toast appears.
                if (params != null && params.length == 1 && getDataService() != null) {
                    try {
                        return getDataService().fetchFullContact(params[0].getKey());
                    } catch (Exception exception) {
                        LOG.error("Failed to edit contact", exception);
                        Crashlytics.logException(exception);
                    }
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mEditPressArea.setEnabled(false);
            }

            @Override
            protected void onPostExecute(ContactDTO result) {
                super.onPostExecute(result);

                if (result != null) {
                    mContactAdapter.setContactInfo(result);
                    Intent colleagueEditIntent = new Intent(InfoActivity.this, ContactEditActivity.class);
                    colleagueEditIntent.putExtra(InfoActivity.EXTRA_DATA, result);
                    startActivityForResult(colleagueEditIntent, 1);
                } else {
                    Toast.makeText(InfoActivity.this, R.string.contact_edit_failed, Toast.LENGTH_SHORT).show();
                }

                mEditPressArea.setEnabled(true);
            }
        }.execute(mCurrentContactDTO);
    }

    /**
     * Deletes and recreates an empty file in the app's external DCIM directory and passes its URI
     * as EXTRA_OUTPUT, so the camera writes the full image there. If the file cannot be made, no
     * output URI is attached and onActivityResult handles the other ways a camera can reply.
     */
    public void getCameraImage() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File tmpFile = null;
        try {
            tmpFile = new File(getExternalFilesDir(Environment.DIRECTORY_DCIM), "valtatix.jpg");

            if (tmpFile.exists()) {
                tmpFile.delete();
            }

            tmpFile.createNewFile();
        } catch (IOException e) {
            LOG.error("Failed to create or remove temp file");
            tmpFile = null;
        }

        if (tmpFile != null) {
            Uri fileUri = Uri.fromFile(tmpFile);

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        }

        startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * The request code decides which branch of onActivityResult receives the picked image:
     * IMAGE_SELECT for the avatar, ATTACHMENT_IMAGE_SELECT for chat.
     */
    public void getImageFromPhotoSelector(int requestCode) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, requestCode);
    }

    /**
     * The positions of the titles array are the "which" values in the click handler: 0 camera, 1
     * gallery, 2 no image.
     */
    public void showUpdateAvatarAlternatives() {
        String[] titles = new String[]{getString(R.string.camera), getString(R.string.gallery), getString(R.string.none)};

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.avatar_change_image_title)).setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        getCameraImage();
                        break;

                    case 1:
                        getImageFromPhotoSelector(IMAGE_SELECT_ACTIVITY_REQUEST_CODE);
                        break;

                    case 2:
                        setNoAvatarImage();
                        break;
                }

                dialog.dismiss();
            }
        });

        Dialog avatarSourceSelector = builder.create();
        avatarSourceSelector.show();
    }

    /**
     * Asks for confirmation before removing the avatar; OK calls saveAvatar with both arguments
     * null, which selects updateContactAvatarNone.
     */
    private void setNoAvatarImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.no_avatar_image_dialog_confirmation));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveAvatar(null, null);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the scaled bitmap in a preview dialog. OK compresses it to JPEG at quality 100 and
     * uploads the bytes through saveAvatar. A null bitmap shows nothing, so a failed scale ends
     * the flow silently.
     */
    private void updateAvatarImage(ContactDTO contact, final Bitmap bitmap, int orientation) {
        if (bitmap != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Update avatar image");
            LayoutInflater inflater = getLayoutInflater();
            final View dialogLayout = inflater.inflate(R.layout.avatar_image_confirmation_view, null);
            ImageView imageView = (ImageView) dialogLayout.findViewById(R.id.avatar_image_view);
            imageView.setImageBitmap(bitmap);
            builder.setView(dialogLayout);
            builder.setMessage(getString(R.string.upload_avatar_image_dialog_confirmation));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] data = stream.toByteArray();

                    if (data != null) {
                        saveAvatar(data, null);
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Changes the avatar of getContact(mElement) in one of three modes: both arguments null
     * removes the avatar, non-null bytes upload an image, otherwise the string argument is sent.
     * Nothing happens while services are unbound.
     */
    public void saveAvatar(final byte[] data, final String facebookUser) {
        if (mServices != null && mServices.hasBoundServices()) {
            new AsyncTask<ContactDTO, Void, ContactDTO>() {
                @Override
                protected ContactDTO doInBackground(ContactDTO... params) {
                    ContactDTO dto = null;

                    try {
                        if (data == null && facebookUser == null) {
                            dto = mServices.getDataService().updateContactAvatarNone(params[0].getKey());
                        } else if (data != null) {
                            dto = mServices.getDataService().updateContactAvatar(params[0].getKey(), data);
                        } else {
                            dto = mServices.getDataService().updateContactAvatar(params[0].getKey(), facebookUser);
                        }
                    } catch (Exception e) {
                        LOG.error("Failed to update avatar image", e);
                        Crashlytics.logException(e);
                    }

                    return dto;
                }

                @Override
                protected void onPostExecute(ContactDTO result) {
                    // On success the returned contact is written into the contact cache first, so
                    // later cache reads see the new avatar state. The header image is then fetched
                    // again using the contact's lastUpdate, or replaced by the grey placeholder
                    // when the contact no longer has an avatar resource.
                    if (result != null) {
                        List<ContactDTO> contacts = new LinkedList<ContactDTO>();
                        contacts.add(result);
                        RequestSettings requestType = new RequestSettings(CacheType.CONTACTS,
                                RequestConfig.EVERYTHING, "");
                        //Update the contact cache
                        mServices.getDataService().getCache().updateContacts(requestType, contacts);

                        LOG.error("Result: " + result.getKey() + " " + mServices.hasBoundServices() + " result.getLastUpdate(): " + result.getLastUpdate());
                        if (result != null && mServices != null && mServices.hasBoundServices() && result.getAvatarResource() != null) {
                            ImageHelperUtils.fetchImageAsync(contactImage, getApplicationContext(), result.getKey(), mServices.getDataService(), true, result.getLastUpdate(), false);
                        } else if (result.getAvatarResource() == null) {
                            contactImage.setImageDrawable(ImageHelperUtils.getDrawableInColor(InfoActivity.this, R.drawable.ic_account_circle_white_48dp, getResources().getColor(R.color.flow_mid_grey_50_custom)));
                        }
                    } else {
                        Toast.makeText(InfoActivity.this, R.string.failed_to_update_avatar_image, Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute(getContact(mElement));
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 comes from startEdit; on RESULT_OK the edited ContactDTO returned under
        // EXTRA_DATA refills the info tab.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                LOG.debug("Result OK! Nice colleague was edited");

                if (mContactAdapter != null) {
                    mContactAdapter.setContactInfo((ContactDTO) data.getSerializableExtra(EXTRA_DATA));
                }
            }
        } else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE || requestCode == IMAGE_SELECT_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // A URI reply is read for its orientation and scaled, then shown in the
                // confirmation dialog.
                if (null != data && data.getData() != null) {
                    try {
                        int orientation = ImageHelperUtils.getOrientation(this, data.getData());
                        Bitmap mImageBitmap = ImageHelperUtils.scaleImage(this, data.getData(), MAX_IMAGE_DIMENSION, MAX_IMAGE_DIMENSION / 2);

                        updateAvatarImage(getContact(mElement), mImageBitmap, orientation);
                    } catch (FileNotFoundException e) {
                        LOG.error("Could not find avatar image");
                    } catch (IOException e) {
                        LOG.error("Could not read avatar image");
                    }
                } else {
                    // No URI: the intent may carry only a thumbnail Bitmap under "data"; it is
                    // used with orientation 0, since it has no file to read orientation from.
                    if (null != data) {
                        if (data.getExtras() != null) {
                            try {
                                if (data.getExtras().containsKey("data")) {
                                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");

                                    updateAvatarImage(getContact(mElement), bitmap, 0);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        //Try go get the default camera resource
                        File tmpFile = new File(getExternalFilesDir(Environment.DIRECTORY_DCIM),
                                "valtatix.jpg");

                        // A null intent means the camera wrote to the file prepared by
                        // getCameraImage, so that file is read, scaled and offered as the avatar.
                        if (tmpFile != null && tmpFile.exists()) {
                            try {
                                int orientation = ImageHelperUtils.getOrientation(this, Uri.fromFile(tmpFile));

                                Uri uriToFile = Uri.fromFile(tmpFile);

                                if (uriToFile != null) {
                                    Bitmap mImageBitmap = ImageHelperUtils.scaleImage(this, uriToFile, MAX_IMAGE_DIMENSION, MAX_IMAGE_DIMENSION / 2);


                                    updateAvatarImage(getContact(mElement), mImageBitmap, orientation);

                                }
                            } catch (IOException io) {
                                io.printStackTrace();
                            }

                        }
                    }
                }
            }
        } else if (requestCode == ATTACHMENT_IMAGE_SELECT_ACTIVITY_REQUEST_CODE || requestCode == ATTACHMENT_IMAGE_CAMERA_ACTIVITY_REQUEST_CODE) {
            // Attachments from the gallery or camera are passed to the chat view through
            // AttachmentUtil.
            if (resultCode == RESULT_OK) {
                if (null != data && data.getData() != null) {
                    AttachmentUtil.addAttachment(this, data.getData(), mContactAdapter.getChatMessageView());
                } else {
                    if (null != data) {
                        if (data.getExtras() != null) {
                            try {
                                if (data.getExtras().containsKey("data")) {
                                    // A thumbnail-only reply is saved as a JPEG in the cache
                                    // directory under the current milliseconds, so successive
                                    // captures get separate files; if storing fails, a toast
                                    // reports it.
                                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                    byte[] bMapArray = baos.toByteArray();
                                    baos.close();
                                    File outputFile = FileUtils.storeFileData(getCacheDir(),
                                            System.currentTimeMillis()+".jpg",
                                            bMapArray);

                                    if (outputFile != null) {
                                        AttachmentUtil.addAttachment(this, Uri.fromFile(outputFile), mContactAdapter.getChatMessageView());
                                    } else {
                                        Toast.makeText(this, "Could not add attachment", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        // A null intent means the full image sits in the temp camera file;
                        // deleteOnExit schedules its removal when the VM exits.
                        File tmpFile = new File(getExternalFilesDir(Environment.DIRECTORY_DCIM), "valtatix.jpg");

                        if (tmpFile != null && tmpFile.exists()) {
                            AttachmentUtil.addAttachment(this, Uri.fromFile(tmpFile), mContactAdapter.getChatMessageView());
                            tmpFile.deleteOnExit();
                        }
                    }
                }
            }
        }

        // Runs for every request code and result, including cancelled ones.
        updateOfflineStatus(false);
    }

    @Override
    public synchronized void mobileUpdate(final MobileSubscriptionDTO mobileSubscription) {
        if (getDataService() != null) {
            new AsyncTask<Void, Void, MobileSubscriptionDTO>() {
                private ProgressDialog loadingDialog = new ProgressDialog(InfoActivity.this);

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    String loading = getString(R.string.loading);

                    loadingDialog.setTitle(loading);
                    loadingDialog.setMessage(loading);
                    loadingDialog.show();
                }

                @Override
                protected MobileSubscriptionDTO doInBackground(Void... params) {
                    MobileSubscriptionDTO mobileSubscriptionDTO = null;
                    ExtensionDTO extension = null;

                    if (mElement instanceof ExtensionDTO) {
                        extension = (ExtensionDTO) mElement;
                    }

                    try {
                        mobileSubscriptionDTO = getDataService().mobileSubscriptionUpdate(extension.getKey(), mobileSubscription);
                    } catch (InternalServerErrorException isee) {
                        LOG.error("MobileUpdate received internal server error", isee);
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                    }

                    return mobileSubscriptionDTO;
                }

                @Override
                protected void onPostExecute(MobileSubscriptionDTO mobileSubscriptionDTO) {
                    ExtensionDTO extension = null;

                    if (mElement instanceof ExtensionDTO) {
                        extension = (ExtensionDTO) mElement;
                    }

                    if (mobileSubscriptionDTO != null) {
                        LOG.debug("mobileSubscription was not null");

                        extension.setMobileSubscription(mobileSubscriptionDTO);
                        mContactAdapter.setDataUsageInfo(mobileSubscriptionDTO);
                    } else {
                        LOG.debug("mobileSubscription was null");

                        requestExtension(extension.getKey());
                    }
                    loadingDialog.dismiss();

                    super.onPostExecute(mobileSubscriptionDTO);
                }
            }.execute();
        }
    }

    /**
     * Refer, queue, extension and voicemail elements carry presence profiles; the other types give
     * null, which leaves the status text without a click handler in updateStatus.
     */
    private List<ProfileDTO> getProfiles(Object element) {
        if (element instanceof ReferDTO) {
            return ((ReferDTO) element).getProfiles();
        } else if (element instanceof QueueDTO) {
            return ((QueueDTO) element).getProfiles();
        } else if (element instanceof ExtensionDTO) {
            return ((ExtensionDTO) element).getProfiles();
        } else if (element instanceof VoicemailDTO) {
            return ((VoicemailDTO) element).getProfiles();
        }

        return null;
    }

    /**
     * Only extensions have an active profile; for queues and refers updateStatus has to scan the
     * profile list for the active one.
     */
    private ProfileDTO getActiveProfile(Object element) {
        if (element instanceof ExtensionDTO) {
            ExtensionDTO extension = (ExtensionDTO) element;

            return extension.getActiveProfile();
        }

        return null;
    }

    /**
     * The returned object differs by type (extension state, refer state, queue state) and goes
     * unchanged to ValtatixListHelper.setLiveInfo.
     */
    private Object getLiveState(Object element) {
        if (element instanceof ExtensionDTO) {
            ExtensionDTO extension = (ExtensionDTO) element;

            return extension.getState();
        } else if (element instanceof ReferDTO) {
            ReferDTO refer = (ReferDTO) element;

            return refer.getReferState();
        } else if (element instanceof QueueDTO) {
            QueueDTO queue = (QueueDTO) element;

            return queue.getQueueState();
        }

        return null;
    }

    /**
     * Only an extension can carry a position; a non-null one enables the map tab in init and
     * updateExtension.
     */
    private PositionDTO getPositionDTO(Object element) {
        if (element instanceof ExtensionDTO) {
            ExtensionDTO extension = (ExtensionDTO) element;
            return extension.getPosition();
        }

        return null;
    }

    private MobileSubscriptionDTO getMobileSubscriptionDTO(Object element) {
        if (element instanceof ExtensionDTO) {
            ExtensionDTO extension = (ExtensionDTO) element;

            return extension.getMobileSubscription();
        }

        return null;
    }

    /**
     * Resolves the contact behind the element. A ContactDTO is returned as is; VoiceMessageDTO and
     * unknown types give null, which leaves the header and info tab without contact data.
     */
    private ContactDTO getContact(Object element) {
        if (element instanceof ReferDTO) {
            return ((ReferDTO) element).getContact();
        } else if (element instanceof QueueDTO) {
            return ((QueueDTO) element).getContact();
        } else if (element instanceof ExtensionDTO) {
            return ((ExtensionDTO) element).getContact();
        } else if (element instanceof ContactDTO) {
            return (ContactDTO) element;
        } else if (element instanceof VoicemailDTO) {
            return ((VoicemailDTO) element).getContact();
        } else if (element instanceof LoggedCallDTO) {
            return ((LoggedCallDTO) element).getContact();
        }

        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        LOG.debug("InfoActivity onCreate start: " + System.currentTimeMillis());

        Intent intent = getIntent();

        mElement = intent.getSerializableExtra(EXTRA_DATA);
        hasChat = intent.getBooleanExtra(HAS_CHAT, false);

        // Chat is offered only for extensions, because setup pairs the logged-in user's chat key
        // with the extension's chat key.
        if (!(mElement instanceof ExtensionDTO)) {
            hasChat = false;
        }

        isLoggedInUser = intent.getBooleanExtra(IS_LOGGED_IN_USER, false);
        int startupTab = intent.getIntExtra(TAB_EXTRA, TAB_MESSAGES);
        List<ProfileDTO> profiles = getProfiles(mElement);
        ProfileDTO activeProfile = getActiveProfile(mElement);
        Object activeState = getLiveState(mElement);
        ContactDTO contactDTO = getContact(mElement);

        String name = "";
        String lastName = "";
        String department = "";
        Bitmap bitmap = null;

        if (contactDTO != null) {
            if (contactDTO.getFirstName() != null) {
                name = contactDTO.getFirstName();
            }

            if (contactDTO.getLastName() != null) {
                lastName = contactDTO.getLastName();
            }

            // The department line falls back to the contact type's enum name when the contact has
            // no department.
            department = contactDTO.getDepartment();

            if (department == null && contactDTO.getType() != null) {
                department = contactDTO.getType().name();
            }

            // Returns null when no avatar bitmap is available; each branch below then shows a
            // type-specific placeholder icon.
            bitmap = ImageHelperUtils.getOvalBitmapFromContactKey(this, contactDTO.getKey(), null, true, contactDTO.getLastUpdate());
        }

        contactImage = (ImageView) findViewById(R.id.contact_info_image);

        if (mElement instanceof ReferDTO) {
            if (name.isEmpty()) {
                name = ((ReferDTO) mElement).getName();
            }

            contactImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_ivr_white_48dp));
        } else if (mElement instanceof QueueDTO) {
            if (name.isEmpty()) {
                name = ((QueueDTO) mElement).getDescription();
            }

            contactImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_valtatix_que_white_48dp));
        } else if (mElement instanceof ExtensionDTO) {
            // Only the logged-in user's own extension shows the edit marker and opens the avatar
            // options on tap.
            if (isLoggedInUser) {
                ImageView editContactImage = (ImageView) findViewById(R.id.info_activity_status_edit_image);
                editContactImage.setImageResource(android.R.drawable.ic_menu_add);
                editContactImage.setVisibility(View.VISIBLE);

                contactImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showUpdateAvatarAlternatives();
                    }
                });
            }

            if (bitmap != null) {
                contactImage.setImageBitmap(bitmap);
            } else {
                contactImage.setImageDrawable(ImageHelperUtils.getDrawableInColor(this, R.drawable.ic_account_circle_white_48dp, getResources().getColor(R.color.flow_mid_grey_50_custom)));
            }
        } else if (mElement instanceof ContactDTO) {
            if (bitmap != null) {
                contactImage.setImageBitmap(bitmap);
            } else {
                ContactDTO contact = (ContactDTO) mElement;

                if (contact.getType() != null && contact.getType().equals(ContactDTO.ContactDTOType.global)) {
                    contactImage.setImageDrawable(ImageHelperUtils.getDrawableInColor(this, R.drawable.ic_public_white_48dp, getResources().getColor(R.color.flow_grey_contact)));
                } else {
                    contactImage.setImageDrawable(ImageHelperUtils.getDrawableInColor(this, R.drawable.ic_face_white_48dp, getResources().getColor(R.color.flow_grey_contact)));
                }
            }
        } else if (mElement instanceof LoggedCallDTO) {
            // The display number comes from the structured telephone number, or is parsed from the
            // raw text when that is missing; the national format is preferred over the raw number.
            LoggedCallDTO loggedCall = (LoggedCallDTO) mElement;
            String textualNumber = loggedCall.getNumber();
            NumberDTO number = null;

            if (loggedCall.getTelephoneNumber() == null) {
                if (textualNumber != null && !textualNumber.isEmpty()) {
                    number = Utils.createNumberDTO(textualNumber, null);
                }
            } else {
                number = loggedCall.getTelephoneNumber();
            }

            if (number != null) {
                if (number.getNationalFormat() != null) {
                    name = number.getNationalFormat();
                } else {
                    name = number.getNumber();
                }
            } else {
                name = textualNumber;
            }

            // Without a linked contact, the device address book is searched by number; a result of
            // null or "?" keeps the number as the name.
            if (loggedCall.getContact() == null) {
                String contactName = null;

                try {
                    contactName = ContactHelper.getContactDisplayNameByNumber(textualNumber, getActivity());
                } catch (IllegalArgumentException illegalArgumentException) {
                    LOG.error("Looking up contact with contactDisplayNameByNumber got IllegalArgumentException", illegalArgumentException);
                }

                if (contactName != null && !contactName.equalsIgnoreCase("?")) {
                    name = contactName;
                }
            } else {
                // A linked contact supplies the whole title, so lastName is cleared to stop the
                // contact's last name from being added again.
                name = ContactHelper.getContactTitleFromContact(loggedCall.getContact(), false);
                lastName = "";

                if (loggedCall.getContact().getType() != null && loggedCall.getContact().getType().equals(ContactDTO.ContactDTOType.global)) {
                    contactImage.setImageDrawable(ImageHelperUtils.getDrawableInColor(this, R.drawable.ic_public_white_48dp, getResources().getColor(R.color.flow_grey_contact)));
                } else {
                    contactImage.setImageDrawable(ImageHelperUtils.getDrawableInColor(this, R.drawable.ic_face_white_48dp, getResources().getColor(R.color.flow_grey_contact)));
                }
            }
        } else if (mElement instanceof VoiceMessageDTO) {
            // Voice messages carry only a raw number. The name is resolved as for an unlinked
            // call, and the department is always shown as the "unknown" string.
            String textualNumber = ((VoiceMessageDTO) mElement).getNumber();

            if (textualNumber != null && !textualNumber.isEmpty()) {
                NumberDTO number = Utils.createNumberDTO(textualNumber, null);

                if (number.getNationalFormat() != null) {
                    name = number.getNationalFormat();
                } else {
                    name = number.getNumber();
                }
            }

            String contactName = null;

            try {
                contactName = ContactHelper.getContactDisplayNameByNumber(textualNumber, getActivity());
            } catch (IllegalArgumentException illegalArgumentException) {
                LOG.error("Looking up contact with contactDisplayNameByNumber got IllegalArgumentException", illegalArgumentException);
            }

            if (contactName != null && !contactName.equalsIgnoreCase("?")) {
                name = contactName;
            }

            department = getString(R.string.unknown);
        }

        TextView nameTV = (TextView) findViewById(R.id.contact_info_name_text);
        // The parts are joined with one space, so an empty last name leaves a trailing space, e.g.
        // "Anna ".
        nameTV.setText(name + " " + lastName);

        TextView departmentTV = (TextView) findViewById(R.id.contact_info_department_text);
        departmentTV.setText(department);

        initActionBar(true);
        // This first status comes from the intent copy of the element; the receiver callbacks
        // redraw it once fresh data arrives.
        updateStatus(activeProfile, activeState, profiles, contactDTO);
        initializeTabs(startupTab);

        LOG.debug("InfoActivity onCreate end: " + System.currentTimeMillis());
    }

    /**
     * Built in init and referenced by many callbacks; it stays null until onCreate has run
     * initializeTabs.
     */
    private ElementInfoAdapter mContactAdapter = null;

    /**
     * Creates the pager adapter and switches tabs on or off from what the element already holds.
     * Queues and refers lose the calls and voice message tabs; a known position adds the map, and
     * a subscription with SIM cards adds mobile data. setupWithViewPager is called after
     * setAdapter so the tab strip reads the final titles; then the start tab is selected by id.
     */
    private void init(int startuptab) {
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mContactAdapter = new ElementInfoAdapter(hasChat);
        mContactAdapter.setContactInfo(getContact(mElement));

        PositionDTO position = getPositionDTO(mElement);
        MobileSubscriptionDTO mobileSubscriptionDTO = getMobileSubscriptionDTO(mElement);

        if (mElement instanceof QueueDTO || mElement instanceof ReferDTO) {
            mContactAdapter.showLoggedCalls(false);
            mContactAdapter.showVoiceMessages(false);
        }

        if (position != null) {
            mContactAdapter.setLocationInfo(position);
        }

        if (mobileSubscriptionDTO != null) {
            mContactAdapter.setDataUsageInfo(mobileSubscriptionDTO);
        }

        mViewPager.setAdapter(mContactAdapter);
        mSlidingTabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setupWithViewPager(mViewPager);

        changeToTab(startuptab);
    }

    /**
     * Maps each data-service broadcast to a screen update. Request tags tell apart replies to this
     * screen's own requests from replies to other requests of the same type.
     */
    private InternalApiDataReceiver initializeDataReceiver() {
        return new InternalApiDataReceiver() {

            @Override
            protected void updateFailed(boolean failed) {
                LOG.warn("updateFailed: " + failed);
                updateOfflineStatus(failed);
            }

            @Override
            protected void updateDirectory(String requestTag, DirectoryDTO directory) {
                refreshExtension();
            }

            @Override
            protected void updateVoicemail(String requestTag, VoicemailDTO voicemail) {
                if (voicemail != null) {
                    mContactAdapter.setVoiceMessagesInfo(voicemail.getVoiceMessages());
                }
            }

            @Override
            protected void setPresence(String requestTag) {
                if (mElement instanceof ExtensionDTO) {
                    refreshExtension();
                } else if (mElement instanceof QueueDTO && getDataService() != null) {
                    QueueDTO queue = (QueueDTO) mElement;

                    if (queue.getKey() != null) {
                        RequestSettings requestSettings = new RequestSettings(CacheType.QUEUE,
                                new RequestConfig(RequestParam.LIVE, RequestParam.ALL), "ALL");
                        requestSettings.setKey(queue.getKey());
                        requestSettings.setUpdate(true);
                        getDataService().requestOnThreadPool(requestSettings);
                    }
                } else if (mElement instanceof ReferDTO && getDataService() != null) {
                    ReferDTO refer = (ReferDTO) mElement;

                    if (refer.getKey() != null) {
                        RequestSettings requestSettings = new RequestSettings(CacheType.REFER,
                                new RequestConfig(RequestParam.LIVE, RequestParam.ALL), "ALL");
                        requestSettings.setUpdate(true);
                        requestSettings.setKey(refer.getKey());
                        getDataService().requestOnThreadPool(requestSettings);
                    }
                } else {
                    refreshExtension();
                }
            }

            @Override
            protected void updateQueue(String requestTag) {
                if (mElement != null && getDataService() != null) {
                    QueueDTO queue = getDataService().getCache().getQueueFromKey(((QueueDTO) mElement).getKey());

                    if (queue != null) {
                        mElement = queue;
                    }

                    updateOfflineStatus(false);
                }

                ProfileDTO activeProfile = getActiveProfile(mElement);
                Object activeState = getLiveState(mElement);

                updateStatus(activeProfile, activeState, getProfiles(mElement), getContact(mElement));
            }

            @Override
            protected void updateRefer(String requestTag) {
                if (mElement != null && getDataService() != null) {
                    ReferDTO refer = getDataService().getCache().getReferFromKey(((ReferDTO) mElement).getKey());

                    if (refer != null) {
                        mElement = refer;
                    }

                    updateOfflineStatus(false);
                }

                ProfileDTO activeProfile = getActiveProfile(mElement);
                Object activeState = getLiveState(mElement);

                updateStatus(activeProfile, activeState, getProfiles(mElement), getContact(mElement));
            }

            @Override
            protected void updateExtension(String requestTag, ExtensionDTO extension) {
                if (extension != null) {
                    if (requestTag.contains(InfoActivity.class.getCanonicalName())) {
                        if (extension != null && extension.getPosition() != null && mContactAdapter != null) {
                            mContactAdapter.setLocationInfo(extension.getPosition());
                        }

                        if (extension.getMobileSubscription() != null) {
                            MobileSubscriptionDTO mobileSubscriptionDTO = extension.getMobileSubscription();

                            mContactAdapter.setDataUsageInfo(mobileSubscriptionDTO);
                        }

                        mElement = extension;

                        refreshExtension();
                    } else if (requestTag.contains(RequestParam.ALL.name())) {
                        updateVoiceMessagesAndLoggedCalls();
                    }

                    updateOfflineStatus(false);
                }
            }

            @Override
            protected void updateChatMessages(String requestTag, List<ChatMessageDTO> chatMessages) {
                if (mContactAdapter != null && mContactAdapter.hasChat() && mContactAdapter.getChatMessageView() != null) {
                    if (requestTag.equalsIgnoreCase("New messages")) {
                        mContactAdapter.getChatMessageView().addChatMessagesLast(chatMessages);

                        setLastMessageAsRead(mContactAdapter.getChatMessageView().getChatSession(), mContactAdapter.getChatMessageView().getLastMessage());
                    } else if (requestTag.equalsIgnoreCase("Old messages")) {
                        mContactAdapter.getChatMessageView().addChatMessagesFirst(chatMessages);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mContactAdapter.getChatMessageView().setRefreshing(false);
                            mContactAdapter.getChatMessageView().refresh();
                        }
                    });
                }
            }

            @Override
            protected void setUnauthorized(String request) {
                Intent returnIntent = new Intent();
                getActivity().setResult(RESULT_LOGGED_OUT, returnIntent);
                getActivity().finish();
            }
        };
    }

    /**
     * Fills the calls and voice message tabs from the cache on the UI thread. An extension that
     * already holds either list uses its own lists. Otherwise the contact's fixed and mobile
     * numbers select the cached entries, or hidden calls when the contact has no number. Without a
     * contact, the raw number of a logged call or voice message is used. A null list from the
     * cache hides that tab.
     */
    private void updateVoiceMessagesAndLoggedCalls() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mElement instanceof ExtensionDTO) {
                    ExtensionDTO extension = (ExtensionDTO) mElement;

                    if (extension.getLoggedCalls() != null || extension.getVoiceMessages() != null) {
                        mContactAdapter.setLoggedCallsInfo(extension.getLoggedCalls());
                        mContactAdapter.notifyDataSetChanged();

                        mContactAdapter.setVoiceMessagesInfo(extension.getVoiceMessages());
                        mContactAdapter.notifyDataSetChanged();

                        return;
                    }
                }

                ContactDTO contact = getContact(mElement);
                if (getDataService() != null) {
                    if (contact != null) {
                        boolean hasNumber = ContactHelper.contactHasNumber(contact);

                        if (hasNumber) {
                            mContactAdapter.setLoggedCallsInfo(getDataService()
                                    .getCache().getLoggedCallsForNumber(contact.getFixed(), contact.getMobile()));
                        } else {
                            mContactAdapter.setLoggedCallsInfo(getDataService().getCache().getHiddenCalls());
                        }

                        mContactAdapter.notifyDataSetChanged();

                        mContactAdapter.setVoiceMessagesInfo(getDataService().getCache()
                                .getVoiceMessagesForNumber(contact.getFixed(), contact.getMobile()));
                        mContactAdapter.notifyDataSetChanged();

                    } else if (mElement instanceof LoggedCallDTO) {
                        LoggedCallDTO loggedCall = (LoggedCallDTO) mElement;
                        // The NumberDTO holds only the raw number, and its national format is
                        // never set here, so the check below reduces to a null or empty raw
                        // number. Example: a call with an empty number lists the hidden calls.
                        NumberDTO number = new NumberDTO();
                        number.setNumber(loggedCall.getNumber());

                        if (number == null || ((number.getNationalFormat() == null || number.getNationalFormat().isEmpty())
                                && (number.getNumber() == null || number.getNumber().isEmpty()))) {
                            mContactAdapter.setLoggedCallsInfo(getDataService().getCache().getHiddenCalls());
                        } else {
                            if (number.getNumber() != null) {
                                mContactAdapter.setLoggedCallsInfo(getDataService().getCache().getLoggedCallsForNumber(number));
                            }
                        }

                        mContactAdapter.notifyDataSetChanged();

                        mContactAdapter.setVoiceMessagesInfo(getDataService().getCache().getVoiceMessagesForNumber(number));
                        mContactAdapter.notifyDataSetChanged();

                    } else if (mElement instanceof VoiceMessageDTO) {
                        VoiceMessageDTO voiceMessage = (VoiceMessageDTO) mElement;
                        NumberDTO number = new NumberDTO();
                        number.setNumber(voiceMessage.getNumber());

                        mContactAdapter.setLoggedCallsInfo(getDataService().getCache().getLoggedCallsForNumber(number));
                        mContactAdapter.notifyDataSetChanged();

                        mContactAdapter.setVoiceMessagesInfo(getDataService().getCache().getVoiceMessagesForNumber(number));
                        mContactAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Reads the extension by key from the local cache only and redraws the header; nothing happens
     * when the element is not an extension or the cache misses.
     */
    private void refreshExtension() {
        if (mElement != null && getDataService() != null && mElement instanceof ExtensionDTO) {
            ExtensionDTO extension = getDataService().getCache().getExtensionFromKey(((ExtensionDTO) mElement).getKey());

            if (extension != null) {
                updateStatus(extension.getActiveProfile(), extension.getState(), extension.getProfiles(), extension.getContact());
            }
        }
    }

    /**
     * Asks for the extension with ALL, CONTACT and LIVE data, tagged with this class's name so
     * updateExtension treats the reply as its own. In parallel, the full contact is fetched and
     * refills the info tab; a fetch error is logged and leaves the tab as it was.
     */
    private void requestExtension(ExtensionEntityKey extensionKey) {
        if (getDataService() != null) {
            RequestSettings requestSettings = new RequestSettings(CacheType.EXTENSION,
                    new RequestConfig(RequestParam.ALL, RequestParam.CONTACT, RequestParam.LIVE), InfoActivity.class.getCanonicalName());
            requestSettings.setKey(extensionKey);
            getDataService().requestOnThreadPool(requestSettings);

            ContactDTO contact = getContact(mElement);

            if (contact != null) {
                new AsyncTask<ContactDTO, Void, ContactDTO>() {
                    @Override
                    protected ContactDTO doInBackground(ContactDTO... contacts) {
                        ContactDTO contact = null;
                        try {
                            contact = getDataService().fetchFullContact(contacts[0].getKey());
                        } catch (Exception ex) {
                            LOG.error("Fetch full contact threw exception", ex);
                        }
                        return contact;
                    }

                    @Override
                    protected void onPostExecute(ContactDTO result) {
                        super.onPostExecute(result);

                        if (result != null) {
                            mContactAdapter.setContactInfo(result);
                        }
                    }
                }.execute(contact);
            }
        }
    }

    /**
     * Queue reload with the same data set and tag; the reply is handled by updateQueue.
     */
    private void requestQueue(QueueEntityKey queueEntityKey) {
        if (getDataService() != null) {
            RequestSettings requestSettings = new RequestSettings(CacheType.QUEUE,
                    new RequestConfig(RequestParam.ALL, RequestParam.CONTACT, RequestParam.LIVE), InfoActivity.class.getCanonicalName());
            requestSettings.setKey(queueEntityKey);
            getDataService().requestOnThreadPool(requestSettings);
        }
    }

    /**
     * Refer reload; the reply is handled by updateRefer.
     */
    private void requestRefer(ReferEntityKey referEntityKey) {
        if (getDataService() != null) {
            RequestSettings requestSettings = new RequestSettings(CacheType.REFER,
                    new RequestConfig(RequestConfig.RequestParam.ALL, RequestConfig.RequestParam.CONTACT, RequestConfig.RequestParam.LIVE), InfoActivity.class.getCanonicalName());
            requestSettings.setKey(referEntityKey);
            getDataService().requestOnThreadPool(requestSettings);
        }
    }

    /**
     * Voicemail box reload; its voice messages arrive in updateVoicemail.
     */
    private void requestVoicemail(VoicemailEntityKey voicemailEntityKey) {
        if (getDataService() != null) {
            RequestSettings requestSettings = new RequestSettings(CacheType.VOICEMAIL,
                    new RequestConfig(RequestConfig.RequestParam.ALL, RequestConfig.RequestParam.CONTACT, RequestConfig.RequestParam.LIVE), InfoActivity.class.getCanonicalName());
            requestSettings.setKey(voicemailEntityKey);
            getDataService().requestOnThreadPool(requestSettings);
        }
    }

    /**
     * Without fromServer the lists are shown from the cache at once. With it, the logged-in
     * extension's calls and voice messages are fetched again; the "ALL" tag makes the receiver
     * show them, which also stops the pull-to-refresh spinners. A shared box is fetched again
     * instead, as when the screen opens (updateVoicemail shows its messages); its calls list,
     * read from the cache then, is shown again as it is.
     */
    private void requestVoiceMessagesAndLoggedCalls(boolean fromServer) {
        if (!fromServer) {
            updateVoiceMessagesAndLoggedCalls();
        } else if (mElement instanceof VoicemailDTO) {
            mContactAdapter.setLoggedCallsInfo(mContactAdapter.mLoggedCalls);
            requestVoicemail(((VoicemailDTO) mElement).getKey());
        } else if (getDataService() != null) {
            RequestSettings requestSettings = new RequestSettings(CacheType.EXTENSION,
                    new RequestConfig(RequestParam.ALL), RequestParam.ALL.name());
            requestSettings.setKey(getDataService().getCache().getLoggedInKey());
            getDataService().requestOnThreadPool(requestSettings);
        }
    }


    /**
     * Draws the status line, operator note and availability dot. With an active profile,
     * setLiveInfo renders everything from it. Otherwise the first profile marked active supplies
     * its description, note and online or offline dot. Without one, the contact's fixed number,
     * mobile number or name is shown. Any non-null profile list makes the status texts open the
     * profile selector.
     */
    private void updateStatus(ProfileDTO activeProfile, Object activeState, final List<ProfileDTO> profiles, ContactDTO contact) {
        View.OnClickListener clickListener = null;
        String profileStatus = null;
        boolean available = false;


        TextView statusText = (TextView) findViewById(R.id.actionbar_lvl2_text);
        TextView operatorNoteText = (TextView) findViewById(R.id.actionbar_operator_note);
        ImageView statusImage = (ImageView) findViewById(R.id.info_activity_status_image);


        if (profiles != null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (profiles != null && profiles.size() > 0) {
                        showProfileSelector(mElement, profiles);
                    }
                }
            };

            statusText.setOnClickListener(clickListener);
            operatorNoteText.setOnClickListener(clickListener);
        }

        if (activeProfile != null) {
            // This header has no call toggle button, so setLiveInfo receives null for it.
            Button toggleCallButton = null;

            ValtatixListHelper.setLiveInfo(this, activeProfile, activeState, statusText,
                    toggleCallButton, statusImage, false);

            statusText.setVisibility(View.VISIBLE);

            if (activeProfile.getOperatorNote() != null && !activeProfile.getOperatorNote().isEmpty()) {
                operatorNoteText.setText(activeProfile.getOperatorNote());
                operatorNoteText.setVisibility(View.VISIBLE);
            } else {
                operatorNoteText.setVisibility(View.GONE);
            }
        } else if (profiles != null) {
            String operatorNote = null;

            for (ProfileDTO profile : profiles) {
                if (profile.getActive()) {
                    profileStatus = profile.getDescription();
                    available = profile.getAvailable();
                    operatorNote = profile.getOperatorNote();

                    break;
                }
            }

            if (profileStatus != null) {
                statusText.setText(profileStatus);

                if (operatorNote != null) {
                    operatorNoteText.setText(operatorNote);
                    operatorNoteText.setVisibility(View.VISIBLE);
                } else {
                    operatorNoteText.setVisibility(View.GONE);
                }
                if (available) {
                    statusImage.setBackgroundResource(R.drawable.status_oval_online);
                } else {
                    statusImage.setBackgroundResource(R.drawable.status_oval_offline);
                }
            } else {
                if (contact != null) {
                    operatorNoteText.setVisibility(View.GONE);

                    if (contact.getFixed() != null) {
                        statusText.setText(ContactHelper.getDisplayNumberFromNumberDTO(contact.getFixed(), Utils.countryCode));
                    } else if (contact.getMobile() != null) {
                        statusText.setText(ContactHelper.getDisplayNumberFromNumberDTO(contact.getMobile(), Utils.countryCode));
                    } else if (contact.getFirstName() != null || contact.getLastName() != null) {
                        String firstName = "";
                        String lastName = "";
                        if (contact.getFirstName() != null) {
                            firstName = contact.getFirstName();
                        }

                        if (contact.getLastName() != null) {
                            lastName = contact.getLastName();
                        }

                        statusText.setText(firstName + " " + lastName);
                    }
                }
            }

            // Queues get a member count appended to the status. Example: 3 members with 2 logged
            // in turn "Open" into "Open (2 of 3)", where "of" comes from a string resource.
            // Members whose loggedIn is null are not counted.
            if (mElement instanceof QueueDTO) {
                QueueDTO que = (QueueDTO) mElement;

                if (que != null && que.getQueueMembers() != null) {
                    int loggedIn = 0;

                    for (QueueMemberDTO queueMember : que.getQueueMembers()) {
                        if (queueMember.getLoggedIn() != null && queueMember.getLoggedIn()) {
                            ++loggedIn;
                        }
                    }

                    statusText.setText(statusText.getText().toString() + " (" + loggedIn + " " + getString(R.string.of) + " " + que.getQueueMembers().size() + ")");
                    return;
                }
            }
        }
    }


    /**
     * Replaces the action bar with a custom view holding a back control and an edit control. Both
     * back views call onBackPressed, which also saves the chat log. The edit control starts
     * invisible; setContactInfo decides whether it appears.
     */
    private void initActionBar(boolean online) {
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        View actionBarView = getLayoutInflater().inflate(R.layout.ab_activity_custom, null);
        View backPressArea = actionBarView.findViewById(R.id.back_press_area);
        ImageView backImage = (ImageView) actionBarView.findViewById(R.id.actionbar_back_image);
        backImage.setVisibility(View.VISIBLE);

        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };

        backImage.setOnClickListener(backListener);
        backPressArea.setOnClickListener(backListener);

        mEditPressArea = actionBarView.findViewById(R.id.edit_press_area);

        mEditPressArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContact(mElement) != null) {
                    startEdit();
                }
            }
        });

        mEditPressArea.setVisibility(View.INVISIBLE);

        mActionBar.setCustomView(actionBarView);
        mActionBar.setDisplayShowCustomEnabled(true);

        Toolbar parent = (Toolbar) mActionBar.getCustomView().getParent();
        // Removing the Toolbar's content insets lets the custom view use the full width.
        parent.setContentInsetsAbsolute(0, 0);

        updateOfflineStatus(online ? false : true);
    }

    /**
     * Pager adapter whose set of tabs changes at run time through one flag per tab. getCount,
     * getPageTitle, getTabFromPosition and getTabNumberFromId each walk the flags in the same
     * order and must stay in step. It also handles pull-to-refresh for the calls and voice message
     * lists.
     */
    private class ElementInfoAdapter extends PagerAdapter implements SwipeRefreshLayout.OnRefreshListener {

        private InfoListAdapter mColleagueInfoListAdapter = null;
        private List<VoiceMessageDTO> mVoiceMessages = null;
        private List<LoggedCallDTO> mLoggedCalls = null;
        private ValtatixListAdapter mLoggedCallAdapter = null;
        private ValtatixListAdapter mVoiceMessageAdapter = null;
        private PositionDTO currentPosition = null;
        private MobileSubscriptionDTO mobileSubscriptionDTO = null;
        private MobileDataListAdapter mMobileDataListAdapter = null;
        private ChatMessageView mChatMessageView = null;
        private ChatSessionDTO mChatSessionDTO = null;
        /**
         * Info, logged calls and voice messages start enabled; map and mobile data appear only
         * once data for them arrives; chat comes from the constructor argument.
         */
        private boolean info = true;
        private boolean loggedCalls = true;
        private boolean voiceMessages = true;
        private boolean map = false;
        private boolean mobileData = false;
        private boolean chat = false;
        private SwipeRefreshLayout mVoiceMessagesSwipeRefresh;
        private SwipeRefreshLayout mLoggedCallsSwipeRefresh;

        /**
         * Phone rows in the info list can start the SMS client with the row's number; the edit
         * callback does nothing. Item clicks in both list adapters go to the activity as a
         * ValtatixListener, which calls dataSelected.
         */
        public ElementInfoAdapter(boolean hasChat) {
            mColleagueInfoListAdapter = new InfoListAdapter(InfoActivity.this.getActivity());
            mColleagueInfoListAdapter.addEditListener(new InfoListAdapter.InfoListener() {

                @Override
                public void sendTextMessage(NumberDTO number) {
                    if (number != null) {
                        Utils.startSmsClient(InfoActivity.this, number.getNumber(), "");
                    }
                }

                @Override
                public void edit(InfoElement element) {
                }
            });

            mLoggedCallAdapter = new ValtatixListAdapter(InfoActivity.this.getActivity());
            mLoggedCallAdapter.addItemClickedListener(InfoActivity.this.getActivity());

            mVoiceMessageAdapter = new ValtatixListAdapter(InfoActivity.this.getActivity());
            mVoiceMessageAdapter.addItemClickedListener(InfoActivity.this.getActivity());

            mMobileDataListAdapter = new MobileDataListAdapter(InfoActivity.this.getActivity());

            chat = hasChat;
        }

        /**
         * The mobile data tab is shown only when the subscription has at least one SIM card; a
         * null or empty SIM list hides it.
         */
        public void setDataUsageInfo(MobileSubscriptionDTO mobileSubscriptionDTO) {
            this.mobileSubscriptionDTO = mobileSubscriptionDTO;
            if (mobileSubscriptionDTO.getSimcards() != null && mobileSubscriptionDTO.getSimcards().size() >= 1) {
                showMobileData(true);
            } else {
                showMobileData(false);
            }
        }

        /**
         * Runs only while no chat session is known. It creates a session with the logged-in and
         * the other chat user, then fetches the created session by its returned key. On success
         * setChatSession enables the messages tab; on failure the stack trace is printed and chat
         * stays hidden.
         */
        public synchronized void activateChatIfAvailable(ChatUserEntityKey loggedInChatUser, final ChatUserEntityKey otherUser) {
            LOG.debug("activateChatIfAvailable " + loggedInChatUser + " " + otherUser);

            if (loggedInChatUser != null && otherUser != null) {
                if (mChatSessionDTO == null) {
                    final ChatSessionDTO session = new ChatSessionDTO();
                    List<ChatUserDTO> chatUsers = new LinkedList<ChatUserDTO>();
                    ChatUserDTO chatUser1 = new ChatUserDTO();
                    chatUser1.setKey(loggedInChatUser);

                    ChatUserDTO chatUser2 = new ChatUserDTO();
                    chatUser2.setKey(otherUser);

                    chatUsers.add(chatUser1);
                    chatUsers.add(chatUser2);

                    session.setMembers(chatUsers);

                    new AsyncTask<Void, Void, ChatSessionDTO>() {

                        @Override
                        protected ChatSessionDTO doInBackground(Void... params) {
                            ChatSessionDTO dto = null;

                            if (getDataService() != null) {
                                try {
                                    ChatSessionDTO chatSessionDTO = getDataService().createChatSession(session);

                                    dto = getDataService().fetchChatSession(chatSessionDTO.getKey());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            return dto;
                        }

                        @Override
                        protected void onPostExecute(ChatSessionDTO result) {
                            if (result != null) {
                                setChatSession(result);
                            }

                            super.onPostExecute(result);
                        }
                    }.execute();
                }
            }
        }

        public ChatMessageView getChatMessageView() {
            return mChatMessageView;
        }

        /**
         * Stores the position for createMapTab. If the map page already exists, a marker titled
         * with the short update time is added and the camera moves there at zoom level 10. A null
         * position changes nothing.
         */
        public void setLocationInfo(PositionDTO position) {
            if (position != null) {
                currentPosition = position;

                if (currentPosition != null && mMapView != null) {
                    GoogleMap map = mMapView.getMap();
                    map.setMyLocationEnabled(false);
                    LatLng pos = new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(pos, 10);
                    map.addMarker(new MarkerOptions().position(pos).title(DateFormatHelper.formatBrief(getApplicationContext(), currentPosition.getUpdateTime(), true)));
                    map.animateCamera(cameraUpdate);
                }
                showMap(true);
            }
        }

        /**
         * mCurrentContactDTO and the edit button change at once; the info rows are rebuilt on the
         * UI thread. The tab is hidden when the contact has none of mobile, fixed, email,
         * department or type, even if it has a company or address. Rows follow a fixed order, and
         * only the phone and email rows are clickable.
         */
        public void setContactInfo(final ContactDTO contact) {
            mCurrentContactDTO = contact;

            if (((mElement instanceof ExtensionDTO) || (mElement instanceof ContactDTO)) && mCurrentContactDTO != null && mCurrentContactDTO.getEditable() != null && mCurrentContactDTO.getEditable() == true) {
                mEditPressArea.setVisibility(View.VISIBLE);
            } else {
                mEditPressArea.setVisibility(View.INVISIBLE);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mColleagueInfoListAdapter.clear();
                    mColleagueInfoListAdapter.notifyDataSetChanged();

                    String typeString = null;

                    if (contact != null) {
                        NumberDTO mobileNumber = contact.getMobile();
                        NumberDTO fixedNumber = contact.getFixed();
                        String email = contact.getEmail();
                        String department = contact.getDepartment();
                        String company = contact.getCompanyName();
                        String address = contact.getAddress();
                        String postalcode = contact.getPostalcode();
                        String town = contact.getCity();
                        String country = contact.getCountry();
                        String description = contact.getDescription();
                        String keywords = contact.getKeywords();
                        if (contact.getType() != null) {
                            typeString = contact.getType().name();
                        }

                        if (mobileNumber != null || fixedNumber != null || email != null || department != null || typeString != null) {
                            showInfo(true);
                        } else {
                            showInfo(false);
                            return;
                        }

                        InfoElement infoElement = null;

                        if (mobileNumber != null && mobileNumber.getNumber() != null && !TextUtils.isEmpty(mobileNumber.getNumber())) {
                            infoElement = new InfoElement(InfoElement.MOBILE_NUMBER, InfoActivity.this.getActivity().getString(R.string.mobile_number),
                                    ContactHelper.getDisplayNumberFromNumberDTO(mobileNumber, Utils.countryCode), InfoElement.Type.TELEPHONE, false);
                            infoElement.setClickable(true);
                            infoElement.setNumber(mobileNumber);
                            mColleagueInfoListAdapter.addColleagueInfoElement(infoElement);
                        }

                        if (fixedNumber != null && fixedNumber.getNumber() != null && !TextUtils.isEmpty(fixedNumber.getNumber())) {
                            infoElement = new InfoElement(InfoElement.FIXED_NUMBER, InfoActivity.this.getActivity().getString(R.string.fixed_number),
                                    ContactHelper.getDisplayNumberFromNumberDTO(fixedNumber, Utils.countryCode), InfoElement.Type.TELEPHONE, false);
                            infoElement.setNumber(fixedNumber);
                            infoElement.setClickable(true);
                            mColleagueInfoListAdapter.addColleagueInfoElement(infoElement);
                        }

                        if (!TextUtils.isEmpty(email)) {
                            infoElement = new InfoElement(InfoElement.EMAIL, InfoActivity.this.getActivity().getString(R.string.e_mail), email, InfoElement.Type.EMAIL, false);
                            infoElement.setClickable(true);
                            mColleagueInfoListAdapter.addColleagueInfoElement(infoElement);
                        }

                        if (!TextUtils.isEmpty(department)) {
                            infoElement = new InfoElement(InfoElement.DEPARTMENT, InfoActivity.this.getActivity().getString(R.string.department), department, InfoElement.Type.OTHER, false);
                            infoElement.setClickable(false);
                            mColleagueInfoListAdapter.addColleagueInfoElement(infoElement);
                        }

                        if (!TextUtils.isEmpty(company)) {
                            infoElement = new InfoElement(InfoElement.COMPANY, InfoActivity.this.getActivity().getString(R.string.company), company, InfoElement.Type.OTHER, false);
                            infoElement.setClickable(false);
                            mColleagueInfoListAdapter.addColleagueInfoElement(infoElement);
                        }

                        if (!TextUtils.isEmpty(address)) {
                            infoElement = new InfoElement(InfoElement.ADDRESS, InfoActivity.this.getActivity().getString(R.string.address), address, InfoElement.Type.OTHER, false);
                            infoElement.setClickable(false);
                            mColleagueInfoListAdapter.addColleagueInfoElement(infoElement);
                        }

                        if (!TextUtils.isEmpty(postalcode)) {
                            infoElement = new InfoElement(InfoElement.POSTAL_CODE, InfoActivity.this.getActivity().getString(R.string.postalcode), postalcode, InfoElement.Type.OTHER, false);
                            infoElement.setClickable(false);
                            mColleagueInfoListAdapter.addColleagueInfoElement(infoElement);
                        }

                        if (!TextUtils.isEmpty(town)) {
                            infoElement = new InfoElement(InfoElement.TOWN, InfoActivity.this.getActivity().getString(R.string.town), town, InfoElement.Type.OTHER, false);
                            infoElement.setClickable(false);
                            mColleagueInfoListAdapter.addColleagueInfoElement(infoElement);
                        }

                        if (!TextUtils.isEmpty(country)) {
                            infoElement = new InfoElement(InfoElement.COUNTRY, InfoActivity.this.getActivity().getString(R.string.country), country, InfoElement.Type.OTHER, false);
                            infoElement.setClickable(false);
                            mColleagueInfoListAdapter.addColleagueInfoElement(infoElement);
                        }

                        if (!TextUtils.isEmpty(description)) {
                            infoElement = new InfoElement(InfoElement.DESCRIPTION, InfoActivity.this.getActivity().getString(R.string.description), description, InfoElement.Type.OTHER, false);
                            infoElement.setClickable(false);
                            mColleagueInfoListAdapter.addColleagueInfoElement(infoElement);
                        }

                        if (!TextUtils.isEmpty(keywords)) {
                            infoElement = new InfoElement(InfoElement.KEYWORDS, InfoActivity.this.getActivity().getString(R.string.keywords), keywords, InfoElement.Type.OTHER, false);
                            infoElement.setClickable(false);
                            mColleagueInfoListAdapter.addColleagueInfoElement(infoElement);
                        }

                        mColleagueInfoListAdapter.notifyDataSetChanged();
                    } else {
                        showInfo(false);
                    }
                }
            });
        }

        /**
         * A null list hides the tab. Any non-null list, even an empty one, shows the tab sorted,
         * where the layout's empty text appears when nothing is listed, and stops the refresh
         * spinner.
         */
        public void setLoggedCallsInfo(final List<LoggedCallDTO> loggedCalls) {
            mLoggedCalls = loggedCalls;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loggedCalls != null) {
                        mLoggedCallAdapter.clear();

                        if (mLoggedCalls != null) {
                            for (LoggedCallDTO loggedCall : mLoggedCalls) {
                                LoggedCallListable lcl = new LoggedCallListable(loggedCall);
                                mLoggedCallAdapter.addObject(lcl);
                            }
                        }

                        mLoggedCallAdapter.sort();

                        if (mLoggedCallsSwipeRefresh != null) {
                            mLoggedCallsSwipeRefresh.setRefreshing(false);
                            mLoggedCallAdapter.notifyDataSetChanged();
                        }
                        showLoggedCalls(true);
                    } else {
                        mLoggedCallAdapter.clear();
                        showLoggedCalls(false);
                    }
                }
            });
        }

        /**
         * Same rules as setLoggedCallsInfo for the voice messages tab.
         */
        public void setVoiceMessagesInfo(final List<VoiceMessageDTO> voiceMessages) {
            mVoiceMessages = voiceMessages;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (voiceMessages != null) {
                        mVoiceMessageAdapter.clear();

                        if (mVoiceMessages != null) {
                            for (VoiceMessageDTO voiceMessage : mVoiceMessages) {
                                VoiceMessageListable vml = new VoiceMessageListable(voiceMessage);
                                mVoiceMessageAdapter.addObject(vml);
                            }
                        }

                        mVoiceMessageAdapter.sort();

                        if (mVoiceMessagesSwipeRefresh != null) {
                            mVoiceMessagesSwipeRefresh.setRefreshing(false);
                        }

                        showVoiceMessages(true);
                    } else {
                        mVoiceMessageAdapter.clear();
                        showVoiceMessages(false);
                    }

                    mVoiceMessageAdapter.notifyDataSetChanged();
                }
            });
        }

        private void showMap(boolean enable) {
            // Resolves the current page to a tab id before the flag flips, rebuilds pages and tab
            // strip, then selects that id again. Example: info, calls and voice on, user on
            // position 2 (voice); the map is added at the end, so voice stays at position 2.
            if (map != enable) {
                int currentItem = mViewPager.getCurrentItem();

                int tabId = getTabFromPosition(currentItem);

                map = enable;
                notifyDataSetChanged();

                if (mSlidingTabLayout != null) {
                    mSlidingTabLayout.setupWithViewPager(mViewPager);
                }

                changeToTabFromId(tabId);
            }
        }

        /**
         * Goes through runOnUiThread so it also works when a show method is reached from a
         * callback off the UI thread.
         */
        private void changeToTabFromId(final int tabId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeToTab(tabId);
                }
            });
        }

        /**
         * Runs only when the flag changes: rebuilds the pages, rebuilds the tab strip and
         * reselects a tab by id.
         */
        private void showInfo(boolean enable) {
            if (info != enable) {
                int currentItem = mViewPager.getCurrentItem();
                info = enable;
                notifyDataSetChanged();

                int tabId = getTabFromPosition(currentItem);

                if (mSlidingTabLayout != null) {
                    mSlidingTabLayout.setupWithViewPager(mViewPager);
                }

                changeToTabFromId(tabId);
            }
        }

        private void showLoggedCalls(boolean enable) {
            if (loggedCalls != enable) {
                int currentItem = mViewPager.getCurrentItem();
                loggedCalls = enable;
                notifyDataSetChanged();

                int tabId = getTabFromPosition(currentItem);

                if (mSlidingTabLayout != null) {
                    mSlidingTabLayout.setupWithViewPager(mViewPager);
                }

                changeToTabFromId(tabId);

            }
        }

        private void showVoiceMessages(boolean enable) {
            if (voiceMessages != enable) {
                int currentItem = mViewPager.getCurrentItem();
                voiceMessages = enable;
                notifyDataSetChanged();

                int tabId = getTabFromPosition(currentItem);

                if (mSlidingTabLayout != null) {
                    mSlidingTabLayout.setupWithViewPager(mViewPager);
                }

                changeToTabFromId(tabId);
            }
        }

        /**
         * Unlike the other show methods, an already enabled tab still receives the latest
         * subscription, so later updates reach the list.
         */
        private void showMobileData(boolean enable) {
            if (mobileData != enable) {
                int currentItem = mViewPager.getCurrentItem();
                mobileData = enable;
                mMobileDataListAdapter.setMobileSubscription(mobileSubscriptionDTO);
                notifyDataSetChanged();

                int tabId = getTabFromPosition(currentItem);

                if (mSlidingTabLayout != null) {
                    mSlidingTabLayout.setupWithViewPager(mViewPager);
                }

                changeToTabFromId(tabId);
            } else if (enable) {
                mMobileDataListAdapter.setMobileSubscription(mobileSubscriptionDTO);
                notifyDataSetChanged();
            }

        }

        /**
         * After enabling or disabling the messages tab, refreshContext starts a refresh through
         * the base activity.
         */
        private void showMessages(boolean enable) {
            if (chat != enable) {
                chat = enable;
                notifyDataSetChanged();
                int currentItem = mViewPager.getCurrentItem();

                int tabId = getTabFromPosition(currentItem);

                if (mSlidingTabLayout != null) {
                    mSlidingTabLayout.setupWithViewPager(mViewPager);
                }

                changeToTabFromId(tabId);
                refreshContext();
            }
        }

        /**
         * A chat view created before the session existed is bound now and shows the messages saved
         * on disk; showMessages then adds the tab.
         */
        public void setChatSession(ChatSessionDTO chatSessionDTO) {
            LOG.debug("setChatSession: " + chatSessionDTO);

            mChatSessionDTO = chatSessionDTO;

            if (mChatMessageView != null) {
                mChatMessageView.setChatSession(mChatSessionDTO);
                mChatMessageView.loadChatMessagesFromFile(getApplicationContext());
            }

            showMessages(true);
        }

        /**
         * One page per enabled flag. Example: chat and mobile data off, the other four on, gives 4
         * pages.
         */
        @Override
        public int getCount() {
            int infoCount = (info) ? 1 : 0;
            int tabCount = infoCount + ((loggedCalls) ? 1 : 0) + ((voiceMessages) ? 1 : 0) + ((chat) ? 1 : 0);
            return tabCount + ((mobileData) ? 1 : 0) + ((map) ? 1 : 0);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return o == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            List<String> titleList = new ArrayList<String>();

            if (chat) {
                titleList.add(getResources().getString(R.string.info_activity_tab_messages));
            }

            if (info) {
                titleList.add(getResources().getString(R.string.info_activity_tab_information));
            }

            if (loggedCalls) {
                titleList.add(getResources().getString(R.string.info_activity_tab_logged_calls));
            }

            if (voiceMessages) {
                titleList.add(getResources().getString(R.string.info_activity_tab_voice_messages));
            }

            if (mobileData) {
                titleList.add(getResources().getString(R.string.info_activity_tab_voice_mobile_data));
            }

            if (map) {
                titleList.add(getResources().getString(R.string.info_activity_tab_voice_map));
            }

            // Position must be below getCount(); a larger one makes titleList.get throw
            // IndexOutOfBoundsException.
            return titleList.get(position);
        }

        // Maps a pager position to a tab id, clamping out-of-range positions to the last or first tab.
        private int getTabFromPosition(int position) {
            List<Integer> titleList = new ArrayList<Integer>();

            if (chat) {
                titleList.add(TAB_MESSAGES);
            }

            if (info) {
                titleList.add(TAB_INFORMATION);
            }

            if (loggedCalls) {
                titleList.add(TAB_LOGGED_CALLS);
            }

            if (voiceMessages) {
                titleList.add(TAB_VOICE_MESSAGES);
            }

            if (mobileData) {
                titleList.add(TAB_MOBILE_DATA);
            }

            if (map) {
                titleList.add(TAB_MAP);
            }

            // Example with tabs [INFORMATION, LOGGED_CALLS]: position 5 gives LOGGED_CALLS and -1
            // gives INFORMATION. With no tab enabled the list is empty and get throws
            // IndexOutOfBoundsException.
            return (titleList.size() > 0 && titleList.size() <= position) ? titleList.get(titleList.size() - 1) : (titleList.size() > 0 && position < 0) ? titleList.get(0) : titleList.get(position);
        }

        /**
         * Counts enabled tabs up to the wanted id. Example: chat off, info and calls on, so
         * TAB_LOGGED_CALLS gives 1. A disabled or unknown id gives 0.
         */
        private int getTabNumberFromId(int id) {
            int index = 0;

            if (chat) {
                if (id == TAB_MESSAGES) {
                    return index;
                }

                ++index;
            }

            if (info) {
                if (id == TAB_INFORMATION) {
                    return index;
                }

                ++index;
            }

            if (loggedCalls) {
                if (id == TAB_LOGGED_CALLS) {
                    return index;
                }

                ++index;
            }

            if (voiceMessages) {
                if (id == TAB_VOICE_MESSAGES) {
                    return index;
                }

                ++index;
            }

            if (mobileData) {
                if (id == TAB_MOBILE_DATA) {
                    return index;
                }
                ++index;
            }

            if (map) {
                if (id == TAB_MAP) {
                    return index;
                }

                ++index;
            }

            return 0;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and rebuild every page after
            // notifyDataSetChanged; this lets tabs be added or removed in the middle.
            return POSITION_NONE;
        }

        public boolean hasChat() {
            return chat;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View rootView = null;
            int tab = getTabFromPosition(position);

            if (tab == TAB_INFORMATION) {
                rootView = createInfoTab(container);
            } else if (tab == TAB_MESSAGES) {
                rootView = createMessagesTab(container);
            } else if (tab == TAB_LOGGED_CALLS) {
                rootView = createLoggedCallsTab(container);
            } else if (tab == TAB_VOICE_MESSAGES) {
                rootView = createVoiceMessagesTab(container);
            } else if (tab == TAB_MAP) {
                rootView = createMapTab(container);
            } else if (tab == TAB_MOBILE_DATA) {
                rootView = MobileDataView.getMobileDataView(InfoActivity.this.getLayoutInflater(), TAB_MOBILE_DATA, container);
                ListView listView = (ListView) rootView.findViewById(R.id.fragment_info_mobile_list);
                mMobileDataListAdapter.setMobileSubscription(mobileSubscriptionDTO);
                listView.setAdapter(mMobileDataListAdapter);
            }

            container.addView(rootView);
            return rootView;
        }

        /**
         * Builds the map page. MapView needs its lifecycle forwarded, so onCreate and onResume are
         * called right away, while the activity is already resumed. Later pause, resume and
         * destroy come from the activity's own lifecycle methods. The camera moves to the stored
         * position at zoom level 10.
         */
        private View createMapTab(ViewGroup container) {
            int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(InfoActivity.this.getActivity());
            if (errorCode != 0) { // Google Play Services not exists
                GooglePlayServicesUtil.getErrorDialog(errorCode, InfoActivity.this.getActivity(), 1);
            }

            View rootView = getLayoutInflater().inflate(R.layout.locationlayout, container, false);

            if (Utils.isAppAfterLollipop()) {
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }

            mMapView = (MapView) rootView.findViewById(R.id.mapview);
            mMapView.onCreate(null);
            mMapView.onResume();
            GoogleMap map = mMapView.getMap();

            if (map != null) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                MapsInitializer.initialize(getActivity());
                map.setMyLocationEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);

                if (currentPosition != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude()), 10);
                    map.animateCamera(cameraUpdate);
                }

                map.addMarker(new MarkerOptions().position(new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude()))
                        .title(DateFormatHelper.formatBrief(getApplicationContext(), currentPosition.getUpdateTime(), true)));
            }

            return rootView;
        }


        /**
         * Reuses one ChatMessageView for every rebuild of the page, so messages survive tab
         * changes. It loads messages saved on disk and shows the spinner until updateChatMessages
         * stops it.
         */
        private View createMessagesTab(ViewGroup container) {
            if (mChatMessageView == null) {
                mChatMessageView = new ChatMessageView(mChatSessionDTO);
            }

            ChatMessageView.ChatMessageCallback callback = new ChatMessageView.ChatMessageCallback() {
                @Override
                public void sendChatMessage(final ChatSessionEntityKey chatSessionKey, String text, AttachmentDTO attachment) {
                    final ChatMessageDTO message = new ChatMessageDTO();
                    message.setMessage(text);
                    message.setAttachment(attachment);

                    LOG.debug("Sending message with attachment: " + attachment);

                    final String key = Utils.getPreferenceString(getApplicationContext(), "GCM_PROPERTY_CLIENT_KEY", null);

                    if (key != null) {
                        new AsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();

                                mChatMessageView.enableMessageSending(false);
                            }

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                try {
                                    AccountClientEntityKey acek = AccountClientEntityKey.fromString(key);

                                    if (getDataService() != null) {
                                        getDataService().writeChatMessage(chatSessionKey, acek, message);

                                        // When success, fetch messages!
                                        fetchLatestChatMessages();

                                        return true;
                                    }
                                } catch (Exception exception) {
                                    LOG.error("Failed to send chatmessage", exception);
                                    Crashlytics.logException(exception);
                                }

                                return false;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // The send control is enabled again and the attachment is
                                // cleared in both cases.
                                mChatMessageView.enableMessageSending(true);

                                if (!result) {
                                    Toast.makeText(InfoActivity.this, R.string.failed_sending_chat_message, Toast.LENGTH_SHORT).show();
                                }

                                mChatMessageView.removeAttachment();
                            }
                        }.execute();
                    } else {
                        Toast.makeText(getApplicationContext(), "No client key", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onRefresh() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mChatMessageView.setRefreshing(true);
                        }
                    });

                    requestOldChatMessages();
                }

                @Override
                public void getImageFromPhotoSelector() {
                    InfoActivity.this.getImageFromPhotoSelector(ATTACHMENT_IMAGE_SELECT_ACTIVITY_REQUEST_CODE);
                }

                @Override
                public void openAttachment(AttachmentDTO attachment) {
                    if (attachment != null) {
                        String fileName = attachment.getFileName();
                        String uuid = attachment.getUuid();

                        File file = AttachmentUtil.getStoredDownloadedFile(
                                InfoActivity.this,
                                Environment.DIRECTORY_DOWNLOADS,
                                "valtatix", (uuid + fileName));

                        Uri uri = Uri.fromFile(file);

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                MimeTypeMap.getFileExtensionFromUrl(fileName.replace(" ", ""))));
                        startActivity(intent);
                    }
                }

                @Override
                public void getImageFromCamera() {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File tmpFile = null;
                    try {
                        tmpFile = new File(getExternalFilesDir(Environment.DIRECTORY_DCIM), "valtatix.jpg");

                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }

                        tmpFile.createNewFile();
                    } catch (IOException e) {
                        LOG.error("Failed to create or remove temp file");
                        tmpFile = null;
                    }

                    if (tmpFile != null) {
                        Uri fileUri = Uri.fromFile(tmpFile);

                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    }

                    startActivityForResult(takePictureIntent, ATTACHMENT_IMAGE_CAMERA_ACTIVITY_REQUEST_CODE);
                }
            };

            mChatMessageView.addListener(callback);

            View view = mChatMessageView.createChatView(getActivity(), getLayoutInflater());
            mChatMessageView.loadChatMessagesFromFile(getApplicationContext());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChatMessageView.setRefreshing(true);
                }
            });

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void onRefresh() {
            // Start voice messages and logged calls data update.
            requestVoiceMessagesAndLoggedCalls(true);
        }

        /**
         * Builds the voice message list from the shared adapter. Tapping an item opens the player
         * through dataSelected.
         */
        private View createVoiceMessagesTab(ViewGroup container) {
            View rootView = getLayoutInflater().inflate(R.layout.fragment_valtatix_list, container, false);
            rootView.findViewById(R.id.search_header).setVisibility(View.GONE);

            mVoiceMessagesSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            mVoiceMessagesSwipeRefresh.setOnRefreshListener(this);
            mVoiceMessagesSwipeRefresh.setColorSchemeResources(R.color.apptheme_base_color, R.color.white,
                    R.color.apptheme_base_color, R.color.white);

            final ListView listView = (ListView) rootView.findViewById(R.id.fragment_valtatix_list);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    int firstChildTop = 0;
                    if (listView != null && listView.getChildCount() != 0) {
                        firstChildTop = listView.getChildAt(0).getTop();
                    }

                    if (mVoiceMessagesSwipeRefresh != null) {
                        mVoiceMessagesSwipeRefresh.setEnabled(firstChildTop >= 0);
                    }
                }
            });

            listView.setAdapter(mVoiceMessageAdapter);
            TextView emptyTextView = (TextView) rootView.findViewById(R.id.emptyElement);
            emptyTextView.setText(InfoActivity.this.getString(R.string.empty_voicemail));
            listView.setEmptyView(emptyTextView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Serializable data = (Serializable) mVoiceMessageAdapter.getItem(position).getData();
                    InfoActivity.this.dataSelected(data);
                }
            });

            return rootView;
        }

        /**
         * Same layout and scroll rule as the voice message tab. Tapping a call passes it to
         * dataSelected, which returns it to the caller and closes the screen.
         */
        private View createLoggedCallsTab(ViewGroup container) {
            View rootView = getLayoutInflater().inflate(R.layout.fragment_valtatix_list, container, false);
            final ListView listView = (ListView) rootView.findViewById(R.id.fragment_valtatix_list);
            rootView.findViewById(R.id.search_header).setVisibility(View.GONE);

            mLoggedCallsSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            mLoggedCallsSwipeRefresh.setOnRefreshListener(this);
            mLoggedCallsSwipeRefresh.setColorSchemeResources(R.color.apptheme_base_color, R.color.white,
                    R.color.apptheme_base_color, R.color.white);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    int firstChildTop = 0;
                    if (listView != null && listView.getChildCount() != 0) {
                        firstChildTop = listView.getChildAt(0).getTop();
                    }

                    if (mLoggedCallsSwipeRefresh != null) {
                        mLoggedCallsSwipeRefresh.setEnabled(firstChildTop >= 0);
                    }
                }
            });

            listView.setAdapter(mLoggedCallAdapter);
            TextView emptyTextView = (TextView) rootView.findViewById(R.id.emptyElement);
            emptyTextView.setText(InfoActivity.this.getString(R.string.empty_logged_calls));
            listView.setEmptyView(emptyTextView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mLoggedCallAdapter.getItem(position) != null) {
                        Serializable data = (Serializable) mLoggedCallAdapter.getItem(position).getData();

                        InfoActivity.this.dataSelected(data);
                    }
                }
            });


            return rootView;
        }

        /**
         * Only phone and email rows with a non-empty value react to taps; they go to dataSelected
         * and are returned to the caller.
         */
        private View createInfoTab(ViewGroup container) {
            View rootView = getLayoutInflater().inflate(R.layout.fragment_colleague_info, container, false);
            LinearLayout infoLayout = (LinearLayout) rootView.findViewById(R.id.colleague_info_linear_lay);

            ListView listView = (ListView) infoLayout.findViewById(R.id.colleague_info_list_view);

            listView.setAdapter(mColleagueInfoListAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    InfoElement colInfoElement = mColleagueInfoListAdapter.getItem(position);
                    if ((colInfoElement.getType() == InfoElement.Type.TELEPHONE || colInfoElement.getType() == InfoElement.Type.EMAIL)
                            && colInfoElement.getValue() != null && !colInfoElement.getValue().isEmpty()) {
                        InfoActivity.this.dataSelected(colInfoElement);
                    }
                }
            });

            return rootView;
        }
    }

    /**
     * Binds services on every resume. When binding completes, the receiver is registered before
     * any request is sent, so no reply is missed. Cached lists are shown first for all types
     * except refer and queue. Chat is started when both chat user keys are known. Then the reload
     * matching the element's type is sent.
     */
    private void setup() {
        mServices = new ServiceConnector(getApplicationContext()) {

            @Override
            public void setupComplete() {
                mReceiver = initializeDataReceiver();

                registerReceiver(mReceiver, CacheType.genIntentFilter());
                updateOfflineStatus(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!(mElement instanceof ReferDTO) && !(mElement instanceof QueueDTO)) {
                            requestVoiceMessagesAndLoggedCalls(false);
                        }

                        if (mElement instanceof ExtensionDTO) {
                            ExtensionDTO extension = (ExtensionDTO) mElement;

                            if (hasChat && getDataService() != null && mContactAdapter != null && extension.getChatUserKey() != null) {
                                if (getDataService().getCache().getLoggedInExtension() != null && getDataService().getCache().getLoggedInExtension().getChatUserKey() != null) {
                                    mContactAdapter.activateChatIfAvailable(getDataService().getCache().getLoggedInExtension().getChatUserKey(), extension.getChatUserKey());
                                }
                            }

                            requestExtension(extension.getKey());
                        } else if (mElement instanceof QueueDTO) {
                            requestQueue(((QueueDTO) mElement).getKey());
                        } else if (mElement instanceof ReferDTO) {
                            requestRefer(((ReferDTO) mElement).getKey());
                        } else if (mElement instanceof VoicemailDTO) {
                            requestVoicemail(((VoicemailDTO) mElement).getKey());
                        }
                    }
                });
            }
        };

        mServices.doBindServices();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.debug("InfoActivity onDestroy start: " + System.currentTimeMillis());

        if (mMapView != null) {
            mMapView.onDestroy();
        }
        LOG.debug("InfoActivity onDestroy end: " + System.currentTimeMillis());
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.debug("InfoActivity onPause start: " + System.currentTimeMillis());

        if (mMapView != null) {
            mMapView.onPause();
        }

        if (mReceiver != null) {
            try {
                unregisterReceiver(mReceiver);
            } catch (RuntimeException runtimeException) {
                LOG.error("Could not unregister receiver", runtimeException);
            }
        }

        unregisterGCMBroadcastReceiver();
        stopRefresherThread();
        LOG.debug("InfoActivity onPause end: " + System.currentTimeMillis());

    }

    @Override
    protected void onResume() {
        super.onResume();
        setup();
        registerGCMBroadcastReceiver();
        Thread.currentThread().setContextClassLoader(InfoActivity.class.getClassLoader());
        startRefresherThread("InfoActivity");

        if (mMapView != null) {
            mMapView.onResume();
        }

        refreshContext();

    }

    /*
	 * Start section GCM broadcast listener
	 */
    private void registerGCMBroadcastReceiver() {
        // Reacts to broadcasts with action "Message" whose MessageType matches the
        // new-chat-message string; they trigger refreshContext, which leads to a new chat fetch.
        if (mGCMReceiver == null) {
            mGCMReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String messageType = intent.getStringExtra("MessageType");
                    Log.v("Message type", "Message type: " + messageType);

                    if (messageType != null) {
                        if (messageType.equalsIgnoreCase(getString(R.string.gcm_new_chat_message))) {
                            refreshContext();
                        }
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter("Message");
        registerReceiver(mGCMReceiver, filter);
    }

    private void unregisterGCMBroadcastReceiver() {
        if (mGCMReceiver != null) {
            try {
                unregisterReceiver(mGCMReceiver);
            } catch (RuntimeException runtimeException) {
                LOG.error("Could not unregister receiver", runtimeException);
            }
        }
    }

    /*
     * END section GCM broadcast listener
     */

    @Override
    public void onBackPressed() {
        // Saves the chat log to disk first, so loadChatMessagesFromFile can show it when the
        // screen opens again; then closes with RESULT_CANCELED.
        if (mContactAdapter != null && mContactAdapter.getChatMessageView() != null) {
            mContactAdapter.getChatMessageView().saveLogToFile(getApplicationContext());
        }

        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    private ProfileSelectionDialog presenceSettingsDialog = null;

    /**
     * Does nothing while a dialog tagged "ProfileSettingsDialog" is already shown, so taps cannot
     * stack dialogs. One dialog instance is kept and refilled for later uses. Only extensions,
     * queues and refers open it; an empty list gives a toast.
     */
    private void showProfileSelector(Object source, List<ProfileDTO> profiles) {
        if (getDataService() != null && profiles != null) {
            FragmentManager fm = getFragmentManager();
            Fragment prev = fm.findFragmentByTag("ProfileSettingsDialog");
            if (prev == null) {
                if (profiles != null && profiles.size() != 0) {
                    if (source instanceof ExtensionDTO || source instanceof QueueDTO || source instanceof ReferDTO) {
                        if (presenceSettingsDialog == null) {
                            presenceSettingsDialog = new ProfileSelectionDialog();

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("ELEMENT", (Serializable) source);
                            presenceSettingsDialog.setArguments(bundle);

                            ProfileDialogHandler pdh = new ProfileDialogHandler(this, presenceSettingsDialog, getDataService());
                            presenceSettingsDialog.addProfileSettingsDialogListener(pdh);
                        } else {
                            presenceSettingsDialog.clear();
                            presenceSettingsDialog.setExtension(source);
                        }

                        presenceSettingsDialog.show(fm, "ProfileSettingsDialog");
                    }
                } else {
                    CharSequence text = "No profiles";
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(this, text, duration);
                    toast.show();
                }
            }
        }
    }

    /**
     * A voice message opens the player with its unique id, plus the shared box key when the
     * element is a voicemail box (null otherwise). This needs bound services; otherwise the
     * problem is reported and a toast appears. Any other item is returned to the caller with
     * RESULT_OK and the screen closes.
     */
    private void dataSelected(Serializable data) {
        if (data instanceof VoiceMessageDTO) {
            VoiceMessageDTO voiceMessage = (VoiceMessageDTO) data;

            if (voiceMessage != null) {
                if (getDataService() != null) {
                    String uniqueId = voiceMessage.getUniqueId();

                    VoiceMessageControlDialog vmPlayDialog = new VoiceMessageControlDialog();
                    FragmentManager fm = getFragmentManager();
                    Bundle bundle = new Bundle();

                    if (mElement instanceof VoicemailDTO) {
                        bundle.putSerializable("SHARED_VM_KEY", ((VoicemailDTO) mElement).getKey().getKey());
                    } else {
                        bundle.putSerializable("SHARED_VM_KEY", null);
                    }

                    bundle.putSerializable("UNIQUE_ID", uniqueId);

                    vmPlayDialog.setArguments(bundle);
                    vmPlayDialog.show(fm, "VoiceMailPlayer");
                } else {
                    Crashlytics.logException(new IllegalStateException("Services have not been bound"));
                    Toast.makeText(InfoActivity.this, R.string.service_unavailable_error_msg, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            LOG.debug("ColleagueActivity data selected");
            Intent returnIntent = new Intent();
            returnIntent.putExtra(EXTRA_DATA, data);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Listener callbacks that need no action on this screen are left empty; only actionForItem
     * leads anywhere.
     */
    @Override
    public void requestRefresh(FragmentType requestType) {
    }

    @Override
    public void actionForItem(Serializable serializable) {
        dataSelected(serializable);
    }

    @Override
    public void infoForItem(Serializable object) {
    }

    @Override
    public void settingChanged(String preferenceId) {
    }

    @Override
    public void filteredList() {
    }

    /**
     * mContactAdapter must exist. The position is computed now from the current flags and applied
     * on the UI thread.
     */
    private void changeToTab(final int tabId) {
        final int number = mContactAdapter.getTabNumberFromId(tabId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mViewPager.setCurrentItem(number);
            }
        });
    }

    @Override
    public void fetchAndUpdateCurrentContext() {
        if (getDataService() != null) {
            // First fetch latest messages
            fetchLatestChatMessages();

            RequestSettings requestSettings = new RequestSettings(CacheType.DIRECTORY,
                    new RequestConfig(RequestParam.LIVE), "LIVE");
            requestSettings.setUpdate(true);
            getDataService().request(requestSettings);

            if (mElement instanceof QueueDTO) {
                QueueDTO queue = (QueueDTO) mElement;
                requestQueue(queue.getKey());
            }
        }
    }

    /**
     * Needs a bound service, an active chat tab and a known session; replies arrive in
     * updateChatMessages as "New messages".
     */
    private void fetchLatestChatMessages() {
        if (getDataService() != null && mContactAdapter != null
                && mContactAdapter.hasChat() && mContactAdapter.getChatMessageView() != null && mContactAdapter.getChatMessageView().getChatSession() != null) {
            mContactAdapter.getChatMessageView().requestNewMessagesFromService(getDataService());
        }
    }

    /**
     * Unlike fetchLatestChatMessages, this does not check for a chat session before asking for
     * older messages.
     */
    private void requestOldChatMessages() {
        if (getDataService() != null && mContactAdapter != null
                && mContactAdapter.hasChat() && mContactAdapter.getChatMessageView() != null) {
            mContactAdapter.getChatMessageView().requestOldMessagesFromService(this, getDataService());
        }
    }

    /**
     * Saves the contact on the server in the background. On success the info tab is refilled from
     * the contact passed in, not from the server reply. A null reply, including any exception,
     * shows the edit-failed toast.
     */
    public void saveContact(final ContactDTO contact) {
        new AsyncTask<ContactDTO, Void, ContactDTO>() {
            @Override
            protected ContactDTO doInBackground(ContactDTO... params) {
                if (getDataService() != null) {
                    try {
                        return getDataService().updateContact(contact);
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(ContactDTO result) {
                if (result != null) {
                    mContactAdapter.setContactInfo(contact);
                } else {
                    Toast.makeText(InfoActivity.this, R.string.contact_edit_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(contact);
    }

    /**
     * Marks the last received message as read on the server in the background; a failure is only
     * logged, and a null session or message skips the call.
     */
    private synchronized void setLastMessageAsRead(final ChatSessionDTO chatSessionDTO, final ChatMessageDTO lastMessage) {
        if (lastMessage != null && chatSessionDTO != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (getDataService() != null) {
                        try {
                            getDataService().updateMessage((ChatSessionEntityKey) chatSessionDTO.getKey(), lastMessage);
                        } catch (Exception ex) {
                            LOG.error("Failed to update chatmessage", ex);
                        }
                    }

                    return null;
                }
            }.execute();
        }
    }
}
