package com.selvevel.fieldmove.clino.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.Constants;
import com.selvevel.fieldmove.clino.FieldMoveModel;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.util.AsyncDrawable;
import com.selvevel.fieldmove.clino.util.BitmapWorkerTask;
import com.selvevel.fieldmove.clino.util.LocationUtils;
import com.selvevel.fieldmove.clino.util.PathHandler;
import com.selvevel.widget.ButtonCompass;
import com.selvevel.widget.util.OrientationListener;

import java.io.File;

/**
 * Edits a comment and can take or preview a photo for it. Everything is read from and written back
 * through the callback, which must be set before the dialog is created.
 */
public class CommentDialogFragment extends DialogFragment {
  public interface CommentDialogCallback {
    // sentinel value to denote no photo has been taken.
    Uri INVALID_URI = null;
    // sentinel value to denote we are editing a comment on an existing station
    Uri SHOW_COMMENT_ONLY = Uri.EMPTY;
    /**
     * -1 lies outside the 0 to 360 range that is shown as a bearing, so it cannot be mistaken for
     * a measured heading.
     */
    float INVALID_HEADING = -1.0f;

    String comment();

    void setComment(String comment);

    Uri photoUri();

    void setPhotoUri(Uri uri);

    float heading();

    void setPhotoHeading(float azimuth);
  }

  private ModelManager m_modelManager;
  private FieldMoveModel m_model;
  private CommentDialogCallback m_callback;

  private EditText m_comments;
  private ButtonCompass m_buttonCompass;
  private ViewStub m_imageViewStub;
  private View m_imagePreview;
  private ImageView m_imageView;

  private OrientationListener m_orientationListener;

  private Uri m_photoUri = CommentDialogCallback.INVALID_URI;
  private File m_photoFile = null;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Verify that the host activity implements the callback interface
    try {
      // Instantiate the appropriate communication with the Activity so the Model can be manipulated
      m_model = (FieldMoveModel) activity;
    }
    catch (ClassCastException e) {
      // The activity doesn't implement the expected interface, throw exception
      throw new ClassCastException(activity.toString() + " must implement FieldMoveModel");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    m_modelManager = ModelManager.INSTANCE;

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View v = inflater.inflate(R.layout.dialog__comment, null);

    Button saveButton = v.findViewById(R.id.save_button);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        m_callback.setComment(m_comments.getText().toString());
        // A photo taken in this dialog goes with the next datum, at the heading its compass shows.
        if (m_orientationListener != null) {
          m_callback.setPhotoUri(m_photoUri);
          m_callback.setPhotoHeading(m_buttonCompass.getBearing());
        }
        dismiss();
      }
    });

    ImageButton cameraButton = v.findViewById(R.id.camera_button);
    cameraButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // create Intent to take a picture and return control to the calling application
        // need to tell built in camera app where to save our photo
        m_photoFile = PathHandler.getOutputJPEGFile(m_modelManager.project());
        // m_photoUri takes the new photo only when the camera returns it, so a cancel keeps the shown one.
        if (PathHandler.getOutputImageFileUri(m_photoFile) == CommentDialogCallback.INVALID_URI) {
          // no output location is available for the photo
          return;
        }

        // we must provide a FileProvider URI rather than a file:// URI
        // this URI must not be null
        Uri outputFileUri = m_modelManager.pathHandler().getOutputImageFileProviderUri(m_photoFile);
        if (outputFileUri == null) {
          return;
        }
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // caller is giving the camera app permission to write to this URI.
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

        // must have (at the least): FLAG_GRANT_READ_URI_PERMISSION
        intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The write grant is what lets the camera app save into the provider URI.
        intentCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // request code 4: take picture
        startActivityForResult(intentCamera, 4);

      }
    });

    Button discardButton = v.findViewById(R.id.discard_button);
    discardButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // the null will signify the delete operation
        m_callback.setComment(null);
        dismiss();
      }
    });

    // inflating the view stub will load the image view, which requires extra memory and 
    // can take a long time. In many cases, we are just editing the comments field, so we
    // inflate the image view when necessary.
    m_imageViewStub = v.findViewById(R.id.image_view_stub);
    // These are compared by reference with ==, so the callback must return the exact constants:
    // null for no photo, and the Uri.EMPTY instance itself for comment-only editing.
    m_photoUri = m_callback.photoUri();
    if (m_photoUri == CommentDialogCallback.SHOW_COMMENT_ONLY) {
      // we are editing a comment on a station, so do not allow users to take a photo.
      cameraButton.setVisibility(View.GONE);
    }
    else if (m_photoUri != CommentDialogCallback.INVALID_URI) {
      showImagePreview();
    }

    m_comments = v.findViewById(R.id.comments);
    String commentText = m_callback.comment();
    // A null comment is shown as empty text.
    m_comments.setText(commentText == null ? "" : commentText);

    builder.setView(v);
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });

    Dialog dialog = builder.create();

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      // automatically displays the keyboard when the dialog is created.
      @Override
      public void onShow(DialogInterface dialog) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
      }
    });

    return dialog;
  }

  @Override
  public void onResume() {
    super.onResume();

    // The listener exists only after a preview was shown for a photo with no heading. Sensor
    // updates stop in onPause and resume here.
    if (m_orientationListener != null) {
      m_orientationListener.requestUpdates();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    if (m_orientationListener != null) {
      m_orientationListener.stopUpdates();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_CANCELED) {
      return;
    }

    // request code 4: take picture
    if (requestCode == 4 && resultCode != Activity.RESULT_CANCELED) {
      m_photoUri = PathHandler.getOutputImageFileUri(m_photoFile);
      showImagePreview();
    }
  }

  private final View.OnClickListener m_previewClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (m_photoUri == CommentDialogCallback.INVALID_URI) {
        return;
      }

      // the task of displaying a picture is handled by another application, which gets a
      // FileProvider URI as the camera does: a file:// URI may not leave the app
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setDataAndType(m_modelManager.pathHandler().getOutputImageFileProviderUri(new File(m_photoUri.getPath())), "image/*");
      // The read grant lets the viewer app open the photo through its URI.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      startActivity(intent);
    }
  };

  /**
   * Shows a preview of the image in m_imageView.
   *
   * @return true on success. False if no preview is currently available
   */
  private boolean showImagePreview() {
    if (m_photoUri == CommentDialogCallback.INVALID_URI) {
      return false;
    }

    // The stub leaves the layout once inflated, so a later photo reuses the preview it gave.
    View v = m_imagePreview != null ? m_imagePreview : (m_imagePreview = m_imageViewStub.inflate());

    m_imageView = v.findViewById(R.id.image_view);
    m_imageView.setOnClickListener(m_previewClickListener);

    m_buttonCompass = v.findViewById(R.id.buton_compass);
    // Only the callback's own photo has a recorded heading; one just taken has none yet.
    float azimuth = m_photoUri == m_callback.photoUri() ? m_callback.heading() : CommentDialogCallback.INVALID_HEADING;
    // With no recorded heading, a live compass is attached so the heading can be measured now.
    // Declination is applied only when the model reports a valid one.
    if (azimuth == CommentDialogCallback.INVALID_HEADING) {
      m_orientationListener = new OrientationListener(getActivity());
      // a preview reused from a photo with a recorded heading shows the compass, not that heading
      m_buttonCompass.setVisibility(View.VISIBLE);
      v.findViewById(R.id.image_bearing).setVisibility(View.INVISIBLE);

      float magneticDeviation = m_model.declination();
      if (LocationUtils.isValidDeclination(magneticDeviation)) {
        // this viewpoint is at an approximate location, so update the ButtonCompass with the magnetic
        // field deviation at this location so that compass headings are accurate.
        m_orientationListener.setDeclination(magneticDeviation);
      }

      // Subscribe to sensors to measure orientation.
      m_buttonCompass.setOrientationListener(m_orientationListener);
    }
    else {
      // the photo already has a heading, so the compass isn't needed
      m_buttonCompass.setVisibility(View.INVISIBLE);

      // A stored heading outside 0 to 360 is neither shown nor measured again, and the compass
      // stays hidden.
      if (0 <= azimuth && azimuth <= 360) {
        // we are editing an existing photo - display the bearing that the photo was taken at.
        TextView bearingView = v.findViewById(R.id.image_bearing);
        bearingView.setText(Constants.BEARING.format(azimuth));
        bearingView.setVisibility(View.VISIBLE);
      }
    }

    // we need to know know the pixel dimensions of the image view before we create the
    // BitmapWorkerTask task that will asynchronously decode a bitmap of the appropriate
    // size.
    m_imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // The measured width is only known after layout, which is why decoding waits for this
        // callback. The bitmap is decoded to that width.
        BitmapWorkerTask.Options options = new BitmapWorkerTask.Options(m_photoUri.getPath(), m_imageView.getMeasuredWidth());
        // The task starts and the listener is removed only when cancelPotentialWork returns true.
        // Otherwise this runs again on the next layout pass.
        if (BitmapWorkerTask.cancelPotentialWork(options, m_imageView)) {
          BitmapWorkerTask task = new BitmapWorkerTask(m_imageView);
          AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), task);
          m_imageView.setImageDrawable(asyncDrawable);

          task.execute(options);

          // Now that we have set the image view dimensions, we don't need to listen for any more layout events
          ViewTreeObserver observer = m_imageView.getViewTreeObserver();
          // removeOnGlobalLayoutListener exists only from API 16, so older versions need the
          // earlier name.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeOnGlobalLayoutListener(this);
          }
          else {
            observer.removeGlobalOnLayoutListener(this);
          }
        }
      }
    });

    TextView heading = v.findViewById(R.id.note_heading);
    heading.setVisibility(View.GONE);

    return true;
  }

  /**
   * Must be called before the dialog is shown, since onCreateDialog reads the comment, photo URI
   * and heading from it at once.
   */
  public void setCommentDialogCallback(CommentDialogCallback callback) {
    m_callback = callback;
  }
}
