/*
 * Seeds three cards with stored coordinates, fakes a GPS fix next to one of them and picks miles
 * as the distance unit. It then opens the nearby-contacts screen from the right drawer and checks
 * that only the two cards in range are listed, nearest first. The helper card() adds each card
 * through SignInSupport and then stores its coordinates against the new id. Location permission,
 * the enabled GPS provider and the unit setting are all in place before the screen is built.
 */
package com.zenvetia.nearbycontacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.SettingActivity;
import com.zenvetia.bcr.worldcard.activities.SignInSupport;
import com.zenvetia.bcr.worldcard.interfaces.setting.SettingFragment;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.team.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Nearby contacts from the right drawer after sign-in, listed by distance from the device's location. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class NearbyContactsActivityTest extends SignInSupport.ServerTest {

    /** A card with an address in Taiwan whose place an earlier lookup stored as "lat,lng". */
    private static void card(Context context, String first, String street, String latLng) {
        CardFieldModel address = CardModelManager.createDefaultNormalizedField(4);
        address.mData[0] = street;
        address.mData[5] = "TW";
        address.mValue = street;
        String id = SignInSupport.add(context, first, "Lin", null, address).mID;
        // The coordinates are keyed by the id that add() returns, so they can only be stored after
        // the card exists.
        Card.updateGPSOfCard(id, 1, latLng);
    }

    @Test
    public void cardsWithin50kmListedNearestFirst() throws Exception {
        Context context = SignInSupport.freshAppWithCategories();
        // From the fix at 25.0340,121.5645, this card is about 0.0845 degrees of longitude away,
        // roughly 8.5 km, so it is listed second.
        card(context, "Carol", "Xinzhuang Road 1", "25.0330,121.4800");
        // This card is about 0.0078 degrees of latitude and 0.0009 of longitude away, roughly 0.87
        // km or 0.54 mi, so it is the nearest.
        card(context, "Bob", "Songren Road 7", "25.0418,121.5654");
        // This card is about 2.4 degrees of latitude south of the fix, well over 250 km, so it
        // must not appear among the two rows.
        card(context, "Dan", "Zhongzheng Road 3", "22.6273,120.3014");
        // Permission is granted and the provider enabled before the fix is simulated, so the
        // location is in place when the screen asks for it.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.0340);
        here.setLongitude(121.5645);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        MainActivity main = SignInSupport.signInToHome(mServer);
        // The settings' distance unit set to miles (the first choice).
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SignInSupport.settingsLoaded(settings);
        SignInSupport.choose((SettingFragment) settings.getFragmentManager().findFragmentById(R.id.frameLayout_SettingFragment),
                "nearby_contacts_distance_unit", 0);

        // Drawer entry 6 is the one whose intent opens NearbyContactsActivity.
        NearbyContactsActivity nearby = Robolectric.buildActivity(NearbyContactsActivity.class,
                SignInSupport.rightDrawerEntry(main, 6).intent).setup().get();
        RecyclerView list = nearby.findViewById(R.id.listView_ContactsInfo);
        SignInSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // After the adapter reports two items, the main looper is idled so the RecyclerView lays
        // out its rows. The tall w360dp-h900dp screen leaves room for both rows, which getChildAt
        // needs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Bob Lin", ((TextView) list.getChildAt(0).findViewById(R.id.textView_PrimaryTextLeft)).getText().toString());
        assertEquals("Carol Lin", ((TextView) list.getChildAt(1).findViewById(R.id.textView_PrimaryTextLeft)).getText().toString());
        TextView distance = list.getChildAt(0).findViewById(R.id.textView_Text);
        // Appending shown or hidden lets one assertion cover both the text and its visibility:
        // 0.87 km is about 0.54 mi.
        assertEquals("0.54 mi shown", distance.getText() + (distance.isShown() ? " shown" : " hidden"));
    }
}
