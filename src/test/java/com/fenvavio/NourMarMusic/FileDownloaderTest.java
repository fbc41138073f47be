package com.fenvavio.NourMarMusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private TestServer server;
	private File folder;
	private Services.Receiver receiver;

	@Before
	public void setUp() throws Exception
	{
		Services.resetBroadcasts();
		server = new TestServer();
		// EXTRA_TO_PATH is this folder. The file name comes from the last segment of the URL.
		folder = context.getDir("downloads", Context.MODE_PRIVATE);
		receiver = new Services.Receiver(FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_PROGRESS,
				FileDownloader.ACTION_DOWNLOADED, FileDownloader.ACTION_ERROR, FileDownloader.ACTION_CANCELLED);
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	private Intent request(String path)
	{
		return new Intent(context, FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, server.url(path))
				.putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath());
	}

	@Test
	public void downloadsIntoTheFolderUnderTheUrlsFileName() throws Exception
	{
		// "tag" is an extra the downloader does not define. It is expected to be copied onto the
		// DOWNLOADING and PROGRESS broadcasts.
		Services.start(request("/song.mp3").putExtra("tag", "t1"));

		File song = new File(folder, "song.mp3");
		assertEquals(song.getPath(), receiver.await(FileDownloader.ACTION_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertArrayEquals(TestServer.SONG, Files.readAllBytes(song.toPath()));
		assertEquals("t1", receiver.find(FileDownloader.ACTION_DOWNLOADING).getStringExtra("tag"));
		Intent progress = receiver.find(FileDownloader.ACTION_PROGRESS);
		// The total comes from the server's Content-Length, so for this small file progress and
		// total are both SONG.length.
		assertEquals(TestServer.SONG.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
		assertEquals(TestServer.SONG.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
		assertEquals("t1", progress.getStringExtra("tag"));
	}

	@Test
	public void refusesHttpErrorsUnacceptableTypesAndMissingParameters() throws Exception
	{
		Services.start(request("/missing.mp3"));
		assertNotNull(receiver.await(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
		receiver.received.clear();

		// /page.mp3 is served as "text/html; charset=utf-8". Excluding "text/html" must still
		// refuse it and leave no file behind.
		Services.start(request("/page.mp3").putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
				new ArrayList<>(Arrays.asList("text/html"))));
		assertNotNull(receiver.await(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
		assertFalse(new File(folder, "page.mp3").exists());
		assertNull(receiver.find(FileDownloader.ACTION_DOWNLOADED));
		receiver.received.clear();

		// A null target path fails before any request and gives exactly "Invalid parameters."
		Services.start(request("/song.mp3").putExtra(FileDownloader.EXTRA_TO_PATH, (String) null));
		assertEquals("Invalid parameters.", receiver.await(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void overwriteFalseKeepsAnExistingFile() throws Exception
	{
		File song = new File(folder, "song.mp3");
		// With overwrite false, the "old" content must survive, yet DOWNLOADED is still reported
		// with the path.
		Files.write(song.toPath(), "old".getBytes());

		Services.start(request("/song.mp3").putExtra(FileDownloader.EXTRA_OVERWRITE, false));

		assertEquals(song.getPath(), receiver.await(FileDownloader.ACTION_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertArrayEquals("old".getBytes(), Files.readAllBytes(song.toPath()));
	}

	@Test
	public void cancelStopsTheDownloadAndRemovesThePartialFile() throws Exception
	{
		Intent request = request("/slow.mp3");
		// Not Services.start, because /slow.mp3 blocks until release and the service could not
		// stop itself. A PROGRESS broadcast means the download is part way through.
		ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
		receiver.await(FileDownloader.ACTION_PROGRESS);

		// The cancel goes to the same service instance, matched by the same FROM_URI.
		controller.withIntent(new Intent("com.fenvavio.NourMarMusic.FileDownloader.action.CANCEL", null, context, FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, request.getStringExtra(FileDownloader.EXTRA_FROM_URI))).startCommand(0, 2);
		// The cancel command broadcasts CANCELLED at once. A second CANCELLED is expected once the
		// release lets the blocked transfer end.
		assertNotNull(receiver.find(FileDownloader.ACTION_CANCELLED));
		server.release.countDown();

		Services.await(() -> receiver.received.stream().filter(i -> FileDownloader.ACTION_CANCELLED.equals(i.getAction())).count() == 2);
		assertFalse(new File(folder, "slow.mp3").exists());
		assertNull(receiver.find(FileDownloader.ACTION_DOWNLOADED));
	}
}
