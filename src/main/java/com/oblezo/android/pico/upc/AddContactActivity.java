/*
 * Lets the user create a new device contact or edit an existing one, with names, company, job
 * title, web address, any number of phone, email and postal address rows, and a photo from the
 * gallery or camera. onCreate checks the contacts permission, then does one of three things: asks
 * for a destination account (add mode), opens a native contact picker (edit mode without an id),
 * or builds the form directly. initGUI loads the contact and wires the save path. The contact
 * field holds one NativeContactObject that row text watchers, type dialogs and remove buttons
 * change in place, and the fillIn methods redraw rows from its lists. Saving runs on a background
 * thread through NativeContactInsertEdit and the sync tables while the activity finishes at once.
 * Photo results go through onActivityResult, ImageHandler and the crop intent into pictureBytes,
 * and a location broadcast fills the address row whose map button was tapped last.
 */
package com.oblezo.android.pico.upc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.oblezo.android.dbcontacttest.NativeAddress;
import com.oblezo.android.dbcontacttest.NativeContactInsertEdit;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.ContactListStandAloneActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.contentsharing.VCard;
import com.oblezo.android.pico.fragments.ContactListFragment;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.location.MapsActivity;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddContactActivity extends BaseToolbarActivity {

    public static final String TAG = "AddContactActivity";

    /**
     * Request code for MapsActivity started from an address row; onActivityResult has no branch
     * for it, because the chosen position arrives through the location broadcast receiver instead.
     */
    private final static int LOCATION = 138;
    public static final String IS_ADD = "IS_ADD";
    public static final String CONTACT_ID = "CONTACT_ID";
    /**
     * Limit passed to GUIUtils.fixStringFormat for the text shown on every row's type button,
     * standard and custom labels alike.
     */
    private static final int maxLettersOnCustomType = 6;
    /**
     * Request code shared by getImage (gallery chooser) and takePicture (camera); onActivityResult
     * treats both alike, preferring the returned data URI and falling back to originalUri.
     */
    public static final int PIC_RESULT = 117;
    /**
     * Request code for the crop activity started by doCropPhoto; its result is turned into
     * pictureBytes.
     */
    private static final int PHOTO_PICKED_WITH_DATA = 118;
    public static final int DIALOG_TYPE = 0;
    public static final String CAMARA = "CAMARA";
    public static final String NUMBER = "NUMBER";
    /**
     * Set by showPhoneSimDialog before its second initGUI pass. When true, initGUI hides the email
     * and address sections, the last-name field, the phone add and remove buttons and the photo
     * area, and editContact does no work.
     */
    private boolean isSim = false;
    /**
     * String form of the native contact id, filled from the CONTACT_ID extra or the picker result.
     * Any value that does not parse as a long, such as the initial empty string, makes initGUI
     * start a blank contact.
     */
    private String contactId = "";
    private boolean isAdd;
    /**
     * The one model that rows, dialogs and the save button read and change; it stays null until
     * initGUI runs, so every listener relies on initGUI having completed.
     */
    private NativeContactObject contact = null;
    private ImageView pictueIm;
    /**
     * When non-null at destroy time, onDestroy resolves it to a file path on a background thread
     * and removes that photo from the gallery.
     */
    Uri uri;
    /**
     * Resized image URI written by ImageHandler; used as the photo source when the crop activity
     * returns with no intent.
     */
    Uri imageUri;
    /**
     * Output location handed to the camera in takePicture; used when the camera result carries no
     * data URI.
     */
    Uri originalUri;
    public static final String VCARD = "VCARD";
    /**
     * Number from the NUMBER extra; initGUI puts it in as the first phone row and then sets it to
     * null, so a later initGUI pass cannot add it twice.
     */
    private String phoneNumberIntent = "";
    /**
     * File that getCropImageIntent recreates empty each time, as the target of the crop output.
     */
    private File croppedFile;
    /**
     * Photo bytes handed to addContact or editContact; null means no new photo. Every path that
     * sets it from a bitmap stores JPEG at quality 100.
     */
    private byte[] pictureBytes;
    /**
     * URI of croppedFile given to the crop activity as EXTRA_OUTPUT. When the crop returns no
     * bitmap, onActivityResult reads the image from here, or from the returned data URI if this is
     * still null.
     */
    private Uri croppedUri;
    BroadcastReceiver broadCastReceiver;
    /**
     * Address field whose location button was tapped last; the location broadcast writes the
     * geocoded text into it.
     */
    private EditText currentAddressForPicker;
    /**
     * Width and height passed to GUIUtils.resizeBitmapFromByte for the stored contact photo; the
     * crop intent asks for the same 300 by 300 output.
     */
    private final int PICTURE_SIZE = 300;
    private TextView accountTv;
    private AccountPico accountPico;
    /**
     * Makes the merge of the intent number and vCard in initGUI run at most once, since initGUI
     * runs again after the account dialog or the contact picker and would otherwise add the same
     * rows twice.
     */
    boolean firstTimeFlag = true;
    /**
     * When false, accountPico stays null and every account step is skipped, so each use of
     * accountPico sits behind this flag.
     */
    private final boolean isNewVersion;
    /**
     * Snapshot of phone numbers taken when initGUI fills the form; editContact strips the ones
     * still present and clears call-log names for the rest.
     */
    private List<String> changedPhoneNumbers = new ArrayList<String>();

    {
        // The instance initializer runs before onCreate, so the final flag is fixed for the life
        // of the activity.
        isNewVersion = !DeviceUtils.isCurrentVersionLowerOrEqualTo(4);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Later code reads resources and the telephony service through
        // AndroidAdapter.getContext(), so a missing context is registered here first.
        if (AndroidAdapter.getContext() == null) {
            AndroidAdapter.init(getApplicationContext(), false);
        }
        setContentView(R.layout.upc_add_contact);
        phoneNumberIntent = getIntent().getStringExtra(NUMBER);

        // Created before the permission check so both showPhoneSimDialog and initGUI find it
        // ready.
        if (isNewVersion)
            accountPico = new AccountPico(this);

        // Without the contacts permission the activity ends at once; the receiver is still
        // registered below, so onDestroy always has one to unregister.
        if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.CONTACTS)) {
            finish();
        } else {
            accountTv = (TextView) findViewById(R.id.account_tv);

            // IS_ADD defaults to true, so an intent with no extras opens add mode.
            isAdd = getIntent().getBooleanExtra(IS_ADD, true);

            // Add mode builds the form first and then shows the destination dialog; picking an
            // entry there calls initGUI again with isSim and the account applied.
            if (isAdd) {
                initGUI();
                showPhoneSimDialog();
            } else {
                // Edit mode without an id opens the native contact picker and delays initGUI until
                // its result arrives under request code 233.
                contactId = getIntent().getStringExtra(CONTACT_ID);
                if (contactId == null) {
                    contactId = "";

                    getPhoneNumberFromNativeContacts();
                } else {
                    initGUI();
                }
            }
        }

        // Registered on every path, including after finish(), so the broadcast can reach the form
        // once the user picks a place on the map.
        registerLocationBroadcastReceiver();
    }

    /**
     * Builds or rebuilds the form: finds views, wires buttons, loads the contact by contactId or
     * creates a blank one, merges the intent number and vCard once, snapshots phone numbers, draws
     * rows, and shows the photo and account. Each pass with a parsable id reloads the contact from
     * the store and replaces all click listeners, so unsaved row edits from an earlier pass are
     * dropped.
     */
    private void initGUI() {

        final EditText nameEt = (EditText) findViewById(R.id.contact_name_et);
        final EditText lastNameEt = (EditText) findViewById(R.id.contact_last_name_tv);
        final EditText companyEt = (EditText) findViewById(R.id.company_et);
        final EditText jobTitleEt = (EditText) findViewById(R.id.company_title_et);
        final EditText webEt = (EditText) findViewById(R.id.web_et);
        pictueIm = (ImageView) findViewById(R.id.contact_picture_iv);
        LinearLayout pictureLayout = (LinearLayout) findViewById(R.id.contact_picture_ll);

        Button saveButton = (Button) findViewById(R.id.save_button);
        Button cancelButton = (Button) findViewById(R.id.cancle_button);

        // CAMARA defaults to true; false hides the picture area further down.
        boolean cameraExtra = getIntent().getBooleanExtra(CAMARA, true);

        ImageView phonePlusBtn = (ImageView) findViewById(R.id.phone_plus_btn);
        phonePlusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
                Log.d(TAG, "Phone btn clicked");
                // New rows go to the front of the list with type 1 and an empty value;
                // fillInPhones focuses row 0 only when it is empty, so the cursor lands in the new
                // field.
                contact.getPhones().add(0, new NativePhoneNumber(1, ""));
                fillInPhones(contact.getPhones());
            }
        });
        // isSim is read only while the form is built, so it must be set before this pass, which is
        // why the account dialog calls initGUI again.
        if (isSim) {
            phonePlusBtn.setVisibility(View.GONE);
            LinearLayout emailsHeader = (LinearLayout) findViewById(R.id.email_header);
            LinearLayout addresseHeader = (LinearLayout) findViewById(R.id.address_header);
            emailsHeader.setVisibility(View.GONE);
            addresseHeader.setVisibility(View.GONE);
        }

        ImageView emailPlusBtn = (ImageView) findViewById(R.id.email_plus_btn);
        emailPlusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
                // A contact may have no email list, so one is created before the first row is
                // added.
                if (contact.getEmails() == null) {
                    contact.setEmails(new ArrayList<NativeEmail>());
                }
                contact.getEmails().add(0, new NativeEmail(1, ""));
                fillInEmails(contact.getEmails());
            }
        });

        ImageView addressPlusBtn = (ImageView) findViewById(R.id.address_plus_btn);
        addressPlusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
                // Same null guard as for emails, because a blank contact may have no address list.
                if (contact.getAddresses() == null) {
                    contact.setAddresses(new ArrayList<NativeAddress>());
                }
                contact.getAddresses().add(0, new NativeAddress(1, ""));
                fillInAddresses(contact.getAddresses());
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
                finish();
            }
        });

        // The parse catches any Throwable; for example the empty contactId of add mode throws
        // NumberFormatException and gives -1, which skips the store lookup.
        long idLong;
        try {
            idLong = Long.valueOf(contactId);
        } catch (Throwable e) {
            idLong = -1;
        }

        if (idLong != -1) {
            contact = NativeContactUtils.getContactById(idLong);
        }

        // In edit mode a missing contact, or one without a display name, ends the activity; the
        // return stops any later line from using contact.
        if (!isAdd && (contact == null || contact.getDisplayName() == null)) {
            finish();
            return;
        }

        // A blank contact gets id -1, which marks it as not yet stored; the duplicate-name check
        // on save depends on that value.
        if (contact == null) {
            contact = new NativeContactObject();
            contact.setContactId(-1);
            contact.setDisplayName("");
            contact.setPhotoId(-1);
        }

        for (NativeAddress na : contact.getAddresses()) {
            Log.d("aaa", "address: " + na);
        }

        Log.d(TAG, "native contact id " + contact.getContactId());
        Log.d(TAG, "native contact raw id "
                + contact.getRawId());

        // All field text is read when the button is clicked, not when the form is built.
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String name = nameEt.getText().toString();
                String lastName = lastNameEt.getText().toString();
                String company = companyEt.getText().toString();
                String jobTitle = jobTitleEt.getText().toString();
                String web = webEt.getText().toString();

                // At least one of first or last name is required; for example "" and "Doe" passes
                // this check.
                if (name.equals("")
                        && lastName.equals("")) {
                    GUIUtils.createToast(AddContactActivity.this, getString(R.string.upc_fields_error));
                } else {
                    // The flag is raised when either name differs from the stored one; for a blank
                    // contact with null names the equals calls return false, so the flag is set.
                    if (!name.equals(contact.getNameGiven()) || !lastName.equals(contact.getNameFamily()))
                        contact.nameEdited = true;

                    // Any undeleted row with an empty value blocks saving with a toast; for
                    // example a phone row added with the plus button and left blank stops the save
                    // here. Rows whose value is null are not checked.
                    for (NativePhoneNumber nativePhonneNumber : contact.getPhones()) {
                        if (!nativePhonneNumber.deleted && nativePhonneNumber.getNumber() != null) {
                            if (nativePhonneNumber.getNumber().equals("")) {
                                GUIUtils.createToast(AddContactActivity.this, getString(R.string.upc_fields_error));
                                return;
                            }
                        }
                    }

                    // Same rule for email rows.
                    for (NativeEmail nativePhonneNumber : contact.getEmails()) {
                        if (!nativePhonneNumber.deleted && nativePhonneNumber.getEmail() != null) {
                            if (nativePhonneNumber.getEmail().equals("")) {
                                GUIUtils.createToast(AddContactActivity.this, getString(R.string.upc_fields_error));
                                return;
                            }
                        }
                    }

                    // Same rule for address rows.
                    for (NativeAddress nativePhonneNumber : contact.getAddresses()) {
                        if (!nativePhonneNumber.deleted && nativePhonneNumber.getFullAddress() != null) {
                            if (nativePhonneNumber.getFullAddress().equals("")) {
                                GUIUtils.createToast(AddContactActivity.this, getString(R.string.upc_fields_error));
                                return;
                            }
                        }
                    }

                    // Unless the xmpp_phone_style resource is true, at least one undeleted phone
                    // is needed. Counting deleted entries against the list size also covers an
                    // empty list: 0 deleted equals size 0, so the toast shows.
                    if (!PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
                        int deletedNumbers = 0;
                        for (NativePhoneNumber nativePhonneNumber : contact.getPhones()) {
                            if (nativePhonneNumber.deleted) {
                                deletedNumbers++;
                            }
                        }

                        if (deletedNumbers == contact.getPhones().size()) {
                            GUIUtils.createToast(AddContactActivity.this, getString(R.string.upc_fields_error));
                            return;
                        }
                    }
                    // In add mode, a typed first name equal to a stored contact's display name
                    // asks for confirmation. On yes, the contact goes through editContact instead
                    // of being inserted.
                    if (isAdd) {
                        // The id check keeps a blank, unsaved contact, whose id is -1, from ever
                        // matching.
                        if (contact != null && contact.getDisplayName() != null
                                && contact.getContactId() != -1 && contact.getDisplayName().equals(name)) {
                            GUIUtils.areYouSurePopup(AddContactActivity.this, getString(R.string.upc_contact_already_exist),
                                    getString(R.string.upc_add_contact_question),
                                    new GUIUtils.ExecuteAreYouSure() {
                                        @Override
                                        public void executeOnYes() {
                                            editContact(contact);
                                        }

                                        @Override
                                        public void executeOnNo() {
                                        }
                                    }, getString(R.string.upc_yes), getString(R.string.upc_no));
                        } else {
                            // The insert runs on a plain thread while the activity finishes right
                            // after start; the thread reads the name strings captured at click
                            // time and the contact and pictureBytes fields.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String accountName = null;
                                    String accountType = null;

                                    // Account name and type stay null when isNewVersion is false
                                    // and are passed to addContact as null.
                                    if (isNewVersion) {
                                        accountName = accountPico.getName();
                                        accountType = accountPico.getType();
                                    }
                                    if (isSim) {
                                        String phoneNumber = contact.getPhones().get(0).getNumber();
                                    } else {
                                        contact.setNameGiven(name);
                                        contact.setNameFamily(lastName);

                                        contact.setCompany(company);
                                        contact.setCompanytitle(jobTitle);
                                        contact.setWeb(web);

                                        // Display name is first and last name joined by one space;
                                        // for example "Ana" and "" gives "Ana ".
                                        contact.setDisplayName(name + " " + lastName);

                                        // addContact returns the new native id, which is stored on
                                        // the contact and registered with SyncContactsTable under
                                        // that id.
                                        long contactId = NativeContactInsertEdit.addContact(contact, pictureBytes, accountName, accountType);

                                        Log.d("aaa", "adding contactId " + contactId);
                                        contact.setContactId(contactId);

                                        SyncContactsTable.getInstance().setNewContact(contact, contactId);
                                    }

                                }
                            }).start();

                            GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
                            finish();
                        }
                    } else {
                        // Edit mode copies the fields into the model and hands over to
                        // editContact, which also closes the activity.
                        contact.setNameGiven(name);
                        contact.setNameFamily(lastName);
                        contact.setDisplayName(name + " " + lastName);

                        contact.setCompany(company);
                        contact.setCompanytitle(jobTitle);
                        contact.setWeb(web);

                        editContact(contact);
                    }
                }
            }
        });

        pictueIm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                galleryDialog();
            }
        });

        // The photo area shows only when the CAMARA extra is true and the contact is not a SIM
        // contact.
        if (cameraExtra && !isSim) {
            pictureLayout.setVisibility(View.VISIBLE);
        } else {
            pictureLayout.setVisibility(View.GONE);
        }

        if (isSim) {
            lastNameEt.setVisibility(View.GONE);
        }

        if (contact != null) {
            nameEt.setText(contact.getNameGiven());
            lastNameEt.setText(contact.getNameFamily());
            companyEt.setText(contact.getCompany());
            jobTitleEt.setText(contact.getCompanytitle());
            webEt.setText(contact.getWeb());
        }

        // The phone list is made non-null before the merge and the snapshot below walk it.
        if (contact.getPhones() == null) {
            contact.setPhones(new ArrayList<NativePhoneNumber>());
        }

        // A VCARD extra is parsed here; only in add mode do its names override the fields filled
        // above, and its display name is used when it has no given name.
        String vCardStr = getIntent().getStringExtra(VCARD);
        VCard vCard = null;

        if (vCardStr != null) {
            vCard = new VCard(vCardStr);
        }

        if (vCard != null && isAdd) {
            if (vCard.getNameGiven() != null) {
                nameEt.setText(vCard.getNameGiven());
                if (vCard.getNameFamily() != null) {
                    lastNameEt.setText(vCard.getNameFamily());
                }
            } else {
                nameEt.setText(vCard.getDisplayName());
            }

        }

        // Runs on the first pass that has a number to merge; in add mode it runs even without a
        // number or vCard, so the flag flips on the first pass either way.
        if (firstTimeFlag && ((phoneNumberIntent != null && !phoneNumberIntent.equals(""))
                || isAdd || vCard != null)) {

            Log.d(TAG, "Initgui adding new phone row");
            if (phoneNumberIntent != null && !phoneNumberIntent.equals("")) {
                contact.getPhones().add(0, new NativePhoneNumber(1, phoneNumberIntent));
                phoneNumberIntent = null;
            }
            if (vCard != null) {
                // Each vCard number is matched against existing rows by exact string; a match
                // takes the vCard's type and label, otherwise a new row goes to the front. For
                // example, rows "123" and vCard numbers "123" and "456" retype "123" and add "456"
                // at position 0. If several rows are equal, the last one is updated.
                for (NativePhoneNumber numberFromVCard : vCard.getPhones()) {

                    NativePhoneNumber nativePhoneNumber = null;
                    for (NativePhoneNumber nativePhoneNumber2 : contact.getPhones()) {
                        if (numberFromVCard.getNumber().equals(nativePhoneNumber2.getNumber())) {
                            nativePhoneNumber = nativePhoneNumber2;
                        }
                    }

                    if (nativePhoneNumber == null) {
                        NativePhoneNumber numberTemp = new NativePhoneNumber(numberFromVCard.getPhoneType(), numberFromVCard.getNumber());
                        numberTemp.setTypeStr(numberFromVCard.getTypeStr());
                        contact.getPhones().add(0, numberTemp);

                    } else {
                        nativePhoneNumber.setPhoneType(numberFromVCard.getPhoneType());
                        nativePhoneNumber.setTypeStr(numberFromVCard.getTypeStr());
                    }

                }
                // Emails merge the same way: matched by exact string, retyped on a match,
                // otherwise added at the front.
                for (NativeEmail emailFromVCard : vCard.getEmails()) {

                    NativeEmail nativePhoneNumber = null;
                    for (NativeEmail nativePhoneNumber2 : contact.getEmails()) {
                        if (emailFromVCard.getEmail().equals(nativePhoneNumber2.getEmail())) {
                            nativePhoneNumber = nativePhoneNumber2;
                        }
                    }

                    if (nativePhoneNumber == null) {
                        NativeEmail temp = new NativeEmail(emailFromVCard.getEmailType(), emailFromVCard.getEmail());
                        temp.setTypeStr(emailFromVCard.getTypeStr());
                        contact.getEmails().add(0, temp);

                    } else {
                        nativePhoneNumber.setType(emailFromVCard.getEmailType());
                        nativePhoneNumber.setTypeStr(emailFromVCard.getTypeStr());
                    }

                }
            }
            firstTimeFlag = false;
        }

        // Numbers as loaded, taken after the merge; editContact compares the final rows against
        // this list.
        for (NativePhoneNumber number : contact.getPhones()) {
            changedPhoneNumbers.add(number.getNumber());
        }

        // Rows are drawn only after every list change above, so the merged entries show.
        fillInPhones(contact.getPhones());
        fillInEmails(contact.getEmails());
        fillInAddresses(contact.getAddresses());

        if (contact != null) {
            // Passes the contact's stored account name and type to accountPico.
            if (isNewVersion)
                accountPico.createAccount(contact.getAccountName(), contact.getAccountType());

            // A stored photo longer than one byte is resized and shown; otherwise, when round
            // images are enabled, the layout's default picture is cropped round instead.
            if (contact.getPhoto() != null
                    && contact.getPhoto().length > 1) {
                BitmapDrawable photo = GUIUtils.resizeBitmapFromByte(contact.getPhoto(), PICTURE_SIZE, PICTURE_SIZE);
                showContactImage(pictueIm, photo);
            } else if (PicoUtils.getStringBoolean(R.string.enable_round_contact_images)) {
                Bitmap resultBitmap = null;
                resultBitmap = GUIUtils.getCroppedDrawable(pictueIm.getDrawable());
                Drawable drawable = GUIUtils.convertBitmapToDrawable(this, resultBitmap);
                pictueIm.setImageDrawable(drawable);
            }
        }

        // The account label falls back to the phone string when the contact has no account name.
        if (contact != null && contact.getAccountName() != null) {
            accountTv.setText(contact.getAccountName());
        } else {
            accountTv.setText(getString(R.string.upc_phone));
        }
    }

    /**
     * Rebuilds the address section from the list: clears the layout, then inflates one row for
     * each undeleted entry with a type button, a text watcher, a remove button and a map button.
     * Every change to the list calls this again, so row views are always recreated and never
     * reused.
     */
    private void fillInAddresses(final List<NativeAddress> addresses) {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.addresses_ll);
        mainLayout.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < addresses.size(); i++) {
            final NativeAddress address = addresses.get(i);

            if (!address.deleted) {
                View addressRow = inflater.inflate(getCorrectLayout(R.layout.upc_phone_row), null);

                final Button typeTv = (Button) addressRow.findViewById(R.id.phone_type_tv);
                fixCostumeType(typeTv, address.getAddressTypeStr());
                typeTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // indexOf gives the position in the full list, deleted entries included,
                        // which is the list the type dialog indexes through
                        // contact.getAddresses().
                        showAddressesTypeDialog(typeTv, addresses.indexOf(address));
                    }
                });
                final EditText addressTv = (EditText) addressRow.findViewById(R.id.phone_number_tv);
                addressTv.setText(address.getFullAddress());
                addressTv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                // setText runs before the watcher is added, so filling the row does not mark it
                // edited; after that each keystroke is written straight into the model.
                addressTv.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        address.setFullAddress(charSequence.toString());
                        address.edited = true;
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
                // Only an empty first row takes focus, which is the row a plus button just put at
                // index 0; the other rows drop focus and hide the keyboard.
                if (i == 0 && "".equals(address.getFullAddress())) {
                    addressTv.requestFocus();
                } else {
                    addressTv.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(addressTv.getWindowToken(), 0);
                }
                ImageButton remove = (ImageButton) addressRow.findViewById(R.id.phone_minus_btn);
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
                        // Stored entries stay in the list, flagged deleted, and are passed to the
                        // save call that way; entries with _id -1 were never stored, so they are
                        // removed outright.
                        address.deleted = true;
                        if (address._id == -1) {
                            addresses.remove(address);
                        }
                        // Redraws from contact.getAddresses(), the same list this method was
                        // given.
                        fillInAddresses(contact.getAddresses());
                    }
                });
                remove.setVisibility(View.VISIBLE);

                ImageButton addNewAddress = (ImageButton) addressRow.findViewById(R.id.location_picker);
                addNewAddress.setVisibility(View.VISIBLE);
                addNewAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The field is remembered before the map opens so the location broadcast
                        // knows which row to fill.
                        currentAddressForPicker = addressTv;
                        Intent intent = new Intent(AddContactActivity.this, MapsActivity.class);
                        intent.putExtra("addContact", true);
                        startActivityForResult(intent, LOCATION);
                    }
                });

                mainLayout.addView(addressRow);

            }
        }
    }

    /**
     * Same row pattern as fillInAddresses, for email entries, with email input type and no map
     * button.
     */
    private void fillInEmails(final List<NativeEmail> emails) {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.emails_ll);
        mainLayout.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < emails.size(); i++) {
            final NativeEmail email = emails.get(i);
            if (!email.deleted) {
                View emailRow = inflater.inflate(getCorrectLayout(R.layout.upc_phone_row), null);

                final Button typeTv = (Button) emailRow.findViewById(R.id.phone_type_tv);
                fixCostumeType(typeTv, email.getEmailTypeStr());
                typeTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Position in the full email list, deleted entries included, matching what
                        // showEmailTypeDialog indexes.
                        showEmailTypeDialog(typeTv, emails.indexOf(email));
                    }
                });
                final EditText emailTv = (EditText) emailRow.findViewById(R.id.phone_number_tv);
                emailTv.setText(email.getEmail());
                emailTv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                emailTv.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        email.setEmail(charSequence.toString());
                        email.edited = true;
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
                if (i == 0 && "".equals(email.getEmail())) {
                    emailTv.requestFocus();
                } else {
                    emailTv.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailTv.getWindowToken(), 0);
                }
                ImageButton remove = (ImageButton) emailRow.findViewById(R.id.phone_minus_btn);
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
                        email.deleted = true;
                        // Unsaved emails with _id -1 are dropped; stored ones stay flagged
                        // deleted.
                        if (email._id == -1) {
                            emails.remove(email);
                        }
                        fillInEmails(contact.getEmails());
                    }
                });
                remove.setVisibility(View.VISIBLE);

                mainLayout.addView(emailRow);

            }
        }
    }

    /**
     * Same row pattern for phone entries; on SIM contacts the remove button is hidden, so rows
     * cannot be deleted.
     */
    private void fillInPhones(final List<NativePhoneNumber> phones) {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.phones_ll);
        mainLayout.removeAllViews();

        for (int i = 0; i < phones.size(); i++) {
            final NativePhoneNumber phone = phones.get(i);
            if (!phone.deleted) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout phoneRow = (LinearLayout) inflater.inflate(getCorrectLayout(R.layout.upc_phone_row), null);
                final Button typeTv = (Button) phoneRow.findViewById(R.id.phone_type_tv);
                fixCostumeType(typeTv, phone.getPhoneTypeStr());
                typeTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPhoneTypeDialog(typeTv, phones.indexOf(phone));

                    }
                });
                final EditText phoneTv = (EditText) phoneRow.findViewById(R.id.phone_number_tv);
                phoneTv.setText(phone.getNumber());
                phoneTv.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
                phoneTv.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Every keystroke updates the number in the model and marks it edited; the
                        // save checks and editContact read these values.
                        phone.setNumber(charSequence.toString());
                        phone.edited = true;
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
                if (i == 0 && "".equals(phone.getNumber())) {
                    phoneTv.requestFocus();
                } else {
                    phoneTv.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phoneTv.getWindowToken(), 0);
                }
                ImageButton remove = (ImageButton) phoneRow.findViewById(R.id.phone_minus_btn);
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
                        phone.deleted = true;
                        // Unsaved numbers with _id -1 leave the list; stored ones stay flagged
                        // deleted, so the all-deleted check on save still counts them.
                        if (phone._id == -1) {
                            phones.remove(phone);
                        }
                        fillInPhones(contact.getPhones());
                    }
                });
                if (isSim) {
                    remove.setVisibility(View.GONE);
                } else {
                    remove.setVisibility(View.VISIBLE);
                }

                mainLayout.addView(phoneRow);
            }
        }
    }

    /**
     * Runs the update on a background thread and finishes the activity at once, after setting the
     * static contactEdited flag on ContactDetailsActivity. The thread clears call-log names for
     * numbers that disappeared, writes the contact and photo, then updates or marks deleted the
     * sync records depending on whether the store still returns the contact.
     */
    private void editContact(final NativeContactObject contact) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isSim) {
                    // Walks backwards so remove(i) never shifts an index not yet visited. For
                    // example, snapshot ["111", "222"] with rows "111" and "333" leaves ["222"],
                    // and only that number loses its call-log name.
                    for (int i = changedPhoneNumbers.size() - 1; i >= 0; i--) {

                        String changedPhoneNumber = changedPhoneNumbers.get(i);
                        for (NativePhoneNumber nativePhoneNumber : contact
                                .getPhones()) {
                            if (!nativePhoneNumber.deleted && nativePhoneNumber.getNumber().equals(changedPhoneNumber)) {
                                changedPhoneNumbers.remove(i);
                                break;
                            }
                        }
                    }
                    Log.d(TAG, "changedPhoneNumbers: " + changedPhoneNumbers.size());
                    for (String phoneNumber : changedPhoneNumbers) {
                        Log.d(TAG, "removed number: " + phoneNumber);
                        // Clears the name kept in CallsTable for a number that is no longer on the
                        // contact.
                        CallsTable.getInstance().editContactName("", phoneNumber);
                    }

                    NativeContactInsertEdit.editContact(contact, pictureBytes);

                    // Rereads the contact after the write; a copy with a display name updates
                    // SyncContactsTable and the CMMS records, otherwise the old id is marked
                    // deleted in the sync table.
                    NativeContactObject copy = NativeContactUtils.getContactById(contact.getContactId());

                    if (copy != null && copy.getDisplayName() != null) {

                        Log.d("aaa", "editContact photo id " + contact.getPhotoId());

                        SyncContactsTable.getInstance().editContact(contact);

                        CMMSAdderessBookRecords.getInstance().editContact(SyncContactsTable.getInstance().getSyncByNative(contact));
                    } else {

                        Log.d(TAG, "creat new contact ID. old: " + contact.getContactId());
                        SyncContactsTable.getInstance().markAsDeleted(contact.getContactId());
                    }
                }


            }
        }).start();


        // These steps run on the UI thread right after the thread starts, without waiting for the
        // write.
        GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
        ContactDetailsActivity.contactEdited = true;
        AddContactActivity.this.finish();
    }

    /**
     * Asks where to save a new contact: phone first, then accounts from accountPico, then cancel.
     * Without the phone permission it returns without a dialog, and the form from the first
     * initGUI pass stays with the phone account label.
     */
    private void showPhoneSimDialog() {
        if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.PHONE)) {
            return;
        }

        String simNumber = null;
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE));
            simNumber = telephonyManager.getSubscriberId();
        } catch (Throwable e) {
        }

        // Two slots hold phone and cancel, plus one per account; for example 3 accounts give 5
        // items, with accounts at 1 to 3 and cancel at 4.
        int arrayLength = 2;

        if (isNewVersion) {
            accountPico.setAccounts();
            arrayLength = accountPico.getLength() + 2;
        }
        final CharSequence[] items = new CharSequence[arrayLength];

        items[0] = getString(R.string.upc_phone);
        if (isNewVersion) {
            for (int i = 0; i < accountPico.getLength(); i++) {
                items[i + 1] = accountPico.getItem(i);
            }
        }
        items[items.length - 1] = getString(R.string.upc_cancel);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.upc_save_contact_to));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Item 0 is phone and the last item finishes the activity; any other item maps to
                // account index item - 1. With no accounts, item 1 is the cancel label, which case
                // 1 checks.
                switch (item) {
                    case 0: {
                        isSim = false;
                        accountTv.setText(getString(R.string.upc_phone));
                        break;
                    }
                    case 1: {
                        boolean isSimCard = false;

                        if (isSimCard) {
                            isSim = true;
                            accountTv.setText(getString(R.string.upc_sim));
                            break;
                        } else {
                            if (items[item].equals(getString(R.string.upc_cancel))) {
                                dialog.cancel();
                                finish();
                            } else {
                                isSim = false;
                                int accountTypesId = item - 1;
                                if (isNewVersion) {
                                    accountPico.setAccount(accountTypesId);
                                    accountTv.setText(accountPico.getName());
                                }

                            }
                        }
                    }
                    break;
                    default: {
                        if (items[item].equals(getString(R.string.upc_cancel))) {
                            dialog.cancel();
                            finish();
                        } else {
                            isSim = false;
                            int accountTypesId = item - 1;
                            if (isNewVersion) {
                                accountPico.setAccount(accountTypesId);
                                accountTv.setText(accountPico.getName());
                            }
                        }
                        break;
                    }
                }

                // After any choice the dialog closes and initGUI rebuilds the form with the new
                // isSim and account; after cancel the finish is already pending.
                dialog.cancel();
                initGUI();
            }
        });
        AlertDialog alert = builder.create();
        // The back key finishes the activity, so the form is never left without a destination
        // choice.
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                    AddContactActivity.this.finish();
                    return true;
                }
                return false;
            }
        });
        alert.show();
    }

    /**
     * Lists the platform phoneTypes array. The last entry opens the custom-label dialog; any other
     * entry is stored as its position plus one, with the label cleared so the standard name is
     * used, and the second entry (which = 1) becomes type 2.
     */
    private void showPhoneTypeDialog(final Button phoneTypeBtn, final int index) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.upc_phone));
        final String[] phoneTypes = AndroidAdapter.getContext().getResources().getStringArray(android.R.array.phoneTypes);

        builder.setItems(phoneTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == (phoneTypes.length - 1)) {
                    showCustomDialog(phoneTypeBtn, index, 1);
                } else {
                    contact.getPhones().get(index).setPhoneType(which + 1);
                    contact.getPhones().get(index).edited = true;
                    contact.getPhones().get(index).setTypeStr(null);
                    phoneTypeBtn.setText(phoneTypes[which]);
                }

                dialog.cancel();

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same mapping for emails using emailAddressTypes: the last entry opens the custom dialog, and
     * the others are stored as position plus one with no label.
     */
    private void showEmailTypeDialog(final Button emailTypeBtn, final int index) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.upc_email));
        final String[] emailTypes = AndroidAdapter.getContext().getResources().getStringArray(android.R.array.emailAddressTypes);

        builder.setItems(emailTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == (emailTypes.length - 1)) {
                    showCustomDialog(emailTypeBtn, index, 2);

                } else {
                    contact.getEmails().get(index).setType(which + 1);
                    contact.getEmails().get(index).edited = true;
                    contact.getEmails().get(index).setTypeStr(null);
                    emailTypeBtn.setText(emailTypes[which]);
                }

                dialog.cancel();

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same mapping for addresses using postalAddressTypes, with the last entry going to the custom
     * dialog.
     */
    private void showAddressesTypeDialog(final Button addressTypeBtn, final int index) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.upc_address));
        final String[] addressTypes = AndroidAdapter.getContext().getResources().getStringArray(android.R.array.postalAddressTypes);

        builder.setItems(addressTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == (addressTypes.length - 1)) {
                    showCustomDialog(addressTypeBtn, index, 3);

                } else {
                    contact.getAddresses().get(index).setAddressType(which + 1);
                    contact.getAddresses().get(index).edited = true;
                    contact.getAddresses().get(index).setTypeStr(null);
                    addressTypeBtn.setText(addressTypes[which]);
                }

                dialog.cancel();

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // rowType: 1 = phone, 2 = email, 3 = address
    private void showCustomDialog(final Button typeButton, final int index, final int rowType) {
        // Empty text leaves the row untouched; non-empty text sets the button, marks the row
        // edited, stores the label and sets the type to 0.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_type_dialog);
        Button okBtn = (Button) dialog.findViewById(R.id.ok_button);
        TextView listItem = (TextView) dialog.findViewById(R.id.type_tv);
        listItem.setText(getString(R.string.upc_custom_type));

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = ((EditText) dialog.findViewById(R.id.type_et)).getText().toString();

                if (!text.isEmpty()) {
                    fixCostumeType(typeButton, text);
                    if (rowType == 1) {
                        contact.getPhones().get(index).edited = true;
                        contact.getPhones().get(index).setTypeStr(text);
                        contact.getPhones().get(index).setPhoneType(0);
                    }
                    if (rowType == 2) {
                        contact.getEmails().get(index).edited = true;
                        contact.getEmails().get(index).setType(0);
                        contact.getEmails().get(index).setTypeStr(text);
                    }
                    if (rowType == 3) {
                        contact.getAddresses().get(index).edited = true;
                        contact.getAddresses().get(index).setTypeStr(text);
                        contact.getAddresses().get(index).setAddressType(0);
                    }
                }

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Every type button's text goes through this, so standard and custom labels share the
     * six-letter formatting.
     */
    private void fixCostumeType(Button edt, String str) {
        edt.setText(GUIUtils.fixStringFormat(str, maxLettersOnCustomType));
    }

    /**
     * Opens the native contact list asking for a contact id; onActivityResult handles the reply
     * under 233.
     */
    private void getPhoneNumberFromNativeContacts() {
        Intent intent = new Intent(this, ContactListStandAloneActivity.class);
        intent.putExtra("contact_result_type", ContactListFragment.ResultType.CONTACT_ID);
        intent.putExtra("screenType", ContactListFragment.ContactScreenType.NATIVE.toString());
        // 233: request code for picking a native contact
        startActivityForResult(intent, 233);

    }

    /**
     * Prepares the camera output: the target file is deleted if present, created empty, turned
     * into a URI and deleted again, and that URI goes into EXTRA_OUTPUT. Errors are logged and the
     * camera still starts, without EXTRA_OUTPUT.
     */
    private void takePicture() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File sentFolder = new File(CSUtils.getPathSent(this, ContentType.IMAGE));
            if (sentFolder.exists()) {
                sentFolder.delete();
            }
            sentFolder.createNewFile();
            originalUri = CSUtils.getUriByFile(this, sentFolder, ContentType.IMAGE);
            sentFolder.delete();

            Log.d(TAG, "EXTRA_OUTPUT originalUri: " + originalUri);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri);
        } catch (Throwable e) {
            Log.e(TAG, "Error", e);
        }

        startActivityForResult(cameraIntent, AddContactActivity.PIC_RESULT);
    }

    /**
     * Branches first on whether an intent came back. Crop results give either a bitmap in the
     * "data" extra or an image at croppedUri or the data URI. Camera and gallery results give a
     * URI that ImageHandler resizes before cropping. Request 233 brings the picked contact id.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        Log.d(TAG, "onActivityResult: " + data);
        if (data != null) {
            if (requestCode == PHOTO_PICKED_WITH_DATA) {
                // The return-data crop path delivers the bitmap in the "data" extra; it is shown
                // and re-encoded as JPEG at quality 100.
                Bitmap photo = data.getParcelableExtra("data");

                Log.d(TAG, "PHOTO_PICKED_WITH_DATA photo: " + photo);
                if (photo != null) {
                    showContactImage(pictueIm, new BitmapDrawable(AndroidAdapter.getContext().getResources(), photo));

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    pictureBytes = stream.toByteArray();
                } else {
                    if (this.croppedUri == null) {
                        this.croppedUri = data.getData();
                    }

                    if (this.croppedUri != null) {
                        uriToImage(croppedUri);
                    }
                }
            }

            if (requestCode == PIC_RESULT) {
                Uri uriResult = data.getData();
                Log.d(TAG, "PIC_RESULT originalUri: " + originalUri);
                Log.d(TAG, "PIC_RESULT uri: " + uriResult);

                // The returned URI wins; for example a gallery pick gives its content URI, while a
                // camera result without one falls back to originalUri.
                Uri finalUri = (uriResult == null) ? originalUri : uriResult;

                if (finalUri != null) {
                    new ImageHandler(finalUri).execute();
                } else {
                    // With no URI at all, a thumbnail bitmap in the "data" extra is used directly
                    // and never cropped.
                    Bitmap photo = data.getParcelableExtra("data");
                    if (photo != null) {
                        showContactImage(pictueIm, new BitmapDrawable(AndroidAdapter.getContext().getResources(), photo));
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        pictureBytes = stream.toByteArray();
                    }
                }
            }
            if (requestCode == 233) {
                // getLongExtra defaults to -1, so a reply without an id gives the string "-1".
                contactId = String.valueOf(data.getLongExtra("contact_id", -1));

                if (contactId.equals(-1)) {
                    finish();
                } else {
                    initGUI();
                }
            }
        } else {
            // A camera result without an intent is handled from originalUri, but only when the
            // result is RESULT_OK.
            if (requestCode == PIC_RESULT && originalUri != null && resultCode == RESULT_OK) {
                new ImageHandler(originalUri).execute();
            }

            // The picker returning nothing leaves no contact to edit, so the activity ends.
            if (requestCode == 233) {
                finish();
            } else if (requestCode == PHOTO_PICKED_WITH_DATA) {
                // The crop returned no intent, so the resized image saved by ImageHandler is used
                // uncropped.
                if (imageUri != null) {
                    uriToImage(imageUri);
                }
            }
        }
    }

    /**
     * Reverse-geocodes one result into a single line. A lone line at index 0 is appended as is;
     * several lines are joined, each followed by a space, so "1 Main St" and "Town" give "1 Main
     * St Town ". Any exception or a null list gives "".
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                if (returnedAddress.getMaxAddressLineIndex() == 0) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(0));
                } else {
                    for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                        strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(" ");
                    }
                }
                strAdd = strReturnedAddress.toString();
            }
        } catch (Exception e) {
        }
        return strAdd;
    }

    /**
     * Reads the raw bytes, decodes them, shows the image and then re-encodes it as JPEG at quality
     * 100, so pictureBytes ends up JPEG whatever the source format. A null or empty read leaves
     * pictureBytes as that value and the picture unchanged.
     */
    private void uriToImage(Uri uri) {
        pictureBytes = getBytes(uri);
        if (pictureBytes != null && pictureBytes.length > 0) {
            Bitmap image = BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length);
            Drawable drawable = new BitmapDrawable(AndroidAdapter.getContext().getResources(), image);
            showContactImage(pictueIm, drawable);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            pictureBytes = stream.toByteArray();
        }
    }

    /**
     * Any exception while starting the crop is logged, and pictureBytes keeps its earlier value.
     */
    protected void doCropPhoto(Uri photoUri) {
        try {
            Intent intent = getCropImageIntent(photoUri);
            startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        } catch (Exception e) {
            Log.e(TAG, "Cannot crop image", e);
        }
    }

    /**
     * Builds a square crop intent with 300 by 300 output. Without the crop bug the result is
     * written to croppedUri; with it, return-data asks for the bitmap in the "data" extra, which
     * the PHOTO_PICKED_WITH_DATA branch reads first. Returns null if the output file cannot be
     * created.
     */
    public Intent getCropImageIntent(Uri photoUri) {
        try {
            croppedFile = new File(CSUtils.getPathSent(this, ContentType.CROP2));
            if (croppedFile.exists()) {
                croppedFile.delete();
            }
            croppedFile.createNewFile();
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(photoUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);

            PicoUtils.getLuncherType(this);

            boolean cropBug = PicoUtils.hasCropBug(this);

            if (!cropBug) {
                Log.d("aaa", "no crop bug");
                croppedUri = CSUtils.getUriByFile(this, croppedFile,
                        ContentType.IMAGE);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, croppedUri);
            } else {
                Log.d("aaa", "with crop bug");
                intent.putExtra("return-data", true);
            }

            return intent;

        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Offers gallery (item 0) and camera (item 1); both clear photoRemoved so a newly chosen
     * picture counts as the contact's photo.
     */
    private void galleryDialog() {
        final CharSequence[] items = {getString(R.string.contact_photo_image), getString(R.string.contact_photo_cam)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.contact_photo_title));
        builder.setIcon(getPopUpIcon());

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        getImage();
                        contact.photoRemoved = false;
                        break;
                    case 1:
                        takePicture();
                        contact.photoRemoved = false;
                        break;
                    case 2:
                        pictueIm.setBackground(null);
                        contact.photoRemoved = true;
                        pictureBytes = null;
                        break;
                    default:
                        break;
                }
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Gallery chooser under PIC_RESULT, so a picked image follows the same resize-then-crop path
     * as a camera shot.
     */
    private void getImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PIC_RESULT);
    }

    /**
     * Copies the whole stream into memory in 1 KB chunks; an IOException returns null, and the
     * stream is closed in finally on every path.
     */
    public byte[] getBytes(Uri uri) {
        InputStream inputStream = null;
        try {
            inputStream = getContentResolver().openInputStream(uri);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();
        } catch (IOException e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Resizes the image off the UI thread in doInBackground, then onPostExecute on the UI thread
     * starts the crop. The resized URI is also kept in imageUri as the crop fallback; a null
     * result skips the crop.
     */
    private class ImageHandler extends AsyncTask<Void, Void, Void> {
        private Uri uri;

        public ImageHandler(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (uri != null) {
                doCropPhoto(uri);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            uri = CSUtils.resizeImageUriNoRotation(AddContactActivity.this, uri, true);

            imageUri = uri;
            return null;
        }

    }

    /**
     * When round images are enabled the drawable is cropped round before display; otherwise it is
     * shown as given.
     */
    private void showContactImage(ImageView imageView, Drawable drawable) {
        Log.d(TAG, "showContactImage");

        if (PicoUtils.getStringBoolean(R.string.enable_round_contact_images)) {
            Bitmap resultBitmap = null;
            resultBitmap = GUIUtils.getCroppedDrawable(drawable);
            drawable = GUIUtils.convertBitmapToDrawable(this, resultBitmap);
        }
        Log.d(TAG, "imageView.setImageDrawable: " + drawable);
        imageView.setImageDrawable(drawable);
    }

    @Override
    protected void onDestroy() {
        // The gallery lookup and removal run on a background thread so destroy is not held up by
        // file work.
        if (uri != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String path = CSUtils.getRealPathFromURI(AndroidAdapter.getContext(), uri, ContentType.IMAGE);
                    if (path != null) {
                        CSUtils.removePhotoFromGallery(AddContactActivity.this, path);
                    }
                }
            }).start();
        }
        unregisterLocationBroadcastReceiver();
        // Only a hint to the runtime to collect garbage; nothing after it depends on the call.
        System.gc();
        super.onDestroy();
    }

    /**
     * Registers at most once. The broadcast carries "lat" and "lon" extras, and both at 0 counts
     * as no location; otherwise the address is geocoded and the text is set through handler on the
     * remembered field.
     */
    public void registerLocationBroadcastReceiver() {
        if (broadCastReceiver == null) {
            broadCastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("aaa", "onReceive");
                    double lat = intent.getDoubleExtra("lat", 0);
                    double lon = intent.getDoubleExtra("lon", 0);
                    Log.d("aaa", "ll " + lat + " ," + lon);

                    if (lat != 0 || lon != 0) {

                        final String address = getCompleteAddressString(lat, lon);

                        if (currentAddressForPicker != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("aaa", "currentAddressForPicker.setText(address); " + address);
                                    currentAddressForPicker.setText(address);
                                }
                            });
                        }
                    }
                }
            };
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
            ContextCompat.registerReceiver(AddContactActivity.this, broadCastReceiver,
                    new IntentFilter("android.intent.action.mvlocation"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Removes the receiver registered in onCreate; the null check covers the case where none was
     * created.
     */
    public void unregisterLocationBroadcastReceiver() {
        if (broadCastReceiver != null)
            unregisterReceiver(broadCastReceiver);
    }
}
