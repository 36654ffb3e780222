package com.prireria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;

import com.prireria.entities.ContactModel;
import com.prireria.logic.Utils;
import com.prireria.logic.application.SEAApplication;
import com.prireria.logic.data.DataStore;
import com.prireria.logic.service.AlertManagerService;
import com.prireria.logic.service.AuthorizeCheckerService;
import com.prireria.ui.AddEmergencyContactActivity;
import com.prireria.ui.AddPincodeActivity;
import com.prireria.ui.AddUsersPhoneNumberActivity;
import com.prireria.ui.BusinessAccountScreenActivity;
import com.prireria.ui.ChooseContactsActivity;
import com.prireria.ui.EmergencyMessageActivity;
import com.prireria.ui.GetStartedActivity;
import com.prireria.ui.IntroActivity;
import com.prireria.ui.MainActivity;
import com.prireria.ui.MenuActivity;
import com.prireria.ui.SelectedContactsActivity;
import com.prireria.ui.VoiceCallNumberActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;

public class OnboardingTest extends AppTestBase {
    /**
     * Eleven names, one more than the ten contacts a user may choose; six of them (Ann, Dana,
     * Fran, Hank, Ian, Jane) contain "an".
     */
    static final String[] NAMES = {"Ann", "Bob", "Carl", "Dana", "Eve", "Fran", "Gus", "Hank",
            "Ian", "Jane", "Kurt"};

    /** The phone's contacts: one mobile number per name, answering the queries the app makes. */
    public static class ContactsProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{Phone._ID, Phone.DISPLAY_NAME,
                    Phone.NUMBER, Phone.TYPE, Phone.LABEL});
            // The second selection argument is treated as a LIKE pattern: removing % and
            // lowercasing turns "%an%" into "an". With fewer than two arguments the empty string
            // is used, and it matches every name.
            String like = args.length > 1 ? args[1].replace("%", "").toLowerCase() : "";
            for (int i = 0; i < NAMES.length; i++)
                if (NAMES[i].toLowerCase().contains(like))
                    c.addRow(new Object[]{i + 1, NAMES[i], "+1555000" + i, 2, null});
            return c;
        }

        /**
         * The provider only answers queries: create succeeds and the other operations change
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The framework's Filter, which filters on its own thread; Robolectric's runs in the caller. */
    @Implements(Filter.class)
    public static class ThreadedFilter {
        /**
         * The Filter instance whose filter call this shadow replaces.
         */
        @RealObject private Filter real;

        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            // @Direct calls the framework's own filter instead of Robolectric's shadow. The
            // framework's filter does the work on a worker thread and posts the result to the main
            // looper, while the shadow runs it in the caller.
            reflector(FilterReflector.class, real).filter(constraint, listener);
        }

        @ForType(Filter.class)
        interface FilterReflector {
            @Direct
            void filter(CharSequence constraint, Filter.FilterListener listener);
        }
    }

    static void registerContacts() {
        // Registered under the contacts authority so that the app's contact queries reach
        // ContactsProvider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** An activated (signed-in) user in the "CallFrom" preferences, read again by DataStore. */
    static void signIn(SEAApplication app, boolean consumer) {
        // These keys make the user activated, either consumer or business as asked, with fixed
        // credentials and phone number.
        app.getSharedData().edit().putBoolean("isUserActivate", true)
                .putBoolean("IsConsumerUser", consumer).putString("UserName", "mua_15555550100")
                .putString("Password", "pw").putString("userNumber", "15555550100").commit();
        // Called after the commit, so the next DataStore instance is built from the values just
        // written.
        DataStore.getInstance().destory();
    }

    private SharedPreferences prefs;

    @Before
    public void freshState() {
        // The same "CallFrom" preferences that signIn writes to.
        prefs = app.getSharedData();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // getNextStartedActivity removes the intent from the queue, so each call checks a new
        // start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void onboardedUserStartsAtMainWithServices() {
        signIn(app, true);
        // With onboarding done and SEND_SMS granted, MenuActivity goes straight to MainActivity.
        prefs.edit().putBoolean("isOnBoardingCompleted", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        next(open(MenuActivity.class, null), MainActivity.class);

        // Clears earlier starts, so the two asserts see only what this onCreate starts, in order:
        // the alert service, then the check service.
        shadowOf(app).clearStartedServices();
        app.onCreate();
        assertEquals(AlertManagerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(AuthorizeCheckerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void menuRoutesBySetupStep() {
        signIn(app, true);
        prefs.edit().putBoolean("isOnBoardingCompleted", true).commit();
        // Onboarded but without SEND_SMS, the user is sent by the menu to GetStartedActivity with
        // isFromSplash 11.
        Intent intent = next(open(MenuActivity.class, null), GetStartedActivity.class);
        assertEquals(11, intent.getIntExtra("isFromSplash", 0));

        prefs.edit().putBoolean("isOnBoardingCompleted", false).commit();
        // Not yet onboarded, a consumer is sent to choose emergency contacts, with isFromMAin 12.
        intent = next(open(MenuActivity.class, null), AddEmergencyContactActivity.class);
        assertEquals(12, intent.getIntExtra("isFromMAin", 0));

        // signIn leaves isOnBoardingCompleted untouched, so this business user is also not
        // onboarded and goes to the voice call number screen.
        signIn(app, false);
        intent = next(open(MenuActivity.class, null), VoiceCallNumberActivity.class);
        assertEquals(12, intent.getIntExtra("isFromMAin", 0));
    }

    @Test
    public void introDoneLeadsToSignInOrBackToMain() {
        IntroActivity intro = open(IntroActivity.class, null);
        // Before any sign-in, Done on the intro leads to the phone number screen and closes the
        // intro.
        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        next(intro, AddUsersPhoneNumberActivity.class);
        assertTrue(intro.isFinishing());

        signIn(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        MainActivity main = open(MainActivity.class, null);
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        // Help in the drawer opens the intro again, and Done on that intro returns to
        // MainActivity.
        drawer.getMenu().performIdentifierAction(R.id.menu_help, 0);
        Intent help = next(main, IntroActivity.class);
        intro = open(IntroActivity.class, help);
        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        next(intro, MainActivity.class);
    }

    @Test
    public void giveAccessAsksForTheUsersPermissions() {
        // In the loop, index 0 signs in a consumer, who is asked for SEND_SMS only; index 1 signs
        // in a business user, who is also asked for fine location.
        String[][] expected = {{Manifest.permission.SEND_SMS},
                {Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION}};
        for (int business = 0; business < 2; business++) {
            signIn(app, business == 0);
            GetStartedActivity screen = open(GetStartedActivity.class,
                    new Intent().putExtra("isFromSplash", 11));
            screen.findViewById(R.id.give_access_btn).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertArrayEquals(expected[business], request.requestedPermissions);

            shadowOf(app).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, which is PERMISSION_GRANTED, so every requested
            // permission reads as granted.
            int[] granted = new int[request.requestedPermissions.length];
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            next(screen, MainActivity.class);
            assertTrue(screen.isFinishing());
            // Revoking the permissions again makes the next iteration start without them.
            shadowOf(app).denyPermissions(request.requestedPermissions);
        }
    }

    private RecyclerView loadedList(Activity screen) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.recyclerViewSelectedContactsActivity);
        // The adapter is set only once the contacts have been read, so the test waits for it.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // A 20000 px square is big enough to lay out every row, so
        // findViewHolderForAdapterPosition finds a holder at any position instead of null for rows
        // off screen.
        int size = View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY);
        list.measure(size, size); // room for every row
        list.layout(0, 0, 20000, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean checked(View row) {
        return ((CheckBox) row.findViewById(R.id.contact_chosen_checkbox)).isChecked();
    }

    @Test
    public void chosenContactsAreSearchedAndSaved() throws Exception {
        signIn(app, true);
        registerContacts();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        AddEmergencyContactActivity add = open(AddEmergencyContactActivity.class,
                new Intent().putExtra("isFromMAin", 12));
        add.findViewById(R.id.addButtonAddEmergencyContactActivity).performClick();
        ChooseContactsActivity choose = open(ChooseContactsActivity.class, next(add, ChooseContactsActivity.class));

        RecyclerView list = loadedList(choose);
        assertEquals(NAMES.length, list.getAdapter().getItemCount());
        // Rows 0 and 3 are Ann and Dana.
        row(list, 0).performClick();
        row(list, 3).performClick();

        Toolbar toolbar = choose.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("an", false);
        waitFor(() -> list.getAdapter().getItemCount() == 6); // Ann Dana Fran Hank Ian Jane
        // Ann stays checked in the filtered list, so choices survive a search.
        assertTrue(checked(row(list, 0)));

        // The button saves the chosen contacts and opens the review screen with them.
        choose.findViewById(R.id.fabSelectedContactsActivity).performClick();
        Intent selected = next(choose, SelectedContactsActivity.class);
        List<ContactModel> saved = Utils.getEmergencyContacts(prefs, "myEmergencyContacts");
        assertEquals("Ann", saved.get(0).getContactName());
        // The contacts are saved in name order: Ann, then Dana with +15550003.
        assertEquals("+15550003", saved.get(1).getPhoneNumber());

        // Removing the saved list shows that the review screen saves again from its intent; with
        // isFromMAin 12, next then moves on to the message screen.
        prefs.edit().remove("myEmergencyContacts").commit();
        SelectedContactsActivity review = open(SelectedContactsActivity.class, selected);
        shadowOf(review).clickMenuItem(R.id.action_next);
        assertEquals(12, next(review, EmergencyMessageActivity.class).getIntExtra("isFromMAin", 0));
        assertEquals(2, Utils.getEmergencyContacts(prefs, "myEmergencyContacts").size());

        // With isFromMAin 0, the review screen's save stores the list and closes the screen.
        prefs.edit().remove("myEmergencyContacts").commit();
        review = open(SelectedContactsActivity.class, new Intent(selected).putExtra("isFromMAin", 0));
        shadowOf(review).clickMenuItem(R.id.action_save);
        assertTrue(review.isFinishing());
        assertEquals(2, Utils.getEmergencyContacts(prefs, "myEmergencyContacts").size());
    }

    @Test
    public void contactsAreReadOnceThePermissionIsGranted() throws Exception {
        signIn(app, true);
        registerContacts();
        ChooseContactsActivity choose = open(ChooseContactsActivity.class, null);
        // Opened without READ_CONTACTS, the screen asks for that permission first.
        ShadowActivity.PermissionsRequest request = shadowOf(choose).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // new int[1] holds PERMISSION_GRANTED, so the list loads once the grant arrives.
        choose.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[1]);
        assertEquals(NAMES.length, loadedList(choose).getAdapter().getItemCount());
    }

    @Test
    @Config(shadows = ThreadedFilter.class)
    public void searchRowsChangeOnlyWhenTheListIsTold() throws Exception {
        signIn(app, true);
        registerContacts();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        RecyclerView.Adapter<?> rows = loadedList(open(ChooseContactsActivity.class, null)).getAdapter();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Idling first leaves no earlier work queued, so the posted filter result is the only
        // thing that makes the looper busy.
        main.idle();
        ((Filterable) rows).getFilter().filter("an");
        long end = System.currentTimeMillis() + 15000;
        // Spins until the filter thread posts its result, giving up after 15 seconds.
        while (main.isIdle() && System.currentTimeMillis() < end) // until the result is posted
            Thread.sleep(5);
        // The result has been posted but not yet run, so the adapter still shows all eleven names.
        assertEquals(NAMES.length, rows.getItemCount());
        main.idle();
        // Running the posted result narrows the list to the six names containing "an".
        assertEquals(6, rows.getItemCount());
    }

    @Test
    public void eleventhContactOnlyToasts() throws Exception {
        signIn(app, true);
        registerContacts();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        RecyclerView list = loadedList(open(ChooseContactsActivity.class, null));
        // Taps all eleven rows: the first ten are chosen, and the eleventh is refused with a toast
        // naming the limit of 10.
        for (int i = 0; i < NAMES.length; i++)
            row(list, i).performClick();
        assertTrue(checked(row(list, 9)));
        assertFalse(checked(row(list, 10)));
        assertEquals(app.getString(R.string.choose_contacts_limit_toast, "10"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emergencyMessageIsCheckedBeforeSaving() {
        signIn(app, true);
        String key = app.getString(R.string.template_emergency_message_key);
        EmergencyMessageActivity screen = open(EmergencyMessageActivity.class, null);
        EditText text = screen.findViewById(R.id.emergency_message_edit_text);
        // A message with the non-ASCII é and an empty message are each refused with their own
        // dialog; nothing is saved and the screen stays open.
        String[] bad = {"Caf\u00e9 help", ""};
        int[] messages = {R.string.template_emergency_message_cannot_contain_non_ascii_chars,
                R.string.template_emergency_message_cannot_be_empty};
        for (int i = 0; i < bad.length; i++) {
            text.setText(bad[i]);
            screen.findViewById(R.id.emergency_message_done_button).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(messages[i]), shadowOf(dialog).getMessage().toString());
            assertNull(prefs.getString(key, null));
            assertFalse(screen.isFinishing());
        }

        // A valid ASCII message with the location box checked is saved, turns location on in
        // DataStore and closes the screen.
        text.setText("Help me, please");
        ((CheckBox) screen.findViewById(R.id.emergency_message_add_location_checkbox)).setChecked(true);
        screen.findViewById(R.id.emergency_message_done_button).performClick();
        assertEquals("Help me, please", prefs.getString(key, null));
        assertTrue(DataStore.getInstance().isAddLocation());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void voiceCallNumberIsSavedAndDoneEndsOnboarding() {
        signIn(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        VoiceCallNumberActivity screen = open(VoiceCallNumberActivity.class, null);
        ((CheckBox) screen.findViewById(R.id.check_box_voice_call_number_activity)).setChecked(true);
        ((EditText) screen.findViewById(R.id.voice_call_number_country_code)).setText("+1");
        ((EditText) screen.findViewById(R.id.voice_call_number_phone)).setText("5550100");
        // Save joins the country code and the number: "+1" and "5550100" become "+15550100".
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals("+15550100", prefs.getString("call.with.speaker.num", null));
        assertTrue(screen.isFinishing());

        // Index 0 signs in a consumer, who goes on to the business account screen; index 1 signs
        // in a business user, who goes to MainActivity.
        Class<?>[] nextScreen = {BusinessAccountScreenActivity.class, MainActivity.class};
        for (int business = 0; business < 2; business++) {
            signIn(app, business == 0);
            prefs.edit().putBoolean("isOnBoardingCompleted", false).commit();
            screen = open(VoiceCallNumberActivity.class, new Intent().putExtra("isFromMAin", 12));
            // Done with isFromMAin 12 marks onboarding as completed.
            shadowOf(screen).clickMenuItem(R.id.action_done);
            assertTrue(prefs.getBoolean("isOnBoardingCompleted", false));
            next(screen, nextScreen[business]);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void voiceCallsTurnedOffStayOffWhenReopened() {
        signIn(app, true);
        VoiceCallNumberActivity screen = open(VoiceCallNumberActivity.class, null);
        ((CheckBox) screen.findViewById(R.id.check_box_voice_call_number_activity)).setChecked(false);
        // Saving with calls turned off stores that choice.
        shadowOf(screen).clickMenuItem(R.id.action_save);
        screen = open(VoiceCallNumberActivity.class, null);
        // On reopening, the screen restores the choice by disabling the number field, and saving
        // again keeps makeEmergencyCall false rather than its true default.
        assertFalse(screen.findViewById(R.id.voice_call_number_phone).isEnabled());
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertFalse(prefs.getBoolean("makeEmergencyCall", true));
    }

    @Test
    public void businessScreenContinuesOrSwitchesToDeviceUser() throws Exception {
        signIn(app, true);
        BusinessAccountScreenActivity screen = open(BusinessAccountScreenActivity.class,
                new Intent().putExtra("isFromMAin", 12));
        // From onboarding (isFromMAin 12), continue leads to MainActivity.
        screen.findViewById(R.id.continueButton).performClick();
        next(screen, MainActivity.class);

        // A different device number is stored, so the switch registers that number with the
        // server.
        prefs.edit().putString("userNumber", "15555550123").commit();
        // Opened without isFromMAin.
        BusinessAccountScreenActivity drawer = open(BusinessAccountScreenActivity.class, null);
        drawer.findViewById(R.id.switchToBusinessButton).performClick();
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it pops.
        waitFor(() -> (started[0] = shadowOf(drawer).getNextStartedActivity()) != null);
        assertEquals(AddPincodeActivity.class.getName(), started[0].getComponent().getClassName());
        // The server issued a PIN for the new number; DataStore now holds that number, and the
        // user is no longer a consumer.
        assertNotNull(server.lastPin("15555550123"));
        assertEquals("15555550123", DataStore.getInstance().getPhoneDeviceNumber());
        assertFalse(DataStore.getInstance().isConsumerUser());
    }
}
