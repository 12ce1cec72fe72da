/*
 * Copies the bundled help PDF from the app's assets into a folder on external storage, once per
 * help version. onPreExecute runs first on the calling thread: it reads the stored help version,
 * makes sure the target folder exists, and cancels the task when no copy is needed or the folder
 * can't be made. doInBackground then finds the asset, removes any older copy, streams the bytes
 * across and records the current version in private preferences. The version is saved only after a
 * successful copy. onPostExecute deletes the target file whenever the background step reported
 * failure.
 */
package com.selvevel.fieldmove.clino.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.selvevel.fieldmove.clino.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HelpWriterAsyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Raising this number makes every install with a lower stored version overwrite its existing
     * help file on the next run.
     */
    private static final int CURRENT_HELP_VERSION = 3;
    private static final String HELP_ASSET_FILE = "help.pdf";
    private static final String TAG = "com_selvevel_fieldmove_clino_helpWriterAsyncTask";
    private File m_helpFile = null;
    private SharedPreferences m_privatePrefs = null;
    private boolean m_upgradeHelp = false;
    private Context m_context = null;

    public HelpWriterAsyncTask(Context appContext) {
        m_context = appContext;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        m_privatePrefs = m_context.getSharedPreferences("prefs_private", Context.MODE_PRIVATE);
        int storedHelpVersion = m_privatePrefs.getInt("prefs_private_help_version", 0);
        // For example, a stored version of 2, or 0 when none was ever written, gives true here,
        // while 3 gives false.
        m_upgradeHelp = storedHelpVersion < CURRENT_HELP_VERSION;

        File fieldMoveDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + m_context.getString(R.string.field_move));
        if (!fieldMoveDirectory.exists()) {
            final boolean wasSuccessful = fieldMoveDirectory.mkdirs() && fieldMoveDirectory.isDirectory();
            if (!wasSuccessful) {
              Log.e(TAG, "Failed to write help file!");
                // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the cleanup
                // in onPostExecute does not run on this path.
                cancel(true);
            }
        }

        m_helpFile = new File(fieldMoveDirectory, m_context.getString(R.string.help_file_name));
        // An existing file is kept unless its version is out of date; in that case the task
        // cancels rather than copying the same content again.
        if (m_helpFile.exists() && !m_upgradeHelp) {
            Log.w(TAG, "Help file already exists");
            cancel(true);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (!PathHandler.isExternalStorageWritable()) {
          Log.e(TAG, "External storage is not writable!");
            return false;
        }

        final AssetManager assets = m_context.getAssets();
        String[] assetList = null;
        try {
            assetList = assets.list("");
        }
        catch (IOException exc) {
            Log.e(TAG, exc.getMessage());
            return false;
        }

        if (assetList == null || assetList.length == 0) {
            Log.e(TAG, "No assets!");
            return false;
        }

        String helpAssetFile = null;
        for (String assetFile : assetList) {
            // Matching is by substring, so the first root asset whose name contains the help name
            // is used, in the order list returns them.
            if (assetFile.contains(HELP_ASSET_FILE)) {
                helpAssetFile = assetFile;
                break;
            }
        }

        if (TextUtils.isEmpty(helpAssetFile)) {
            Log.e(TAG, "Unable to find asset: " + HELP_ASSET_FILE);
            return false;
        }

        FileOutputStream output = null;
        InputStream input = null;
        try {
            if (m_upgradeHelp) {
                Log.i(TAG, "Upgrading help.");
                // The old copy is removed before rewriting. A failed delete returns false and
                // leaves the stored version unchanged, so the upgrade is tried again on a later
                // run.
                if (m_helpFile.exists() && !m_helpFile.delete()) {
                  Log.e("com_selvevel_fieldmove_clino", "Failed to delete previous help version");
                    return false;
                }
            }
            input = assets.open(helpAssetFile);
            output = new FileOutputStream(m_helpFile);
            copyFile(input, output);
        }
        catch (IOException exc) {
          Log.e("com_selvevel_fieldmove_clino", "Failed to copy help file: " + exc.getMessage());
            return false;
        }
        finally {
            // Both streams are closed whether or not the copy succeeded, and a failure while
            // closing also counts as a failed copy.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            }
            catch (IOException exc) {
              Log.e("com_selvevel_fieldmove_clino", exc.getMessage());
                return false;
            }
        }

        PathHandler.notifyFileSystemChanged(m_context, m_helpFile);

        // This is written last, so any earlier return keeps the old version number and a later run
        // repeats the copy.
        m_privatePrefs.edit().putInt("prefs_private_help_version", CURRENT_HELP_VERSION).apply();

        return true;
    }

    private void copyFile(InputStream input, OutputStream output) throws IOException {
        // Copies in 1024-byte chunks. read returns -1 at end of stream, and only the len bytes
        // actually read are written, so a short final chunk is not padded.
        byte[] buf = new byte[1024];
        int len;
        while ((len = input.read(buf)) != -1) {
            output.write(buf, 0, len);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        if (success) {
          Log.i(TAG, "Copied help file successfully");
        }
        else {
            // On failure the target is deleted, so a partly written file is not left behind.
            m_helpFile.delete();
        }
    }
}
