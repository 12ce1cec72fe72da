package com.selvevel.fieldmove.clino.util;

import android.util.Log;

import com.selvevel.fieldmove.clino.exporters.ExportAsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This is a utility class for zipping files.
 */
public class ZipUtils
{
	/**
	 * The size of the memory buffer used when copying a file into the ZIP file.
	 */
	private static final int BUFFER_SIZE = 2048;

	/**
	 * This class is not able to be instantiated.
	 */
	private ZipUtils()
	{
	}

	/**
	 * This method zips the files and saves them to a zip file.
	 * @param files  A list of files to zip.
	 * @param entries  The collection of ZIP entry objects containing the names of each file when included in a ZIP file
	 *                 object.
	 * @param zipFile  The name (with full path) of the zip file.
	 * @param task An asynchronous task used for cancelling the zip action if need be.
	 * @return true if the ZIP file was successfully created.
	 */
	public static boolean compress(ArrayList<String> files, ArrayList<ZipEntry> entries, String zipFile, ExportAsyncTask task)
	{
		// files and entries are paired by index. A length mismatch throws rather than returning
		// false.
		if(files.size() != entries.size())
		{
			throw new IllegalArgumentException("ZipUtils.compress: files and entries must be the same length!");
		}

		String debugTag = "com_selvevel_fieldmove_clino";
		try
		{
			// The ZIP file.
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipFile);
			ZipOutputStream outZipStream = new ZipOutputStream(new BufferedOutputStream(dest));

            byte[] data = new byte[BUFFER_SIZE];
			// Add each file to the ZIP file.
            for(int iFile = 0; (iFile < files.size()) && !cancelled(task); ++iFile)
			{
				String path = files.get(iFile);
				Log.v(debugTag, "ZipUtils.compress - Adding: " + path );
				try
				{
					FileInputStream fileStream = new FileInputStream(path);
					origin = new BufferedInputStream(fileStream, BUFFER_SIZE);
					// Two entries with the same name make putNextEntry throw a ZipException, which
					// is an IOException, and the method returns false.
					outZipStream.putNextEntry(entries.get(iFile));

					// Read bytes until the input stream is exhausted or the task is cancelled.
					int quantum;
					while( !cancelled(task) && ((quantum = origin.read(data, 0, BUFFER_SIZE)) != -1))
                    {
                        outZipStream.write(data, 0, quantum);
                    }
				}
				catch(FileNotFoundException e)
				{
					// A missing source file is skipped before putNextEntry, so it gets no entry
					// and the archive carries on.
					Log.e(debugTag, "ZipUtils.compress() - FILE NOT FOUND: " + path);
				}
				catch(IOException e)
				{
					Log.e(debugTag, "ZipUtils.compress() - IOException!");
					e.printStackTrace();
					// The file is closed even when finishing the ZIP stream fails too.
					try
					{
						outZipStream.close();
					}
					finally
					{
						dest.close();
					}
					return false;
				}
				finally
				{
					if(origin != null)
					{
						origin.close();
					}
				}
			}
			// Close the ZIP stream.
			outZipStream.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private static boolean cancelled(ExportAsyncTask task)
	{
		// A null task means the archive can never be cancelled.
		if(task == null)
		{
			return false;
		}
		return task.isCancelled();
	}
}
