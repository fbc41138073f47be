/*
 * Opens an HTTP connection to the URL, rejects non-2xx responses and listed content types, then
 * copies the body into the file while reporting progress to the callback, which can cancel. The
 * connection is disconnected on every path, and a partly written or cancelled file is deleted.
 */
package com.fenvavio.NourMarMusic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file, telling a callback how far it has got.
 */
public final class Downloader
{
	public interface DownloadCallback
	{
		int getBufferSize();

		void setTotalBytes(long totalBytes);

		/**
		 * @return true when the download is cancelled.
		 */
		boolean onProgress(long currentBytes);
	}

	public static void download(String fromUri, File to, String acceptHeader,
			Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		connection.setInstanceFollowRedirects(true);
		if (acceptHeader != null)
		{
			connection.setRequestProperty("Accept", acceptHeader);
		}
		boolean writing = false;
		boolean complete = false;
		try
		{
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
			}
			String mimeType = connection.getContentType();
			if (mimeType != null && unacceptableMimeTypes != null)
			{
				// Parameters are cut off and the case is folded, so "Audio/MPEG; charset=x"
				// becomes "audio/mpeg"; the listed types must be lowercase to match.
				mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptableMimeTypes.contains(mimeType))
				{
					throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
				}
			}
			// getContentLengthLong gives -1 when the length is unknown.
			callback.setTotalBytes(connection.getContentLengthLong());

			boolean cancelled = false;
			writing = true;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to))
			{
				byte[] buffer = new byte[8192];
				long currentBytes = 0;
				long reportedBytes = 0;
				int count;
				while (!cancelled && (count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
					currentBytes += count;
					// A report is sent each time at least getBufferSize bytes have arrived since
					// the last one; with 100000 and full 8192-byte reads, the first report comes
					// at 106496 bytes.
					if (currentBytes - reportedBytes >= callback.getBufferSize())
					{
						reportedBytes = currentBytes;
						cancelled = callback.onProgress(currentBytes);
					}
				}
				// A final report covers the remainder unless the last report already reached the
				// end.
				if (!cancelled && reportedBytes != currentBytes)
				{
					cancelled = callback.onProgress(currentBytes);
				}
			}
			complete = !cancelled;
		}
		finally
		{
			connection.disconnect();
			// An existing file is left alone when the request fails before output is opened; once
			// writing has started, any exception or a cancellation deletes the file.
			if (writing && !complete)
			{
				to.delete();
			}
		}
	}
}
