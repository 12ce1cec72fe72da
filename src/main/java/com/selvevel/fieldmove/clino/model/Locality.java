package com.selvevel.fieldmove.clino.model;

import android.location.Location;

/**
 * A Java view over a native locality. id and projectId are read once at construction.
 */
public class Locality
{
    public final LocalityId id;
    public final ProjectId  projectId;

    public       Project    project                 () { return ModelManager.INSTANCE.project(projectId); }

    /**
     * A leading "#" is stripped, so "#FF0000" and "FF0000" are stored alike. colour must not be
     * null.
     */
    public void setColour(String colour)
    {
        if(colour.startsWith("#"))
            colour = colour.substring(1);

        setDbColour(colour);
    }

    /**
     * Converts seconds to milliseconds, e.g. 60 gives 60000.
     */
    public long timeStampMillis()
    {
        return timeStamp() * 1000L;
    }

    public boolean datumExists(DatumId datumId)
    {
        return datumExists(datumId.hash);
    }

    /**
     * The native handle is wrapped as returned; datumExists tells whether the id is present.
     */
    public Datum datum(DatumId datumId)
    {
        long handle = getDatumHandleById(datumId.hash);

        return new Datum(handle);
    }

    public Datum datum(int index)
    {
        long handle = getDatumHandleByIndex(index);

        return new Datum(handle);
    }

    /**
     * rockUnit and symbol must not be null; only their ids reach native code. Note that dip comes
     * before azimuth.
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
     * Copies latitude, longitude, altitude and horizontal accuracy only, then returns the result
     * of sync().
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

    public native String    description();
    public native String    name       ();
    public native long      timeStamp  ();
    public native double    latitude   ();
    public native double    longitude  ();
    public native double    altitude   ();
    public native double    horizontalAccuracy();
    public native double    verticalAccuracy();
    public native String    colour     ();
    public native boolean   visible    ();
    public native boolean   load       ();
    public native boolean   unload     ();
    public native boolean   sync       ();
    public native void      setName      (String name);
    public native void      setDescription(String desctription);
    public native void      setTimeStamp (long opentime);
    public native void      setLatitude  (double latitude);
    public native void      setLongitude (double longitude);
    public native void      setAltitude  (double altitude);
    public native void      setHorizontalAccuracy(double accuracy);
    public native void      setVerticalAccuracy(double accuracy);
    public native void      setVisible   (boolean visible);
    public native int       dataCount    ();

    private native boolean datumExists (String datumId);
    private native long    getDatumHandleById(String datumId);
    private native long    getDatumHandleByIndex(int index);
    private native boolean removeDatumById   (String uuId);
    private native boolean removeDatumByIndex(int index);
    private native long    createPlane (String datumId, double latitude, double longitude, float dip,
                                        float azimuth, int rockUnitId, int symbolId, String note);
    private native long    createLineation(String datumId, double latitude, double longitude, float plunge,
                                           float plungeAzimuth, int rockUnitId, int symbolId, String note);
    private native long    createAnnotation(String datumId, double latitude, double longitude, String annotation);
    private native long    createPhoto (String datumId,double latitude, double longitude, String thumbpath,
                                        String annotation, float compassValue);
    private native void    setDbColour  (String colour);
    private native String  id           ();
    private native int     projectId    ();

    protected Locality(long nativeHandle)
    {
        m_nativeHandle = nativeHandle;
        id = new LocalityId(id());
        projectId = new ProjectId(projectId());
    }

    private final long m_nativeHandle;
}
