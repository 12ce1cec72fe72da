/*
 * Shows a list of export formats and starts an ExportAsyncTask for the chosen one. The row index
 * is mapped to an ExportType; KMZ is only offered to pro users, and an unknown row or a non-pro
 * KMZ choice just cancels the dialog. The cancel button closes the dialog without exporting.
 */
package com.selvevel.fieldmove.clino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.exporters.ExportAsyncTask;
import com.selvevel.fieldmove.clino.model.ModelManager;

public class ExportDialogFragment extends DialogFragment{
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState){

    // Construct the alert dialog builder:
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setIcon(R.drawable.ic_export);
    builder.setTitle(R.string.export);
    // Row positions in R.array.export_options are mapped by index: 0 is CSV, 1 is MVE, 2 is KMZ.
    builder.setItems(R.array.export_options, new DialogInterface.OnClickListener(){
      @Override
      public void onClick(DialogInterface dialogInterface, int i){

        // Instantiate an ExportAsyncTask:
        ExportAsyncTask.ExportType type = ExportAsyncTask.ExportType.CSV;
        switch (i){

          case 0:
            type = ExportAsyncTask.ExportType.CSV;
            break;
          case 1:
            type = ExportAsyncTask.ExportType.MVE;
            break;
          case 2:
            // Without pro status, the KMZ row cancels the dialog and no task is created.
            if (ModelManager.INSTANCE.isPro()){
              type = ExportAsyncTask.ExportType.KMZ;
            }else {
              dialogInterface.cancel();
              return;
            }

            break;
          default:
            dialogInterface.cancel();
            return;
        }
        // The task receives the activity, the fragment manager and the type; the dialog is closed
        // before the task is run.
        ExportAsyncTask exportAsyncTask = new ExportAsyncTask(getActivity(), getFragmentManager(), type);
        dialogInterface.dismiss();
        exportAsyncTask.execute();
      }
    });
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
      @Override
      public void onClick(DialogInterface dialog, int which){
        dialog.cancel();
      }
    });
    return builder.create();
  }
}
