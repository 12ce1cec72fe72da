/*
 * Shows a yes/no confirmation dialog for deleting one model object: a datum, locality, project,
 * base map, rock unit or symbol. Each static factory packs an action code and the identifiers of
 * its target into the arguments bundle and sets the listener. onCreate reads the bundle back,
 * checks that the keys for that action are present and resolves the live objects from
 * ModelManager.INSTANCE. onCreateDialog, which the fragment lifecycle runs after onCreate, picks
 * the matching builder by action code. A Yes tap calls the model's remove method, reports the
 * object kind to the listener on success or shows a toast on failure, and then closes the dialog.
 */
package com.selvevel.fieldmove.clino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.BaseMap;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.DatumId;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.LocalityId;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.model.ProjectId;
import com.selvevel.fieldmove.clino.model.RockUnit;
import com.selvevel.fieldmove.clino.model.Symbol;

import java.io.File;

public class DeleteDialogFragment extends DialogFragment{

  // --------------------------------------------------------------------------------------------
  // Public enum(s):
  // --------------------------------------------------------------------------------------------
  public enum DeletedObject {PROJECT, LOCALITY, DATUM, BASE_MAP, ROCK_UNIT, SYMBOL}

  // --------------------------------------------------------------------------------------------
  // Private static variable(s):
  // --------------------------------------------------------------------------------------------
  private static final String ACTION = "action";
  /**
   * Action codes stored under the ACTION key; onCreate and onCreateDialog both switch on them, so
   * a new kind of object needs a code here, a case in both switches, a factory and a builder
   * method.
   */
  private static final int ACTION_DELETE_DATUM = 1;
  private static final int ACTION_DELETE_LOCALITY = 2;
  private static final int ACTION_DELETE_PROJECT = 3;
  private static final int ACTION_DELETE_BASE_MAP = 4;
  private static final int ACTION_DELETE_ROCK_UNIT = 5;
  private static final int ACTION_DELETE_SYMBOL = 6;

  // --------------------------------------------------------------------------------------------
  // Private variable(s):
  // --------------------------------------------------------------------------------------------
  private ModelManager m_modelManager;
  /**
   * Filled by onCreate: each action sets m_project plus, where it applies, the one field for its
   * own kind, so every builder reads only the fields its action set.
   */
  private Project m_project;
  private Locality m_locality;
  private Datum m_datum;
  private BaseMap m_baseMap;
  private RockUnit m_rockUnit;
  private Symbol m_symbol;
  private Resources m_resources;
  /**
   * 0 matches no action code; onCreate replaces it with the bundle value or throws.
   */
  private int m_action = 0;
  /**
   * Set by the factories through setOnDeleteListener and held only in this field, not in the
   * arguments bundle.
   */
  private OnDeleteListener m_listener;

  // --------------------------------------------------------------------------------------------
  // Public interface(s):
  // --------------------------------------------------------------------------------------------
  public interface OnDeleteListener{
    /**
     * Called only after the model's remove method has returned true, with the kind of object that
     * was removed.
     */
    void onDelete(DeletedObject deletedObject);
  }

  // --------------------------------------------------------------------------------------------
  // Public static method(s):
  // --------------------------------------------------------------------------------------------
  public static DeleteDialogFragment deleteDatum(Datum datum, OnDeleteListener listener){

    // Only the locality and datum hashes are stored; onCreate takes the project from the model's
    // current project rather than from an id.
    DeleteDialogFragment fragment = new DeleteDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(ACTION, ACTION_DELETE_DATUM);
    bundle.putString("locality_id", datum.localityId.hash);
    bundle.putString("datum_id", datum.id.hash);
    fragment.setArguments(bundle);
    fragment.setOnDeleteListener(listener);
    return fragment;
  }

  // --------------------------------------------------------------------------------------------
  public static DeleteDialogFragment deleteLocality(Locality locality, OnDeleteListener listener){

    DeleteDialogFragment fragment = new DeleteDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(ACTION, ACTION_DELETE_LOCALITY);
    // The project id is stored so that onCreate can look up this particular project instead of the
    // current one.
    bundle.putInt("project_id", locality.projectId.id);
    bundle.putString("locality_id", locality.id.hash);
    fragment.setArguments(bundle);
    fragment.setOnDeleteListener(listener);
    return fragment;
  }

  // --------------------------------------------------------------------------------------------
  public static DeleteDialogFragment deleteProject(Project project, OnDeleteListener listener){

    DeleteDialogFragment fragment = new DeleteDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(ACTION, ACTION_DELETE_PROJECT);
    bundle.putInt("project_id", project.id.id);
    fragment.setArguments(bundle);
    fragment.setOnDeleteListener(listener);
    return fragment;
  }

  // --------------------------------------------------------------------------------------------
  public static DeleteDialogFragment deleteMap(BaseMap baseMap, OnDeleteListener listener){

    DeleteDialogFragment fragment = new DeleteDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(ACTION, ACTION_DELETE_BASE_MAP);
    // Base maps are identified by their file path, which onCreate compares with the paths of the
    // current project's maps.
    bundle.putString("map_path", baseMap.path);
    fragment.setArguments(bundle);
    fragment.setOnDeleteListener(listener);
    return fragment;
  }

  // --------------------------------------------------------------------------------------------
  public static DeleteDialogFragment deleteUnit(RockUnit rockUnit, OnDeleteListener listener){

    DeleteDialogFragment fragment = new DeleteDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(ACTION, ACTION_DELETE_ROCK_UNIT);
    // Integer ids are read back with Integer.MIN_VALUE as the missing-key default, so an id equal
    // to that value would count as absent.
    bundle.putInt("rock_unit_id", rockUnit.id());
    fragment.setArguments(bundle);
    fragment.setOnDeleteListener(listener);
    return fragment;
  }

  // --------------------------------------------------------------------------------------------
  public static DeleteDialogFragment deleteSymbol(Symbol symbol, OnDeleteListener listener){

    DeleteDialogFragment fragment = new DeleteDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(ACTION, ACTION_DELETE_SYMBOL);
    // Read back only inside the symbol case of onCreate, unlike the other keys.
    bundle.putInt("symbol_id", symbol.id);
    fragment.setArguments(bundle);
    fragment.setOnDeleteListener(listener);
    return fragment;
  }

  // --------------------------------------------------------------------------------------------
  // Public overridden method(s):
  // --------------------------------------------------------------------------------------------
  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);

    // Check the arguments bundle:
    Bundle bundle = getArguments();
    // Precondition: the fragment must come from one of the static factories; one built with the
    // bare constructor has no ACTION key and fails here.
    if (bundle == null || !bundle.containsKey(ACTION)){
      throw new UnsupportedOperationException(toString() + " must be passed an arguments Bundle " +
          "containing an action code!");
    }

    // Get a reference to the model manager & the resources object:
    m_modelManager = ModelManager.INSTANCE;
    m_action       = bundle.getInt(ACTION);
    // Resources are captured once here and used later by every builder method to build the title
    // and message strings.
    m_resources    = getActivity().getResources();

    // Get the relevant argument(s):
    int project_id = bundle.getInt("project_id", Integer.MIN_VALUE);
    String locality_hash = bundle.getString("locality_id");
    String datum_hash = bundle.getString("datum_id");
    String map_path = bundle.getString("map_path");
    int rock_unit_id = bundle.getInt("rock_unit_id", Integer.MIN_VALUE);

    // Each case checks its required keys, throws if any is missing, then resolves its objects in
    // the order project, then child, because the child lookups go through m_project or m_locality.
    switch (m_action){
      case ACTION_DELETE_DATUM:
        // Check that we have both the locality & datum hashes:
        if (locality_hash == null || datum_hash == null){
          throw new UnsupportedOperationException("ACTION_DELETE_DATUM requires a locality and " +
              "datum hash!");
        }
        // A datum's locality is looked up in the model's current project, not in a project named
        // by the bundle.
        m_project = m_modelManager.project();
        m_locality = m_project.locality(new LocalityId(locality_hash));
        m_datum = m_locality.datum(new DatumId(datum_hash));
        break;
      case ACTION_DELETE_LOCALITY:
        // Check we have a valid project ID & locality hash:
        if (project_id == Integer.MIN_VALUE || locality_hash == null){
          throw new UnsupportedOperationException("ACTION_DELETE_LOCALITY requires a project ID " +
              "and a locality hash!");
        }
        // Unlike the datum case, the project is found by the id stored in the bundle.
        m_project = m_modelManager.project(new ProjectId(project_id));
        m_locality = m_project.locality(new LocalityId(locality_hash));
        break;
      case ACTION_DELETE_PROJECT:
        // Check if we have a valid project ID:
        if (project_id == Integer.MIN_VALUE){
          throw new UnsupportedOperationException("ACTION_DELETE_PROJECT requires a project ID!");
        }
        m_project = m_modelManager.project(new ProjectId(project_id));
        break;
      case ACTION_DELETE_BASE_MAP:
        if (map_path == null){
          throw new UnsupportedOperationException("ACTION_DELETE_BASE_MAP requires a map file " +
              "path!");
        }
        m_project = m_modelManager.project();
        // Linear scan over the current project's base maps; the first map whose path equals
        // map_path is kept and the loop stops.
        for (BaseMap baseMap : m_project.baseMaps()){
          if (baseMap.path.equals(map_path)){
            m_baseMap = baseMap;
            break;
          }
        }
        break;
      case ACTION_DELETE_ROCK_UNIT:
        if (rock_unit_id == Integer.MIN_VALUE){
          throw new UnsupportedOperationException("ACTION_DELETE_ROCK_UNIT requires a rock unit " +
              "ID!");
        }
        m_project = m_modelManager.project();
        m_rockUnit = m_project.rockUnitById(rock_unit_id);
        break;
      case ACTION_DELETE_SYMBOL:
        // Scoped to this case, so the symbol id is read only when the action is symbol deletion.
        int symbol_id = bundle.getInt("symbol_id", Integer.MIN_VALUE);
        if (symbol_id == Integer.MIN_VALUE){
          throw new UnsupportedOperationException("ACTION_DELETE_SYMBOL requires a symbol ID!");
        }
        m_project = m_modelManager.project();
        m_symbol = m_project.symbol(symbol_id);
        break;
      // Any other code is rejected here, so past onCreate m_action always holds one of the six
      // known codes.
      default:
        throw new UnsupportedOperationException("DeleteDialogFragment: unrecognised action code: "
            + m_action);
    }
  }

  // --------------------------------------------------------------------------------------------
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState){

    // Relies on m_action set by onCreate; since onCreate throws for unknown codes, the default
    // null return is not reached in normal use.
    switch (m_action){
      case ACTION_DELETE_DATUM:
        return onCreateDeleteDatumDialog();
      case ACTION_DELETE_LOCALITY:
        return onCreateDeleteLocalityDialog();
      case ACTION_DELETE_PROJECT:
        return onCreateDeleteProjectDialog();
      case ACTION_DELETE_BASE_MAP:
        return onCreateDeleteBaseMapDialog();
      case ACTION_DELETE_ROCK_UNIT:
        return onCreateDeleteRockUnitDialog();
      case ACTION_DELETE_SYMBOL:
        return onCreateDeleteSymbolDialog();
      default:
        return null;
    }
  }

  // --------------------------------------------------------------------------------------------
  // Private method(s):
  // --------------------------------------------------------------------------------------------
  private Dialog onCreateDeleteDatumDialog(){

    // First, construct the message based on the data type:
    String data_type_string;
    // Maps the datum type to a localised display word; any type not listed falls back to the
    // literal "Datum", which is not localised.
    switch (m_datum.dataType()){
      case PLANE:
        data_type_string = m_resources.getString(R.string.plane);
        break;
      case LINEATION:
        data_type_string = m_resources.getString(R.string.lineation);
        break;
      case IMAGE:
        data_type_string = m_resources.getString(R.string.photo);
        break;
      case ANNOTATION:
        data_type_string = m_resources.getString(R.string.note);
        break;
      default:
        data_type_string = "Datum";
    }
    // If delete resolves to "Delete" and the datum is a plane whose string is "Plane", the title
    // is "Delete Plane" and the message ends in " plane?".
    String title_text = m_resources.getString(R.string.delete) + " " + data_type_string;
    String message_text = m_resources.getString(R.string.delete_datum_dialog_message_text);
    // Lower-cased because the type word sits mid-sentence, just before the question mark.
    message_text += " " + data_type_string.toLowerCase() + "?";

    // Display the warning dialog:
    AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
    builder.setTitle(title_text)
           .setMessage(message_text)
           .setIcon(R.drawable.ic_content_discard)
           .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
              @Override
              public void onClick(DialogInterface dialogInterface, int i){
                // The datum is removed through its own locality resolved in onCreate; the listener
                // hears of it only when removeDatum returns true, otherwise a failure toast is
                // shown.
                if (m_locality.removeDatum(m_datum.id)){
                  notifyOnDeleteListener(DeletedObject.DATUM);
                }else {
                  Toast.makeText(getActivity(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
                }
                // The dialog closes after either outcome, so a failed delete is reported by the
                // toast alone.
                dismiss();
              }
            }
           )
           .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i){
              // No reaches the model: the dialog just closes and nothing changes.
              dismiss();
            }
            }
           );
    return builder.create();
  }

  // --------------------------------------------------------------------------------------------
  private Dialog onCreateDeleteLocalityDialog(){

    // First, instantiate the title & message:
    String locality_name = m_locality.name();
    // The locality's own name is used in the title and message instead of a type word.
    String title_text = m_resources.getString(R.string.delete) + " " + locality_name;
    String message_text = m_resources.getString(R.string.delete_dialog_message_text_1);
    // "?\n\n" ends the question and leaves a blank line before the second paragraph.
    message_text += " " + locality_name + "?\n\n";
    message_text += m_resources.getString(R.string.delete_locality_dialog_message_text_2);

    // Display the warning dialog:
    AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
    builder.setTitle(title_text)
           .setMessage(message_text)
           .setIcon(R.drawable.ic_content_discard)
           .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
              @Override
              public void onClick(DialogInterface dialogInterface, int i){
                // Removal goes through the project that was looked up by id in onCreate.
                if (m_project.removeLocality(m_locality.id)){
                  notifyOnDeleteListener(DeletedObject.LOCALITY);
                }else {
                  Toast.makeText(getActivity(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
                }
                dismiss();
              }
            }
           )
           .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
              @Override
              public void onClick(DialogInterface dialogInterface, int i){
                dismiss();
              }
          });
    return builder.create();
  }

  // --------------------------------------------------------------------------------------------
  private Dialog onCreateDeleteProjectDialog(){

    // Instantiate the title & message strings:
    String project_name = m_project.name();
    String title_text = m_resources.getString(R.string.delete) + " " + project_name;
    String message_text = m_resources.getString(R.string.delete_dialog_message_text_1) + " ";
    message_text += project_name + "? ";
    message_text += "\n\n" + m_resources.getString(R.string.delete_project_dialog_message_text_2);

    // Display the warning dialog:
    AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
    builder.setTitle(title_text)
           .setMessage(message_text)
           .setIcon(R.drawable.ic_content_discard)
           .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
              @Override
              public void onClick(DialogInterface dialogInterface, int i){
                // Delete the project database, then remove the project from the model:
                File database = new File(m_project.path() + File.separator + "main.db");
                // Because of && short-circuiting, removeProject runs only if the file delete
                // returned true; if the file delete fails, the model is left as it was and the
                // toast is shown, and if removeProject then fails, the file stays deleted and the
                // toast is shown.
                if (database.delete() && m_modelManager.removeProject(m_project.id)){
                  notifyOnDeleteListener(DeletedObject.PROJECT);
                }else {
                  Toast.makeText(getActivity(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
                }
                dismiss();
              }
            }
           )
           .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
              @Override
              public void onClick(DialogInterface dialogInterface, int i){
                dismiss();
              }
          });
    return builder.create();
  }

  // --------------------------------------------------------------------------------------------
  private Dialog onCreateDeleteBaseMapDialog(){

    // First, instantiate the title & message text:
    String title_text = m_resources.getString(R.string.delete) + " " + m_baseMap.name;
    // Same layout as the other dialogs: the first sentence ends with "? ", then a blank line and
    // the base-map warning text.
    String message_text = m_resources.getString(R.string.delete_dialog_message_text_1) + " ";
    message_text += m_baseMap.name + "? ";
    message_text += "\n\n" + m_resources.getString(R.string.delete_base_map_dialog_message_text_2);

    // Display the warning dialog:
    AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
    builder.setTitle(title_text)
           .setMessage(message_text)
           .setIcon(R.drawable.ic_content_discard)
           .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
              @Override
              public void onClick(DialogInterface dialogInterface, int i){
                // Passes the BaseMap object found by path in onCreate, not its path string.
                if (m_project.removeBaseMap(m_baseMap)){
                  notifyOnDeleteListener(DeletedObject.BASE_MAP);
                }else {
                  Toast.makeText(getActivity(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
                }
                dismiss();
              }
            }
           )
           .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
              @Override
              public void onClick(DialogInterface dialogInterface, int i){
                dismiss();
              }
          });
    return builder.create();
  }

  // --------------------------------------------------------------------------------------------
  private Dialog onCreateDeleteRockUnitDialog(){

    // Instantiate the message & title text:
    String rock_unit_name = m_rockUnit.getName();
    String title_text = m_resources.getString(R.string.delete) + " " + rock_unit_name;
    String message_text = m_resources.getString(R.string.delete_dialog_message_text_1) + " ";
    message_text += rock_unit_name + "? ";
    message_text += "\n\n" + m_resources.getString(R.string.delete_rock_unit_dialog_message_text);

    // Display the warning dialog:
    AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
    builder.setTitle(title_text)
           .setMessage(message_text)
           .setIcon(R.drawable.ic_content_discard)
           .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
              @Override
              public void onClick(DialogInterface dialogInterface, int i){
                // Passes the RockUnit object resolved by id in onCreate.
                if (m_project.removeRockUnit(m_rockUnit)){
                  notifyOnDeleteListener(DeletedObject.ROCK_UNIT);
                }else {
                  Toast.makeText(getActivity(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
                }
                dismiss();
              }
            }
           )
           .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
              @Override
              public void onClick(DialogInterface dialogInterface, int i){
                dismiss();
              }
          });
    return builder.create();
  }

  // --------------------------------------------------------------------------------------------
  private Dialog onCreateDeleteSymbolDialog(){

    // Instantiate the message & title text:
    String symbol_name = m_symbol.name();
    String title_text = m_resources.getString(R.string.delete) + " " + symbol_name;
    String message_text = m_resources.getString(R.string.delete_dialog_message_text_1) + " ";
    message_text += symbol_name + "? ";
    // The second paragraph of the message comes from the symbol-specific resource string.
    message_text += "\n\n" + m_resources.getString(R.string.delete_symbol_dialog_menssage_text);

    // Display the warning dialog:
    AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
    builder.setTitle(title_text)
           .setMessage(message_text)
           .setIcon(R.drawable.ic_content_discard)
           .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
              @Override
              public void onClick(DialogInterface dialogInterface, int i){
                // Passes the Symbol object resolved by id in onCreate; the listener is told only
                // when removeSymbol returns true.
                if (m_project.removeSymbol(m_symbol)){
                  notifyOnDeleteListener(DeletedObject.SYMBOL);
                }else {
                  Toast.makeText(getActivity(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
                }
                dismiss();
              }
            }
           )
           .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
              @Override
              public void onClick(DialogInterface dialogInterface, int i){
                dismiss();
              }
          });
    return builder.create();
  }

  // --------------------------------------------------------------------------------------------
  // Public method setter(s):
  // --------------------------------------------------------------------------------------------
  public void setOnDeleteListener(OnDeleteListener listener){

    // Replaces any earlier listener; null is accepted and means deletions happen without a
    // callback.
    m_listener = listener;
  }

  // --------------------------------------------------------------------------------------------
  // Private helper method(s):
  // --------------------------------------------------------------------------------------------
  private void notifyOnDeleteListener(DeletedObject deletedObject){
    // With no listener, the object is still deleted and only the notification is skipped.
    if (m_listener == null){
      return;
    }
    m_listener.onDelete(deletedObject);
  }
}
