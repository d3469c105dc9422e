package com.altero.pugpig.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPStringUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import host.FreshProcess;

/**
 * Sharing a page as the reader's share button does (ContentViewController.showSharingActionSheet):
 * the three services set up from the app's templates, offered through ShareManager's chooser to
 * the target apps installed; and files handed to other apps through FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    private static final String LONG_TITLE = "Summer festival programme announced: brass bands, a duck race, "
            + "an open-air cinema and fireworks over the meadow";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PagedDocControlEx control;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        Application.initialise(RuntimeEnvironment.getApplication());
        File dir = tmp.newFolder("edition");
        write(new File(dir, "bridge.html"), "<html><body><h1>Bridge</h1><p>Traffic is back.</p></body></html>");
        write(new File(dir, "festival.html"), "<html><head><title>x</title></head><body><h1>Festival</h1>"
                + "<p>Brass bands   and a duck race.</p></body></html>");
        String feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Sunday</title>"
                + "<entry><title>Mill Lane bridge reopens</title><id>bridge</id>"
                + "<summary>The bridge reopened on Saturday.</summary>"
                + "<link rel=\"alternate\" type=\"text/html\" href=\"bridge.html\"/>"
                + "<link rel=\"bookmark\" href=\"https://courier.example/news/bridge\"/></entry>"
                + "<entry><title>" + LONG_TITLE + "</title><id>festival</id>"
                + "<summary>The festival line-up.</summary>"
                + "<link rel=\"alternate\" type=\"text/html\" href=\"festival.html\"/></entry>"
                + "<entry><title>Pictures of the week</title><id>pictures</id>"
                + "<category scheme=\"http://schema.pugpig.com/sharing_mode\" term=\"screenshot\"/>"
                + "<link rel=\"alternate\" type=\"text/html\" href=\"bridge.html\"/></entry>"
                + "</feed>";
        AtomFeed atom = (AtomFeed) new AtomFeed().initWithData(feed.getBytes(StandardCharsets.UTF_8));
        atom.setBaseURL(new File(dir, "feed.xml").toURI().toURL());

        control = new PagedDocControlEx(RuntimeEnvironment.getApplication());
        control.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        control.layout(0, 0, 400, 600);
        control.setDataSource(new AtomFeedDataSource(atom));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A target app: an activity of the package that takes ACTION_SEND of the type. */
    private static void install(String packageName, String mimeType) throws Exception {
        ComponentName activity = new ComponentName(packageName, packageName + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType(mimeType);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** The services as the reader's share button sets them up for the current page. */
    private List<DocumentSharingDelegate> servicesAsTheReaderSetsThemUp() {
        boolean pageHasShareURL = PPDataSourceUtils.shareURLForPageNumber(control.dataSource(), control.pageNumber());
        boolean screenshot = PPDataSourceUtils.shareScreenshotForPageNumber(control.dataSource(), control.pageNumber());
        EmailSharing email = new EmailSharing(control);
        email.setSubjectFormat(PPStringUtils.getLocalizedString("pugpig_sharing_email_subjectformat", ""));
        email.setBodyFormat(PPStringUtils.getLocalizedString(pageHasShareURL
                ? "pugpig_sharing_email_bodyformat_with_shareurl" : "pugpig_sharing_email_bodyformat", ""));
        email.setAttachSnapshot(screenshot);
        FacebookSharing facebook = new FacebookSharing(control);
        facebook.setAttachURL(pageHasShareURL);
        facebook.setAttachSnapshot(screenshot);
        TwitterSharing twitter = new TwitterSharing(control);
        twitter.setTweetFormat(PPStringUtils.getLocalizedString("pugpig_sharing_twitter_tweetformat", ""));
        twitter.setAttachURL(pageHasShareURL);
        twitter.setAttachSnapshot(screenshot);
        return Arrays.<DocumentSharingDelegate>asList(email, facebook, twitter);
    }

    /** Shares through a ShareManager and returns the intents its chooser offers, in order. */
    private List<Intent> share(List<DocumentSharingDelegate> services) {
        ShareManager manager = new ShareManager("Share via");
        for (DocumentSharingDelegate service : services) {
            manager.addSharingService(service);
        }
        manager.share(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        List<Intent> offered = new ArrayList<Intent>();
        if (chooser != null) {
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            offered.add((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT));
            for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
                offered.add((Intent) p);
            }
        }
        return offered;
    }

    @Test
    public void eachServiceSendsThePageFilledIntoItsTemplate() throws Exception {
        install("com.example.mail", "message/rfc822");
        install("com.facebook.katana", "text/plain");
        install("com.twitter.android", "text/plain");
        control.setPageNumber(0, false);

        List<Intent> offered = share(servicesAsTheReaderSetsThemUp());

        assertEquals(3, offered.size());
        Intent email = offered.get(0), facebook = offered.get(1), tweet = offered.get(2);
        assertEquals("com.example.mail", email.getPackage());
        assertEquals("message/rfc822", email.getType());
        assertEquals("Mill Lane bridge reopens", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The bridge reopened on Saturday.\n\nRead more: https://courier.example/news/bridge",
                email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("https://courier.example/news/bridge", facebook.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals("text/plain", tweet.getType());
        assertEquals("Mill Lane bridge reopens - https://courier.example/news/bridge", tweet.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutAShareURLTheEmailCarriesThePageTextAndTheTweetItsClippedTitle() throws Exception {
        install("com.example.mail", "message/rfc822");
        install("com.facebook.katana", "text/plain");
        install("com.twitter.android", "text/plain");
        control.setPageNumber(1, false);

        List<Intent> offered = share(servicesAsTheReaderSetsThemUp());

        String body = offered.get(0).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("The festival line-up.\n\n"));
        assertTrue(body, body.contains("Brass bands"));
        assertFalse("markup is not sent", body.contains("<"));
        assertEquals("", offered.get(1).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(LONG_TITLE.substring(0, 100), offered.get(2).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void onlyInstalledTargetAppsAreOfferedInEachServicesOrder() throws Exception {
        install("com.handmark.tweetcaster", "text/plain");
        install("com.twidroid", "text/plain");
        control.setPageNumber(0, false);
        List<DocumentSharingDelegate> services = servicesAsTheReaderSetsThemUp();

        assertFalse("no mail app", services.get(0).canShare());
        List<Intent> offered = share(services);

        List<String> targets = new ArrayList<String>();
        for (Intent i : offered) {
            targets.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getPackage());
        }
        assertEquals(Arrays.asList("com.twidroid.activity.PluginShareFacebook", "com.twidroid.activity.SendTweet",
                "com.handmark.tweetcaster"), targets);

        // A page control without pages has nothing to share.
        control.setDataSource(null);
        assertTrue(share(servicesAsTheReaderSetsThemUp()).isEmpty());
    }

    @Test
    public void aPageSharedAsAScreenshotAttachesASnapshotOtherAppsCanRead() throws Exception {
        install("com.example.mail", "message/rfc822");
        control.setPageNumber(2, false);
        final Bitmap snapshot = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        SinglePanePartitioning panes = new SinglePanePartitioning();
        control.setPaneManager(panes);
        panes.setSnapshotForPaneNumber(snapshot, 2, control.orientationForSize(new Size(400, 600)));
        control.setImageStore(new DocumentImageStore() {
            public Bitmap imageForPageNumber(int pageNumber, String variant) {
                return pageNumber == 2 ? snapshot : null;
            }

            public void releaseMemory() {
            }
        });

        Intent email = share(servicesAsTheReaderSetsThemUp()).get(0);

        Uri uri = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://uk.co.talletor.stokethesentinel.filesharing/snapshot.png", String.valueOf(uri));
        assertTrue((email.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            Bitmap read = BitmapFactory.decodeStream(in);
            assertEquals(40, read.getWidth());
        }
    }

    @Test
    public void aFileHandedOutByFileProviderReadsBackByItsContentUri() throws Exception {
        File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "editions/sunday/front page.html");
        page.getParentFile().mkdirs();
        write(page, "<p>Front page</p>");

        Uri uri = FileProvider.externalUriForURL(page.toURI().toURL());
        assertNotNull(uri);
        assertEquals("content", uri.getScheme());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertEquals("<p>Front page</p>", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }

        // Opening the file outside the app hands out the same URI, readable by the viewer.
        assertTrue(Application.openURL(page.toURI().toURL()));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(uri, view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Files outside the app's storage are not handed out, nor reached by climbing out of it.
        File outside = tmp.newFile("private.txt");
        assertNull(FileProvider.externalUriForURL(outside.toURI().toURL()));
        File files = RuntimeEnvironment.getApplication().getFilesDir().getCanonicalFile();
        Uri climbing = uri.buildUpon().path("files/" + files.toPath().relativize(outside.getCanonicalFile().toPath())).build();
        try {
            RuntimeEnvironment.getApplication().getContentResolver().openInputStream(climbing);
            throw new AssertionError("read outside the app's storage");
        } catch (FileNotFoundException expected) {
        }
    }
}
