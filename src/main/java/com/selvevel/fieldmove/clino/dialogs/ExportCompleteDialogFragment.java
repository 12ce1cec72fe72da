/*
 * Offers the result of an export: shareFiles builds a send intent for the exported files, with a
 * MIME type chosen by export type, and stores it together with that type. onCreate takes the
 * current project and, on recreation, restores both fields from the saved state. onCreateDialog
 * needs a non-null type. It shows the project folder path with a Yes button that closes the
 * dialog, and adds a Share button that opens a chooser only when an intent was stored.
 */
package com.selvevel.fieldmove.clino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.exporters.ExportAsyncTask;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;

import java.io.File;
import java.util.ArrayList;

/**
 * Shown after an export finishes: it reports the project folder and can offer a share button. The
 * share intent and export type are set only through shareFiles and live in fields, which the saved
 * state carries over a recreation.
 */
public class ExportCompleteDialogFragment extends DialogFragment{

  // --------------------------------------------------------------------------------------------
  // Private variable(s):
  // --------------------------------------------------------------------------------------------
  private Project m_project;
  /**
   * Null means the dialog gets no Share button.
   */
  private Intent m_shareIntent = null;
  /**
   * Must be set by onCreateDialog, through shareFiles, setExportType or the restored state, or
   * that method throws.
   */
  private ExportAsyncTask.ExportType m_type;

  // --------------------------------------------------------------------------------------------
  // Public static method(s)
  // --------------------------------------------------------------------------------------------
  public static ExportCompleteDialogFragment shareFiles(File[] files, ExportAsyncTask.ExportType type){
    ExportCompleteDialogFragment dialogFragment = new ExportCompleteDialogFragment();
    Intent intent = new Intent();

    // Compile an ArrayList<Uri> for sharing
    if (files != null && files.length>0){
      // A single file is shared with ACTION_SEND, several with ACTION_SEND_MULTIPLE:
      if (files.length == 1){
        intent.setAction(Intent.ACTION_SEND);
        // One file goes as a single Uri extra; several go as an ArrayList of Uris under the same
        // EXTRA_STREAM key, which ACTION_SEND_MULTIPLE expects.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(files[0]));
      }else {
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> fileUris = new ArrayList<>();
        for (File file : files) {
          fileUris.add(Uri.fromFile(file));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
      }

      switch (type){
        case CSV:
          intent.setType("text/csv");
          break;
        case KMZ:
          intent.setType("application/vnd.google-earth.kmz");
          break;
        case MVE:
          intent.setType("application/zip");
          break;
        default:
          intent.setType("*/*");
      }


      // Attach the intent to the dialog frag:
      dialogFragment.setShareIntent(intent);
      dialogFragment.setExportType(type);
    }else {
      Log.w("com_selvevel_fieldmove_clino", "ExportCompleteDialogFragment.shareFiles: invalid File[]");
    }
    return dialogFragment;
  }

  // --------------------------------------------------------------------------------------------
  // Public, overridden method(s):
  // --------------------------------------------------------------------------------------------
  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    // Get a reference to the project:
    m_project = ModelManager.INSTANCE.project();
    // On first creation the fields come from shareFiles; after a recreation they are restored from
    // the bundle written in onSaveInstanceState.
    if (savedInstanceState != null){
      m_shareIntent = savedInstanceState.getParcelable("share_intent");
      m_type = (ExportAsyncTask.ExportType) savedInstanceState.getSerializable("export_type");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState){
    super.onSaveInstanceState(outState);
    // The intent is stored as a Parcelable and the enum type as a Serializable; both may be null
    // and are read back with the same keys.
    outState.putParcelable("share_intent", m_shareIntent);
    outState.putSerializable("export_type", m_type);
  }

  // --------------------------------------------------------------------------------------------
  // Public method(s):
  // --------------------------------------------------------------------------------------------
  public void setExportType(ExportAsyncTask.ExportType type){
    // Null is rejected here, the same condition onCreateDialog checks for.
    if (type == null) {
      throw new IllegalArgumentException("ExportType cannot be null!");
    }
    m_type = type;
  }

  // --------------------------------------------------------------------------------------------
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState){

    if (m_type == null){
      throw new IllegalArgumentException("ExportType cannot be null!");
    }

    // Instantiate the message string:
    String message_text = getResources().getString(R.string.export_message_1);
    // The message ends with the project folder path plus a trailing separator.
    message_text += "\n\n" + m_project.path() + File.separator;

    // Construct the alert dialog:
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.project_exported)
           .setIcon(R.drawable.ic_export)
           .setMessage(message_text)
           .setCancelable(false)
           .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
              @Override
              public void onClick(DialogInterface dialogInterface, int i){
                dialogInterface.dismiss();
              }
            }
           );

    // If a share intent has been set, add a negative button linking to that:
    if (m_shareIntent != null){
      // Share sits in the negative-button slot, the only button left beside Yes.
      builder.setNegativeButton(R.string.share, new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialogInterface, int i){
          // Lets the receiving app read the file Uris; addFlags ORs into the existing flags, so
          // repeated taps leave the same set.
          m_shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          startActivity(Intent.createChooser(m_shareIntent, getActivity().getText(R.string.share_with)));
        }
      });
    }

    return builder.create();
  }

  // --------------------------------------------------------------------------------------------
  // Private method setter(s):
  // --------------------------------------------------------------------------------------------
  private void setShareIntent(Intent intent){

    // Private: only shareFiles sets the intent, so callers cannot attach one without also setting
    // a type.
    m_shareIntent = intent;
  }
}
