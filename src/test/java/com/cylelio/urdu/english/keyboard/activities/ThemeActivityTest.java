/*
 * Drives ThemeActivity under Robolectric against a MockWebServer that serves a generated theme
 * catalogue and a one-entry zip archive, and checks the rows, button states, downloads, applying,
 * offline caching and archive handling. setUp starts the server and points themes.base.url at it
 * before any activity opens. A test may replace catalogue or zip first, since the dispatcher reads
 * those fields on each request. The static helpers open, recycler, row and waitFor are also used
 * by ShowThemes, and they idle the main looper so that callbacks posted by background work run.
 */
package com.cylelio.urdu.english.keyboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.consoliads.mediation.nativeads.CANativeAdView;
import com.cylelio.urdu.english.keyboard.R;
import com.cylelio.urdu.english.keyboard.utils.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Opens ThemeActivity against a catalogue on 127.0.0.1 and drives its rows the way a person does.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Holds each recorded request path with its Cache-Control header, in arrival order; a
     * CopyOnWriteArrayList because the dispatcher adds from the server's thread while the test
     * reads from its own.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * The body served for any .json path, read at request time, so a test can swap it before
     * calling open().
     */
    private String catalogue;
    /**
     * The body served for any other non-thumbnail path; null makes those requests answer 404.
     */
    private byte[] zip;
    private Context context;
    private ConnectivityManager connectivity;
    /**
     * The active network seen at setUp, kept so setOnline(true) can restore it after
     * setOnline(false) set it to null.
     */
    private NetworkInfo network;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = connectivity.getActiveNetworkInfo();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Thumbnail requests end in .png and get a 404 before being recorded, so requests
                // lists only catalogue and archive fetches and tests can compare it exactly.
                if (request.getPath().endsWith(".png"))
                    return new MockResponse().setResponseCode(404);
                requests.add(request.getPath() + " " + request.getHeader("Cache-Control"));
                if (request.getPath().endsWith(".json"))
                    return new MockResponse().setBody(catalogue);
                return zip == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().write(zip));
            }
        });
        server.start();
        // Must happen before any activity opens because Config.baseUrl reads the property;
        // server.url("/") ends in a slash, so relative paths such as themes.json resolve under it.
        System.setProperty("themes.base.url", server.url("/").toString());
        // For example, catalogue(3, "t%d.zip") yields Theme 0 to Theme 2 with thumbs t0.png to
        // t2.png, urls t0.zip to t2.zip and folders t0 to t2.
        catalogue = catalogue(3, "t%d.zip");
        // The default archive has one entry, t1/back.png, holding the bytes of the app's apply.png
        // drawable.
        zip = zip("t1/back.png", Files.readAllBytes(Paths.get("src/main/res/drawable/apply.png")));
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    @Test
    public void listsEveryThemeWithItsButton() {
        // A folder under themes_bapp marks a theme as downloaded: t0 has none, t1 exists, and t2
        // exists and is applied, so the rows expect Download, Apply and a disabled Applied.
        new File(context.getFilesDir(), "themes_bapp/t1").mkdirs();
        new File(context.getFilesDir(), "themes_bapp/t2").mkdirs();
        Config.setThemeApplied(context, "t2");
        ThemeActivity activity = open();

        assertEquals(View.GONE, activity.findViewById(R.id.progress_layout).getVisibility());
        assertEquals(3, recycler(activity).getAdapter().getItemCount());
        assertEquals("Theme 0", ((TextView) row(activity, 0).findViewById(R.id.theme_name)).getText().toString());
        assertButton(activity, 0, "Download", true);
        assertButton(activity, 1, "Apply", true);
        assertButton(activity, 2, "Applied", false);
    }

    @Test
    public void showsRetryImageWhenCatalogueIsUnreachable() throws IOException {
        // With the server down, the catalogue call fails; the test expects the retry image and a
        // toast starting with Network Problem: .
        server.shutdown();
        ThemeActivity activity = open();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.retry_img).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_layout).getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network Problem: "));
    }

    @Test
    public void offlineListComesFromCacheAndFailsWithoutIt() {
        // With no active network and nothing cached yet, open shows the retry image and no request
        // reaches the server.
        setOnline(false);
        assertEquals(View.VISIBLE, open().findViewById(R.id.retry_img).getVisibility());
        assertTrue(requests.isEmpty());

        setOnline(true);
        open();
        // The one online open fetched only the catalogue, and that request carried Cache-Control
        // public, max-age=1.
        assertEquals(List.of("/themes.json public, max-age=1"), requests);

        // Offline again, the third open lists all three themes from the response stored by the
        // second open, and the request count does not grow.
        setOnline(false);
        int served = requests.size();
        ThemeActivity offline = open();
        assertEquals(3, recycler(offline).getAdapter().getItemCount());
        assertEquals(View.GONE, offline.findViewById(R.id.retry_img).getVisibility());
        assertEquals(served, requests.size());
    }

    @Test
    public void mixesNativeAdsEveryFivePositions() {
        catalogue = catalogue(20, "t%d.zip");
        ThemeActivity activity = open();
        // Native ads arrive through a callback posted to the main looper, so the count reaches 25,
        // 20 themes plus 5 ads, only after waitFor has idled the looper.
        waitFor(() -> recycler(activity).getAdapter().getItemCount() == 25);

        for (int position = 0; position < 25; position++) {
            // Ads sit where position % 5 == 1, that is 1, 6, 11, 16 and 21; each other row must
            // have a download button.
            boolean ad = position % 5 == 1;
            assertEquals(ad, row(activity, position) instanceof CANativeAdView);
            assertEquals(!ad, row(activity, position).findViewById(R.id.downloadBtn) != null);
        }
    }

    @Test
    public void downloadUnpacksAndAppliesTheTheme() {
        ThemeActivity activity = open();
        // Theme 1's folder t1 does not exist, so the test expects its button to open the download
        // sheet.
        row(activity, 1).findViewById(R.id.downloadBtn).performClick();
        // getRootView climbs from the sheet's download button to the whole dialog content, where
        // the thumbnail and ad container are then looked up.
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.download_btn).getRootView();
        assertTrue(sheet.findViewById(R.id.thumb_img) != null && sheet.findViewById(R.id.ad_container) != null);
        sheet.findViewById(R.id.download_btn).performClick();
        // The Changed toast comes only after the download, unpack and apply have finished off the
        // main thread, so waitFor keeps idling the looper until it shows.
        waitFor(() -> "Changed".equals(ShadowToast.getTextOfLatestToast()));

        File files = context.getFilesDir();
        // After success the archive is unpacked under themes_bapp, the downloaded t1.zip is gone
        // from the files directory, and back.png has been copied there as the current background.
        assertTrue(new File(files, "themes_bapp/t1/back.png").exists());
        assertFalse(new File(files, "t1.zip").exists());
        assertTrue(new File(files, "back.png").length() > 0);
        TextView progress = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.progTV);
        assertEquals("100 %", progress.getText().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // custom_theme holds the absolute path of files/back.png and theme_saved is true, while
        // theme_applied holds the folder name t1.
        assertEquals(new File(files, "back.png").getAbsolutePath(), preferences.getString("custom_theme", null));
        assertTrue(preferences.getBoolean("theme_saved", false));
        assertEquals("t1", Config.getThemeApplied(context));
        assertButton(activity, 1, "Applied", false);
    }

    @Test
    public void applyUsesTheUnpackedFolderAndFreesThePreviousTheme() throws IOException {
        // t0 exists and is applied, and t1 already has its unpacked back.png, so a click on row 1
        // should apply at once without a dialog.
        new File(context.getFilesDir(), "themes_bapp/t0").mkdirs();
        File back = new File(context.getFilesDir(), "themes_bapp/t1/back.png");
        back.getParentFile().mkdirs();
        Files.copy(Paths.get("src/main/res/drawable/apply.png"), back.toPath());
        Config.setThemeApplied(context, "t0");
        ThemeActivity activity = open();

        row(activity, 1).findViewById(R.id.downloadBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("t1", Config.getThemeApplied(context));
        assertTrue(new File(context.getFilesDir(), "back.png").length() > 0);
        assertButton(activity, 1, "Applied", false);
        assertButton(activity, 0, "Apply", true);
        // Only the catalogue fetch reached the server, so no archive was downloaded.
        assertEquals(List.of("/themes.json public, max-age=1"), requests);
    }

    @Test
    public void applyingAThemeWithoutBackgroundKeepsTheCurrentOne() throws IOException {
        // With invalid image data disallowed, BitmapFactory returns null for files it cannot
        // decode; t1 exists but has no back.png, so there is no background to apply.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        new File(context.getFilesDir(), "themes_bapp/t1").mkdirs();
        File current = new File(context.getFilesDir(), "back.png");
        Files.copy(Paths.get("src/main/res/drawable/apply.png"), current.toPath());
        Config.setThemeApplied(context, "t0");
        ThemeActivity activity = open();

        row(activity, 1).findViewById(R.id.downloadBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The existing back.png stays, theme_saved stays unset, t0 stays applied and row 1 still
        // offers Apply.
        assertTrue(current.length() > 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("theme_saved", true));
        assertEquals("t0", Config.getThemeApplied(context));
        assertButton(activity, 1, "Apply", true);
    }

    @Test
    public void failedDownloadClosesTheDialogAndAppliesNothing() {
        // A null zip makes the archive request answer 404.
        zip = null;
        download(open(), 1);

        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("", Config.getThemeApplied(context));
    }

    @Test
    public void unsafeArchivesAndMissingNetworkWriteNothing() throws IOException {
        // The archive's only entry, ../x, names a path one level above the extraction folder; the
        // test expects neither that file nor the t1 folder to appear.
        zip = zip("../x", new byte[]{1});
        download(open(), 1);
        assertFalse(new File(context.getFilesDir(), "x").exists());
        assertFalse(new File(context.getFilesDir(), "themes_bapp/t1").exists());
        assertEquals("", Config.getThemeApplied(context));

        // A themeUrl of ../t1.zip climbs out of the base path; the test checks that no t1.zip
        // appears in the parent of the files directory.
        catalogue = catalogue(3, "../t%d.zip");
        download(open(), 1);
        assertFalse(new File(context.getFilesDir().getParentFile(), "t1.zip").exists());

        // Offline, a download click must send no request at all.
        setOnline(false);
        int served = requests.size();
        download(open(), 2);
        assertEquals(served, requests.size());
    }

    private void download(ThemeActivity activity, int position) {
        // Clearing older toasts lets waitFor stop only on a toast from this download, or right
        // away when the network is off and no toast may come.
        ShadowToast.reset();
        row(activity, position).findViewById(R.id.downloadBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.download_btn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || !Config.hasNetwork(context));
    }

    private static String catalogue(int count, String url) {
        StringBuilder themes = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // The url pattern takes the same index as the name, thumb and folder; each entry after
            // the first is preceded by a comma.
            themes.append(i == 0 ? "" : ",").append(String.format("{\"themeName\":\"Theme %d\",\"themeThumb\":\"t%d.png\","
                    + "\"themeUrl\":\"" + url + "\",\"themeFolderName\":\"t%d\"}", i, i, i, i));
        }
        return "{\"themes\":[" + themes + "]}";
    }

    private static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources writes the end of the archive before its bytes
        // are taken.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content);
        }
        return bytes.toByteArray();
    }

    private void setOnline(boolean online) {
        // A null active network makes Config.hasNetwork return false.
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    static ThemeActivity open() {
        // setup runs create, start and resume; the hidden progress layout shows that the catalogue
        // call has answered, successfully or not, and the final idle runs whatever that answer
        // posted.
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static RecyclerView recycler(ThemeActivity activity) {
        return activity.findViewById(R.id.themes_recycler);
    }

    /** Lays the list out tall enough for every row, then returns the row's view. */
    static View row(ThemeActivity activity, int position) {
        RecyclerView recycler = recycler(activity);
        // The exact 100000-pixel height lets RecyclerView bind every row at once; otherwise
        // off-screen rows would have no holder and itemView would throw. Measuring again also
        // picks up adapter changes since the last layout.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 100000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertButton(ThemeActivity activity, int position, String text, boolean enabled) {
        Button button = row(activity, position).findViewById(R.id.downloadBtn);
        assertEquals(text, button.getText().toString());
        assertEquals(enabled, button.isEnabled());
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for at most 10 seconds, idling the main looper on each pass so
        // callbacks from background threads run; past the deadline the assertion fails with timed
        // out.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Turning the interruption into an AssertionError fails the test instead of going
                // on polling.
                throw new AssertionError(e);
            }
        }
    }
}
