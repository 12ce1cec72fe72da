/*
 * Declares what an activity must provide to host the app's fragments and dialogs, and
 * ProjectFragment relies on it by casting its host to this type before exporting. The model state
 * it exposes is the current locality, location, symbol, rock unit, comment and declination. Each
 * listener kind has an add method and a matching remove method, so a caller that registers a
 * listener should later unregister the same object through the paired method.
 */
package com.selvevel.fieldmove.clino;

import android.location.Location;

import com.google.android.gms.location.LocationListener;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.RockUnit;
import com.selvevel.fieldmove.clino.model.Symbol;
import com.selvevel.fieldmove.clino.observable.CommentObservable;
import com.selvevel.fieldmove.clino.observable.DeclinationObservable;
import com.selvevel.fieldmove.clino.observable.LocalityObservable;
import com.selvevel.fieldmove.clino.observable.SymbolObservable;

import java.io.File;

/**
 * What the fragments and dialogs need of their host activity: the current locality, location,
 * symbol, rock unit, comment and declination, and the creation of new data.
 */
public interface FieldMoveModel
{
	void addOnLocalityChangedListener(LocalityObservable.OnLocalityChangedListener listener);
	void removeOnLocalityChangedListener(LocalityObservable.OnLocalityChangedListener listener);
	boolean createLocality();
	boolean createLocality(String name, double latitude, double longitude, String description);
	void setLocality(Locality locality);

	Location location();
	void setLocation(Location location);
	void requestLocationUpdates();
	void removeLocationUpdates();
	void addOnLocationChangedListener(LocationListener listener);
	void removeOnLocationChangedListener(LocationListener listener);
	void addPassThroughLocationChangedListener(LocationListener listener);
	void removePassThroughLocationChangedListener(LocationListener listener);

	boolean createDatum(float dip, float rotation);
	boolean createNote(String note);
	boolean createPhoto(String photoPath, String annotation, float heading);

	void addOnSymbolChangeListener(SymbolObservable.OnSymbolChangeListener listener);
	void removeOnSymbolChangeListener(SymbolObservable.OnSymbolChangeListener listener);
	Symbol symbol();
	void setSymbolId(int id);

	boolean createRockUnit(boolean setActive);
	boolean createRockUnit(String name, String colour, boolean setActive);
	int getRockUnitIndex();
	void setRockUnit(RockUnit unit);
	boolean importRockUnits(File file);

	void addOnCommentChangedListener(CommentObservable.OnCommentChangedListener listener);
	void removeOnCommentChangedListener(CommentObservable.OnCommentChangedListener listener);
	String comment();

	void addOnDeclinationChangedListener(DeclinationObservable.OnDeclinationChangedListener listener);
	void removeOnDeclinationChangedListener(DeclinationObservable.OnDeclinationChangedListener listener);
	float declination();

	/**
	 * Takes no project argument, so it acts on the project the host currently holds.
	 * ProjectFragment writes its pending field edits to the model just before calling this;
	 * without that step, text still in the edit fields would be left out of the export.
	 */
	void exportProject();
}
