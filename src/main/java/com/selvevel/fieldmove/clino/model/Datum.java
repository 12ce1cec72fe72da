/*
 * Wraps a numeric handle to one measurement record held by ModelRegistry, and exposes the record's
 * fields through getters and setters. Each getter and setter looks the record up afresh under
 * ModelRegistry.LOCK. Setters change only the in-memory record; sync(), or setLocation, which ends
 * with it, writes the record to the database through its locality's project. The id, locality id
 * and data type are read once in the constructor and stay fixed, while the other getters read the
 * live record on every call.
 */
package com.selvevel.fieldmove.clino.model;

import android.location.Location;
import android.util.SparseArray;

public class Datum
{
    public final DatumId id;
    public final LocalityId localityId;

    public enum DataType { TYPE_UNKNOWN, PLANE, IMAGE, LINEATION, ANNOTATION }

    /**
     * Maps a stored integer to its DataType by ordinal, e.g. 1 gives PLANE and 3 gives LINEATION;
     * any value outside 0..4 falls back to TYPE_UNKNOWN instead of throwing.
     */
    public static DataType dataType(int intType)
    {
        DataType datatype = DATA_TYPE_MAP.get(intType);

        return datatype == null ? DataType.TYPE_UNKNOWN : datatype;
    }

    public DataType                           dataType()                    { return m_dataType;                                    }
    /**
     * The stored time stamp is in seconds, e.g. 1500 becomes 1500000 ms.
     */
    public long                               timeStampMillis()             { return timeStamp() * 1000L;                           }

    /**
     * Copies position and horizontal accuracy from the fix, leaves vertical accuracy as it was,
     * then persists the whole record and returns what sync() returns.
     */
    public boolean setLocation(Location location)
    {
        setLatitude(location.getLatitude());
        setLongitude(location.getLongitude());
        setAltitude(location.getAltitude());
        setHorizontalAccuracy(location.getAccuracy());

        return sync();
    }

    public long nativeHandle() { return m_nativeHandle; }

    /**
     * m_nativeHandle must be assigned first, because id(), localityId() and nativeDataType()
     * resolve the record through it; an unresolved handle yields empty ids and TYPE_UNKNOWN.
     */
    protected Datum(long handle)
    {
        m_nativeHandle = handle;
        id = new DatumId(id());
        localityId = new LocalityId(localityId());

        m_dataType = dataType(nativeDataType());
    }

    // The model layer in place of the former native functions; each entry point takes the one lock
    // of ModelRegistry. A removed datum (or handle 0) answers "", 0 or false.
    private ProjectStore.Dat state()
    {
        // Null once the registry no longer knows the handle; every caller holds
        // ModelRegistry.LOCK, so the lookup and the following read or write happen as one step.
        return ModelRegistry.datum(m_nativeHandle);
    }

    /**
     * Writes all current in-memory fields through the owning project; none of the setters below
     * persist on their own.
     */
    public boolean sync()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d != null && d.locality.project.writeDatum(d); }
    }

    private String id()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? "" : d.hash; }
    }

    private String localityId()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? "" : d.locality.hash; }
    }

    public long timeStamp()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? 0 : d.timeStamp; }
    }

    public double longitude()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? 0 : d.longitude; }
    }

    public double latitude()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? 0 : d.latitude; }
    }

    public double altitude()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? 0 : d.altitude; }
    }

    public double horizontalAccuracy()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? 0 : d.horizontalAccuracy; }
    }

    public double verticalAccuracy()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? 0 : d.verticalAccuracy; }
    }

    public String comment()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? "" : d.comment; }
    }

    public int symbolId()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? 0 : d.symbolId; }
    }

    /**
     * Raw stored type code; it is turned into a DataType only in the constructor.
     */
    private int nativeDataType()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? 0 : d.type; }
    }

    public int rockUnitId()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? 0 : d.rockUnitId; }
    }

    /**
     * For IMAGE records this holds the compass value given at creation by Locality.createPhoto.
     */
    public float azimuth()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? 0 : d.azimuth; }
    }

    public float dip()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? 0 : d.dip; }
    }

    public float plunge()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? 0 : d.plunge; }
    }

    public float plungeAzimuth()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? 0 : d.plungeAzimuth; }
    }

    private int nativePlaneType()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? 0 : d.planeType; }
    }

    private int nativeLineType()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? 0 : d.lineType; }
    }

    public String imagePath()
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); return d == null ? "" : d.imagePath; }
    }

    public void setTimeStamp(long timeStamp)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); if(d != null) d.timeStamp = timeStamp; }
    }

    public void setLongitude(double longitude)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); if(d != null) d.longitude = longitude; }
    }

    public void setLatitude(double latitude)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); if(d != null) d.latitude = latitude; }
    }

    public void setAltitude(double altitude)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); if(d != null) d.altitude = altitude; }
    }

    public void setHorizontalAccuracy(double accuracy)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); if(d != null) d.horizontalAccuracy = accuracy; }
    }

    public void setVerticalAccuracy(double accuracy)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); if(d != null) d.verticalAccuracy = accuracy; }
    }

    public void setSymbolId(int symbolId)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); if(d != null) d.symbolId = symbolId; }
    }

    public void setRockUnitId(int rockUnitId)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); if(d != null) d.rockUnitId = rockUnitId; }
    }

    public void setComment(String comment)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); if(d != null) d.comment = ProjectStore.orEmpty(comment); }
    }

    public void setAzimuth(float azimuth)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); if(d != null) d.azimuth = azimuth; }
    }

    public void setDip(float dip)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); if(d != null) d.dip = dip; }
    }

    public void setPlunge(float plunge)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); if(d != null) d.plunge = plunge; }
    }

    public void setPlungeAzimuth(float plungeAzimuth)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); if(d != null) d.plungeAzimuth = plungeAzimuth; }
    }

    private void setPlaneType(int planeType)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); if(d != null) d.planeType = planeType; }
    }

    private void setLineType(int lineType)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); if(d != null) d.lineType = lineType; }
    }

    public void setImagePath(String imagePath)
    {
        synchronized(ModelRegistry.LOCK) { ProjectStore.Dat d = state(); if(d != null) d.imagePath = ProjectStore.orEmpty(imagePath); }
    }

    private final long     m_nativeHandle;
    /**
     * Set only by the constructor; it stays TYPE_UNKNOWN when the record cannot be found or its
     * code is out of range.
     */
    private DataType       m_dataType = DataType.TYPE_UNKNOWN;

    /**
     * Builds the ordinal-to-DataType table once at class load, so stored type codes must be
     * ordinals, as Locality's create methods write them with type.ordinal().
     */
    static
    {
        DataType[] dataTypes = DataType.values();

        DATA_TYPE_MAP = new SparseArray<>(dataTypes.length);

        for(DataType dataType : dataTypes)
            Datum.DATA_TYPE_MAP.put(dataType.ordinal(), dataType);
    }

    private static final SparseArray<DataType> DATA_TYPE_MAP;
}
