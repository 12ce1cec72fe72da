/*
 * Wraps a handle to one locality record in ModelRegistry and gives access to its measurements.
 * Measurements can be looked up by id or index, created as plane, lineation, annotation or photo
 * records, and removed, all under ModelRegistry.LOCK. Each create method builds a
 * ProjectStore.Dat, fills its type-specific fields and passes it to the project's addDatum; the
 * handle that comes back becomes a new Datum. Field setters change only memory until sync() writes
 * the row. Lookups call ensureLoaded on the owning project first, and a handle of 0 means not
 * found.
 */
package com.selvevel.fieldmove.clino.model;

import android.location.Location;

public class Locality
{
    public final LocalityId id;
    public final ProjectId  projectId;

    /**
     * Resolved through ModelManager on every call, and null when no registered project has this
     * id.
     */
    public       Project    project                 () { return ModelManager.INSTANCE.project(projectId); }

    /**
     * Accepts "#rrggbb" or "rrggbb" alike; one leading # is removed before storing, and colour()
     * adds it back.
     */
    public void setColour(String colour)
    {
        if(colour.startsWith("#"))
            colour = colour.substring(1);

        setDbColour(colour);
    }

    public long timeStampMillis()
    {
        return timeStamp() * 1000L;
    }

    public boolean datumExists(DatumId datumId)
    {
        return datumExists(datumId.hash);
    }

    /**
     * An unknown id yields a Datum on handle 0, not null, and its getters answer empty values;
     * datumExists tells the two cases apart.
     */
    public Datum datum(DatumId datumId)
    {
        long handle = getDatumHandleById(datumId.hash);

        return new Datum(handle);
    }

    /**
     * An index out of range likewise yields a Datum on handle 0.
     */
    public Datum datum(int index)
    {
        long handle = getDatumHandleByIndex(index);

        return new Datum(handle);
    }

    /**
     * rockUnit and symbol are dereferenced for their ids; a failed creation returns a Datum on
     * handle 0.
     */
    public Datum createPlane(DatumId datumId, double latitude, double longitude, float dip, float azimuth,
                             RockUnit rockUnit, Symbol symbol, String comment)
    {
        long handle = createPlane(datumId.hash, latitude, longitude, dip, azimuth,
                                  rockUnit.id(), symbol.id, comment);

        return new Datum(handle);
    }

    public Datum createLineation(DatumId datumId, double latitude, double longitude, float plunge,
                                 float plungeAzimuth, RockUnit rockUnit, Symbol symbol, String comment)
    {
        long handle = createLineation(datumId.hash, latitude, longitude, plunge, plungeAzimuth,
                                      rockUnit.id(), symbol.id, comment);

        return new Datum(handle);
    }

    public Datum createAnnotation(DatumId datumId, double latitude, double longitude, String annotation)
    {
        long handle = createAnnotation(datumId.hash, latitude, longitude, annotation);

        return new Datum(handle);
    }

    public Datum createPhoto(DatumId datumId, double latitude, double longitude, String thumbPath,
                             String annotation, float compassValue)
    {
        long handle = createPhoto(datumId.hash, latitude, longitude, thumbPath, annotation, compassValue);

        return new Datum(handle);
    }

    public boolean removeDatum(DatumId datumId)
    {
        return removeDatumById(datumId.hash);
    }

    public boolean removeDatum(int index)
    {
        return removeDatumByIndex(index);
    }

    /**
     * Copies position and horizontal accuracy only, then writes the row with sync() and returns
     * its result.
     */
    public boolean setLocation(Location location)
    {
        setLatitude(location.getLatitude());
        setLongitude(location.getLongitude());
        setAltitude(location.getAltitude());
        setHorizontalAccuracy(location.getAccuracy());

        return sync();
    }

    public long nativeHandle()
    {
        return m_nativeHandle;
    }

    // The model layer in place of the former native functions; each entry point takes the one lock
    // of ModelRegistry. A removed locality (or handle 0) answers "", 0 or false.
    private ProjectStore.Loc state()
    {
        return ModelRegistry.locality(m_nativeHandle);
    }

    /**
     * Accepts a datum only when it belongs to this locality, compared by object identity;
     * otherwise null.
     */
    private ProjectStore.Dat datumState(long handle)
    {
        ProjectStore.Dat d = ModelRegistry.datum(handle);
        return d != null && d.locality == state() ? d : null;
    }

    public String description()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); return l == null ? "" : l.description; }
    }

    public String name()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); return l == null ? "" : l.name; }
    }

    public long timeStamp()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); return l == null ? 0 : l.timeStamp; }
    }

    public double latitude()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); return l == null ? 0 : l.latitude; }
    }

    public double longitude()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); return l == null ? 0 : l.longitude; }
    }

    public double altitude()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); return l == null ? 0 : l.altitude; }
    }

    public double horizontalAccuracy()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); return l == null ? 0 : l.horizontalAccuracy; }
    }

    public double verticalAccuracy()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); return l == null ? 0 : l.verticalAccuracy; }
    }

    /**
     * The stored hex with a leading "#"; the default red when the stored value is no colour.
     */
    public String colour()
    {
        synchronized(ModelRegistry.LOCK)
        {
            ProjectStore.Loc l = state();
            String colour = l == null ? "" : ProjectStore.stripHash(l.colour);
            // e.g. a stored "00ff00" gives "#00ff00", while an empty or non-hex value gives "#"
            // followed by DEFAULT_COLOUR.
            return "#" + (ProjectStore.isHexColour(colour) ? colour : ProjectStore.DEFAULT_COLOUR);
        }
    }

    public boolean visible()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); return l == null ? false : l.visible; }
    }

    /**
     * The project reads its localities and their data on first access, so this only makes sure of
     * that.
     */
    public boolean load()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); return l != null && l.project.ensureLoaded(); }
    }

    /**
     * Nothing is pending (sync() writes the row); handles stay valid.
     */
    public boolean unload()
    {
        // Only reports whether the locality still resolves.
        synchronized(ModelRegistry.LOCK) { return state() != null; }
    }

    public boolean sync()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); return l != null && l.project.writeLocality(l); }
    }

    public void setName(String name)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); if(l != null) l.name = ProjectStore.orEmpty(name); }
    }

    public void setDescription(String description)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); if(l != null) l.description = ProjectStore.orEmpty(description); }
    }

    public void setTimeStamp(long timeStamp)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); if(l != null) l.timeStamp = timeStamp; }
    }

    public void setLatitude(double latitude)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); if(l != null) l.latitude = latitude; }
    }

    public void setLongitude(double longitude)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); if(l != null) l.longitude = longitude; }
    }

    public void setAltitude(double altitude)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); if(l != null) l.altitude = altitude; }
    }

    public void setHorizontalAccuracy(double accuracy)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); if(l != null) l.horizontalAccuracy = accuracy; }
    }

    public void setVerticalAccuracy(double accuracy)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); if(l != null) l.verticalAccuracy = accuracy; }
    }

    public void setVisible(boolean visible)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); if(l != null) l.visible = visible; }
    }

    public int dataCount()
    {
        // Number of records in memory after the project has read them; 0 when the locality is gone
        // or loading fails.
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); return l == null || !l.project.ensureLoaded() ? 0 : l.data.size(); }
    }

    /**
     * Relies on getDatumHandleById returning 0 for an id it cannot find.
     */
    private boolean datumExists (String datumId)
    {
        return getDatumHandleById(datumId) != 0;
    }

    private long    getDatumHandleById(String datumId)
    {
        synchronized(ModelRegistry.LOCK)
        {
            ProjectStore.Loc l = state();
            if(l == null || !l.project.ensureLoaded())
                return 0;
            // Linear scan by hash; with duplicate hashes, the first in list order wins.
            for(ProjectStore.Dat d : l.data)
                if(d.hash.equals(datumId))
                    return d.handle;
            return 0;
        }
    }

    private long    getDatumHandleByIndex(int index)
    {
        synchronized(ModelRegistry.LOCK)
        {
            ProjectStore.Loc l = state();
            if(l == null || !l.project.ensureLoaded() || index < 0 || index >= l.data.size())
                return 0;
            return l.data.get(index).handle;
        }
    }

    /**
     * Removes the row and the list entry; an image file stays.
     */
    private boolean removeDatumById   (String datumId)
    {
        synchronized(ModelRegistry.LOCK)
        {
            // False for an unknown id, or when the project's removeDatum returns false.
            ProjectStore.Dat d = datumState(getDatumHandleById(datumId));
            return d != null && d.locality.project.removeDatum(d);
        }
    }

    private boolean removeDatumByIndex(int index)
    {
        synchronized(ModelRegistry.LOCK)
        {
            ProjectStore.Dat d = datumState(getDatumHandleByIndex(index));
            return d != null && d.locality.project.removeDatum(d);
        }
    }

    private long    createPlane (String datumId, double latitude, double longitude, float dip,
                                 float azimuth, int rockUnitId, int symbolId, String note)
    {
        synchronized(ModelRegistry.LOCK)
        {
            // newDatum gives null when this locality no longer resolves; the fields set below are
            // the ones specific to a plane.
            ProjectStore.Dat d = newDatum(datumId, Datum.DataType.PLANE, latitude, longitude, note);
            if(d == null)
                return 0;
            d.dip = dip;
            d.azimuth = azimuth;
            d.rockUnitId = rockUnitId;
            d.symbolId = symbolId;
            // The project stores the record and returns its handle, which the public createPlane
            // wraps in a Datum.
            return d.locality.project.addDatum(d);
        }
    }

    private long    createLineation(String datumId, double latitude, double longitude, float plunge,
                                    float plungeAzimuth, int rockUnitId, int symbolId, String note)
    {
        synchronized(ModelRegistry.LOCK)
        {
            ProjectStore.Dat d = newDatum(datumId, Datum.DataType.LINEATION, latitude, longitude, note);
            if(d == null)
                return 0;
            d.plunge = plunge;
            d.plungeAzimuth = plungeAzimuth;
            d.rockUnitId = rockUnitId;
            d.symbolId = symbolId;
            return d.locality.project.addDatum(d);
        }
    }

    private long    createAnnotation(String datumId, double latitude, double longitude, String annotation)
    {
        synchronized(ModelRegistry.LOCK)
        {
            ProjectStore.Dat d = newDatum(datumId, Datum.DataType.ANNOTATION, latitude, longitude, annotation);
            return d == null ? 0 : d.locality.project.addDatum(d);
        }
    }

    /**
     * thumbPath is a file name in the project's images directory; compassValue -1 means no heading.
     */
    private long    createPhoto (String datumId,double latitude, double longitude, String thumbPath,
                                 String annotation, float compassValue)
    {
        synchronized(ModelRegistry.LOCK)
        {
            ProjectStore.Dat d = newDatum(datumId, Datum.DataType.IMAGE, latitude, longitude, annotation);
            if(d == null)
                return 0;
            d.imagePath = ProjectStore.orEmpty(thumbPath);
            // The compass value goes in the azimuth field, so azimuth() on an IMAGE record returns
            // it, -1 included.
            d.azimuth = compassValue;
            return d.locality.project.addDatum(d);
        }
    }

    /**
     * Must be called with ModelRegistry.LOCK held. The type is stored by ordinal to match
     * Datum.dataType(int). Each create method passes the record built here to addDatum.
     */
    private ProjectStore.Dat newDatum(String datumId, Datum.DataType type, double latitude, double longitude,
                                      String comment)
    {
        ProjectStore.Loc l = state();
        if(l == null)
            return null;
        ProjectStore.Dat d = new ProjectStore.Dat(l, ProjectStore.orEmpty(datumId), type.ordinal());
        d.latitude = latitude;
        d.longitude = longitude;
        d.comment = ProjectStore.orEmpty(comment);
        return d;
    }

    private void setDbColour(String colour)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); if(l != null) l.colour = ProjectStore.orEmpty(colour); }
    }

    private String id()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); return l == null ? "" : l.hash; }
    }

    private int projectId()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Loc l = state(); return l == null ? 0 : l.project.id; }
    }

    /**
     * m_nativeHandle must be assigned first because id() and projectId() resolve through it; an
     * unresolved handle gives an empty id and project id 0.
     */
    protected Locality(long nativeHandle)
    {
        m_nativeHandle = nativeHandle;
        id = new LocalityId(id());
        projectId = new ProjectId(projectId());
    }

    private final long m_nativeHandle;
}
