/*
 * Creates one phone contact with a red 4x4 PNG photo and a mobile number, records one call from
 * that number and one from another, and opens the recent-calls tab. It then checks that only the
 * matching row's image turns red. The photo arrives asynchronously, so the test polls the main
 * looper until the first row shows red or 300 rounds of 20 ms have passed, about six seconds.
 */
package com.oblezo.android.infra.photoloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.ListView;

import com.oblezo.android.dbcontacttest.NativeContactInsertEdit;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment.TabItem;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.standin.ContactsProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/** A phone contact's photo shown, found by its number, on the recent calls with that number; others keep the default. */
@RunWith(RobolectricTestRunner.class)
public class ContactPhotoLoaderTest {

    /**
     * Returns the top-left pixel of the view's image, or 0 when the image is not a BitmapDrawable.
     * A placeholder of another drawable type therefore never compares equal to red.
     */
    private static int pixel(ImageView view) {
        Drawable drawable = view.getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0) : 0;
    }

    @Test
    public void theRecentsShowTheCallersPhoto() throws Exception {
        // Contact reads and the insert below go through this provider, registered under the
        // contacts authority, and READ_CONTACTS is granted so the contacts can be queried.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so the stored photo decodes back to
        // exactly Color.RED.
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        NativeContactObject dana = new NativeContactObject();
        dana.setDisplayName("Dana Levi");
        dana.getPhones().add(new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_MOBILE, "0521234567"));
        NativeContactInsertEdit.addContact(dana, png.toByteArray(), null, null);
        // The assertions expect this call in row 0 and the other number in row 1, so they depend
        // on the list showing the calls in that order.
        CallsTable.getInstance().addCall(new CallEntry("0521234567", 2000, 3000, 1, "", "in-1", null));
        CallsTable.getInstance().addCall(new CallEntry("035550000", 1000, 2000, 2, "", "out-1", null));

        LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
        // The tab activity is launched straight onto the recent-calls tab through its own intent,
        // after the app state is set to ACTIVE.
        PicoStartTab tabs = Robolectric.buildActivity(PicoStartTab.class,
                PicoStartTab.getIntentForTabItem(TabItem.RECENT_CALLS, null)).setup().get();
        // Idling runs the posted fragment work, so the list view and its adapter exist before they
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) tabs.getTabsFragment().getCurrentFragment().getView().findViewById(R.id.recentcalls_listview);
        // Rows are built straight from the adapter with no convertView. This gives fresh views
        // whose images the loader fills in later.
        ImageView caller = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.contact_image);
        ImageView stranger = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.contact_image);
        // Each round drains the main looper, where the loaded bitmap is applied, then sleeps 20 ms
        // to let the background load move on.
        for (int i = 0; i < 300 && pixel(caller) != Color.RED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Color.RED, pixel(caller));
        // The stranger's number matches no contact, so its image must be anything but red, whether
        // that is the default or nothing.
        assertTrue(pixel(stranger) != Color.RED);
    }
}
