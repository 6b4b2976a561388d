/*
 * Drives the "pdf" navigation handler end to end against the feed server that FeedServerTest
 * provides. Navigation starts a FragmentHostActivity, which downloads the served PDF into the
 * download directory and then shows a launch button. The test checks that the saved bytes equal
 * the bundled resource, that the progress view is hidden and that the title is the URL. It then
 * checks the view intent a click starts, and that when no app can take that intent the click shows
 * an error toast and closes the screen.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppTestSupport.launch;
import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.PathUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import feedserver.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class PdfTest extends FeedServerTest {

    @Test
    public void pdfHandlerDownloadsTheDocumentAndHandsItToAViewer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = launch();
        // Navigation is only issued once the main activity has finished initializing.
        waitFor(() -> main.initialized);
        // The same relative path is read from FeedServer's resources further down, so the download
        // can be compared byte for byte.
        String url = server.getBase() + "/files/K6M7QS/guide.pdf";
        NavigationHandler.navigate("pdf", url, main);

        Intent host;
        // Other activities may already be queued from the launch, so the queue is drained until
        // the FragmentHostActivity intent comes up; if it never does, getNextStartedActivity
        // returns null and the loop fails with a NullPointerException.
        do {
            host = shadowOf(app).getNextStartedActivity();
        } while (!host.getComponent().getClassName().equals(FragmentHostActivity.class.getName()));
        // Robolectric only records the started intent, so the screen is built from it here;
        // setup() takes it through create, start and resume.
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class, host).setup().get();
        Button button = activity.findViewById(R.id.pdf_launch);
        // The button becoming visible is the signal that the download has finished, so the file
        // checks below only run after it.
        waitFor(() -> button.getVisibility() == View.VISIBLE);

        byte[] served;
        try (InputStream in = FeedServer.class.getResourceAsStream("data/K6M7QS/guide.pdf")) {
            served = in.readAllBytes();
        }
        assertArrayEquals(served, Files.readAllBytes(new File(PathUtil.getDownloadDirectory(), "download.pdf").toPath()));
        assertEquals(View.GONE, activity.findViewById(R.id.pdf_downloading).getVisibility());
        assertEquals(url, activity.getTitle().toString());

        button.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The data is a content URI under the app's provider authority rather than a file path,
        // which is why the read-grant flag is checked next.
        assertEquals("com.lanmetra.thechurchapp.intend.provider", view.getData().getAuthority());
        // The flag is tested as a bit, so other flags may be set as well.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // with no viewer installed (Robolectric then refuses unresolved intents) the screen closes
        shadowOf(app).checkActivities(true);
        button.performClick();
        assertEquals(app.getString(R.string.error_cannot_handle_pdf), ShadowToast.getTextOfLatestToast());
        // Besides the toast, the screen finishes itself when no viewer can be started.
        assertTrue(activity.isFinishing());
    }
}
