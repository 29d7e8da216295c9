/*
 * Checks what FileDownloader broadcasts when a download fails, when it is cancelled and when a
 * cancel names another download, using a StubServer as the remote host. The receiver stores only
 * the last dot-separated part of each action, such as "ERROR", in order. The simple cases call
 * onHandleIntent directly on the test thread. The cancel test goes through startCommand, so the
 * download runs on the service's worker thread while the test sends the cancel.
 */
package com.mivorio.dev704580.app868486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev704580.app868486.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * FileDownloader's answers for a failed and a cancelled download: nothing is left at the target.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<String>();
    private StubServer stub;
    private File target;

    @Before
    public void setUp() throws Exception
    {
        stub = new StubServer(0).start();
        target = new File(app.getCacheDir(), "download.mp3");
        IntentFilter filter = new IntentFilter(FileDownloader.ACTION_DOWNLOADED);
        filter.addAction(FileDownloader.ACTION_ERROR);
        filter.addAction(FileDownloader.ACTION_CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps only the text after the last dot, so the asserts compare short names such
                // as "DOWNLOADED".
                answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        stub.stop();
    }

    /**
     * Builds a download from the stub's URL plus path to the shared target file. With no
     * unacceptable types given, it sends an empty list.
     */
    private Intent request(String path, String... unacceptable)
    {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, stub.url() + path);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath());
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<String>(Arrays.asList(unacceptable)));
        return intent;
    }

    @Test
    public void failedDownloadsAnswerError()
    {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onHandleIntent(request("tracks/missing.mp3"));
        // The unacceptable list names audio/mpeg. The test expects this request to fail just like
        // the missing file does.
        downloader.onHandleIntent(request("tracks/remote_tone.mp3", "audio/mpeg"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("ERROR", "ERROR"), answers);
        assertFalse(target.exists());
        // The ".part" file next to the target must not be left behind either.
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception
    {
        // The server holds its answer until the cancel has been sent.
        final CountDownLatch cancelSent = new CountDownLatch(1);
        // A 64 KiB body, sent only after the latch opens.
        final byte[] body = new byte[64 * 1024];
        stub.handle("/slow.mp3", exchange -> {
            try
            {
                // Holds the response until the test has sent the cancel, so the cancel reaches a
                // transfer that is still in progress. An interrupt here is ignored.
                cancelSent.await();
            }
            catch (InterruptedException ignore)
            {
            }
            StubServer.respond(exchange, 200, "audio/mpeg", body);
        });
        Intent download = request("slow.mp3");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, download).create();
        // Polls up to 500 times every 10 ms, about five seconds, for the worker to set
        // progressListener.
        controller.startCommand(0, 1);
        // The worker thread is in the transfer once it has its progress listener.
        for (int i = 0; i < 500 && controller.get().progressListener == null; i++)
        {
            Thread.sleep(10);
        }

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, stub.url() + "slow.mp3");
        controller.withIntent(cancel).startCommand(0, 2);
        // The response is released only after the cancel command has been delivered.
        cancelSent.countDown();
        // The main looper must run for the local broadcasts to arrive, so the loop idles it while
        // waiting up to about five seconds for two answers.
        for (int i = 0; i < 500 && answers.size() < 2; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("CANCELLED", answers.get(0));
        assertFalse(answers.contains("DOWNLOADED"));
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void aCancelForAnotherDownloadLeavesTheRunningOne() throws Exception
    {
        // Both intents run in order on the test thread. The cancel names other.mp3, so the only
        // answer is DOWNLOADED and the file stays in place.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, stub.url() + "other.mp3");
        downloader.onHandleIntent(request("tracks/remote_tone.mp3"));
        downloader.onHandleIntent(cancel);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("DOWNLOADED"), answers);
        assertTrue(target.exists());
    }
}
