/*
 * Writes one contact through the app's insert/edit code into the contacts provider that setUp
 * registers, reads it back by id, and checks an edit, the favourite flag and photo loading. Every
 * test builds the same contact with addDana, with or without a photo. Edits are expressed as flags
 * on the read object (nameEdited, edited, deleted), and editContact turns them into provider
 * changes. The photo test polls the main looper until the loader swaps its placeholder for the
 * decoded picture.
 */
package com.oblezo.android.dbcontacttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.standin.ContactsProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * A contact written to the phone's contacts (stand-in provider) and read back as the app reads
 * them; its photo shown by the list's photo loader.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneContactsTest {

    @Before
    public void setUp() {
        // Registers ContactsProviderStandIn under the contacts authority, so ContactsContract
        // reads and writes in these tests go to it; it runs before each test.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    /**
     * Encodes a 4x4 solid red bitmap as PNG, giving real image bytes the provider can store as a
     * contact photo. PNG is lossless, so the quality value of 100 has no effect.
     */
    private static byte[] redPicture() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Two phones, one email and one address give the edit test something to change, something to
     * delete and something to leave alone. The account name passed here is read back as "acc", and
     * the returned id is used for every later lookup.
     */
    private static long addDana(byte[] photo) {
        NativeContactObject contact = new NativeContactObject();
        contact.setNameGiven("Dana");
        contact.setNameFamily("Levi");
        contact.setDisplayName("Dana Levi");
        contact.setCompany("Oblezo");
        contact.getPhones().add(new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_MOBILE, "0521234567"));
        contact.getPhones().add(new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_WORK, "035550000"));
        contact.getEmails().add(new NativeEmail(1, "dana@example.org"));
        contact.getAddresses().add(new NativeAddress(1, "1 Main St"));
        return NativeContactInsertEdit.addContact(contact, photo, "acc", "pico");
    }

    @Test
    public void aContactIsAddedThenEdited() {
        long id = addDana(null);

        NativeContactObject read = NativeContactUtils.getContactById(id);
        assertEquals("Dana Levi", read.getDisplayName());
        assertEquals("Oblezo", read.getCompany());
        assertEquals("acc", read.getAccountName());
        assertEquals(2, read.getPhones().size());
        assertEquals("dana@example.org", read.getEmails().get(0).getEmail());
        assertEquals("1 Main St", read.getAddresses().get(0).getFullAddress());

        read.setDisplayName("Dana Cohen");
        read.nameEdited = true;
        // The work number is flagged deleted and the other one edited to a new number; the home
        // phone added next carries no flag and is expected to be inserted.
        for (NativePhoneNumber phone : read.getPhones()) {
            if (phone.getNumber().equals("035550000")) {
                phone.deleted = true;
            } else {
                phone.setNumber("0527654321");
                phone.edited = true;
            }
        }
        read.getPhones().add(new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_HOME, "089999999"));
        read.getEmails().get(0).deleted = true;
        // An empty company is expected to clear the field: after the edit getCompany returns null,
        // not "".
        read.setCompany("");
        NativeContactInsertEdit.editContact(read, null);

        NativeContactObject edited = NativeContactUtils.getContactById(id);
        assertEquals("Dana Cohen", edited.getDisplayName());
        ArrayList<String> numbers = new ArrayList<String>();
        for (NativePhoneNumber phone : edited.getPhones()) {
            numbers.add(phone.getNumber());
        }
        // The list is sorted because the order of the phone rows is not asserted; it must hold
        // only the edited mobile number and the new home number.
        java.util.Collections.sort(numbers);
        assertEquals("[0527654321, 089999999]", numbers.toString());
        assertTrue(edited.getEmails().isEmpty());
        assertEquals(null, edited.getCompany());
        // The address carried no flag, so it must survive the edit unchanged.
        assertEquals("1 Main St", edited.getAddresses().get(0).getFullAddress());
    }

    @Test
    public void theFavouriteStarIsWrittenToThePhone() {
        long id = addDana(null);
        // The star is set through NativeContactAdapter rather than the insert/edit code, then read
        // back through the same getContactById path.
        NativeContactAdapter.getInstance().setFavoriteEnabled(id, true);
        assertTrue(NativeContactUtils.getContactById(id).getFavorite());
    }

    @Test
    public void aContactsPhotoIsShownInTheList() throws Exception {
        long id = addDana(redPicture());
        long photoId = NativeContactUtils.getContactById(id).getPhotoId();
        assertTrue(photoId > 0);
        assertNotNull(NativeContactAdapter.getInstance().getPhotobyId(photoId));

        PhotoLoderNative loader = new PhotoLoderNative();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        loader.loadPhoto(view, photoId);
        // Straight after loadPhoto the view already shows the default badge for index 0; the
        // stored picture can only appear later.
        Bitmap placeholder = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertSame(loader.getDefaultBadgeImage(0), placeholder);
        Bitmap shown = null;
        // Runs up to 200 rounds of 20 ms, about 4 s. Each round runs pending main-looper tasks, so
        // a result posted there can reach the view, and the loop stops once the view's bitmap is
        // no longer the placeholder.
        for (int i = 0; i < 200 && shown == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
            if (bitmap != placeholder) {
                shown = bitmap;
            }
            Thread.sleep(20);
        }
        assertNotNull(shown);
        loader.stop();
    }
}
