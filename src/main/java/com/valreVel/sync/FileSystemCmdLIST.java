/*
 * Returns an XML listing that XmlUtility builds from the app storage directory, gzip-compressed
 * when the first Accept-Encoding header mentions gzip. The whole document is written into memory
 * and then sent as a byte entity with the matching content encoding. XmlFile is an in-memory
 * directory node whose children are added by hand rather than read from disk, and
 * getDirectoryForRelativePath builds chains of such nodes. A token is required.
 */
package com.valreVel.sync;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HttpContext;

import unnamed.FileUtils;

public class FileSystemCmdLIST {

	/**
	 * Keeps children both in insertion order, which listFiles returns, and by name for lookup; a
	 * second child with the same name is added to the list, but the map keeps only the later one.
	 */
	static class XmlFile extends File {
		ArrayList<File> list = null;
		HashMap<String, File> map = null;

		public XmlFile(String s) {
			super(s);
			list = new ArrayList<File>();
			map = new HashMap<String, File>();
		}

		public void addFile(File file) {
			list.add(file);
			map.put(file.getName(), file);
		}

		public File getFile(String s) {
			return map.get(s);
		}

		@Override
		public File[] listFiles() {
			return list.toArray(new File[list.size()]);
		}
	}

	public static boolean supportsMethod(String method) {
		return method.equals("GET");
	}

	private static XmlFile getDirectoryForRelativePath(XmlFile parent, String path) {
		// Every component except the last is treated as a directory and created if it is missing;
		// for example, "a/b/c.txt" returns the node for root/a/b, creating a and a/b on the way.
		String[] components = path.split(File.separator);

		XmlFile d = parent;
		for (int i = 0; i < components.length - 1; i++) {
			String name = components[i];
			XmlFile subfile = (XmlFile) d.getFile(name);
			if (subfile == null) {
				subfile = new XmlFile(d.getPath() + File.separator + name);
				d.addFile(subfile);
				d = subfile;
			} else {
				d = subfile;
			}
		}
		return d;
	}

	public static void execute(HttpRequest request, HttpResponse response, HttpContext context, boolean isAuthenticated) {

		Header[] gzipHeaders = request.getHeaders("Accept-Encoding");
		boolean canGZIP = false;
		if (gzipHeaders != null && gzipHeaders.length > 0) {
			Header firstHeader = gzipHeaders[0];
			if (firstHeader != null) {
				String headerValue = firstHeader.getValue();
				// This is a substring match, so any header value that contains "gzip" turns on
				// compression.
				if (headerValue != null && headerValue.indexOf("gzip") != -1) {
					canGZIP = true;
				}
			}
		}

		SyncService service = (SyncService) context.getAttribute("service");
		Context applicationContext = service.getApplicationContext();

		service.onRequestStart(context);

		File file;

		file = FileUtils.getAppStorageDir(applicationContext);

		{
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				OutputStream outputStream = out;
				GZIPOutputStream gzipOutputStream = null;

				if (canGZIP) {
					try {
						gzipOutputStream = new GZIPOutputStream(out);

						outputStream = gzipOutputStream;
					} catch (IOException e) {
						Log.e("FileSystemCmdLIST", "gzip error", e);
						// If the gzip stream can't be opened, the listing is sent uncompressed.
						canGZIP = false;
					}
				}

				try {
					XmlUtility.writeDocument(file, outputStream);
				} catch (Exception e) {
					Log.e("FileSystemCmdLIST", "error writing xml", e);
					if (gzipOutputStream != null) {
						try {
							// The gzip stream is closed on failure too, so its deflater is
							// released before the 500 is sent.
							gzipOutputStream.close();
						} catch (IOException closeException) {
							Log.e("FileSystemCmdLIST", "error closing stream");
						}
					}
					response.setStatusCode(500);
					response.setReasonPhrase("Problem encoding XML result");
					return;
				}

				byte[] xmlBytes;
				try {
					if (canGZIP) {
						// Closing the gzip stream writes its trailer into out, which is why the
						// bytes are taken only after this call.
						gzipOutputStream.close();
					}
					xmlBytes = out.toByteArray();
				} catch (IOException e) {
					Log.e("FileSystemCmdLIST", "error getting xml bytes", e);
					response.setStatusCode(500);
					response.setReasonPhrase("Problem writing XML result");
					return;
				} finally {
					try {
						out.close();
					} catch (IOException e) {
						Log.e("FileSystemCmdLIST", "error closing stream");
					}
				}

				ByteArrayEntity entity = new ByteArrayEntity(xmlBytes);
				entity.setContentType("text/xml; charset=UTF-8");
				if (canGZIP) {
					// Content-Encoding is set only when compression actually happened, so if the
					// gzip stream failed to open, the XML goes out plain without this header.
					entity.setContentEncoding("gzip");
				}
				response.setEntity(entity);
			}
		}

		response.setStatusCode(200);
	}

	public static boolean requiresAuthentication() {
		return true;
	}

}
