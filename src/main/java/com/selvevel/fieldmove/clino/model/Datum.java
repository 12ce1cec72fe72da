package com.selvevel.fieldmove.clino.model;

import android.location.Location;
import android.util.SparseArray;

/**
 * A Java view over a native datum addressed by m_nativeHandle; all getters and setters go straight
 * to native code.
 */
public class Datum
{
    public final DatumId id;
    public final LocalityId localityId;

    public enum DataType { TYPE_UNKNOWN, PLANE, IMAGE, LINEATION, ANNOTATION }

    /**
     * Decodes by ordinal, so the DataType declaration order must match the native numbering. With
     * the current order, 1 gives PLANE and 99 gives TYPE_UNKNOWN.
     */
    public static DataType dataType(int intType)
    {
        DataType datatype = DATA_TYPE_MAP.get(intType);

        return datatype == null ? DataType.TYPE_UNKNOWN : datatype;
    }

    public DataType                           dataType()                    { return m_dataType;                                    }
    /**
     * The native time stamp is in seconds; for example, 1500 gives 1500000 ms.
     */
    public long                               timeStampMillis()             { return timeStamp() * 1000L;                           }

    /**
     * Copies latitude, longitude, altitude and horizontal accuracy only; vertical accuracy keeps
     * its old value. Returns whatever sync() reports.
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
     * id, localityId and the data type are read once here, so these fields do not follow later
     * native changes.
     */
    protected Datum(long handle)
    {
        m_nativeHandle = handle;
        id = new DatumId(id());
        localityId = new LocalityId(localityId());

        m_dataType = dataType(nativeDataType());
    }

    public  native boolean  sync           ();
    private native String   id             ();
    private native String   localityId     ();
    public  native long     timeStamp      ();
    public  native double   longitude      ();
    public  native double   latitude       ();
    public  native double   altitude       ();
    public  native double   horizontalAccuracy();
    public  native double   verticalAccuracy();
    public  native String   comment        ();
    public  native int      symbolId       ();
    private native int      nativeDataType ();
    public  native int      rockUnitId     ();
    public  native float    azimuth        ();
    public  native float    dip            ();
    public  native float    plunge         ();
    public  native float    plungeAzimuth  ();
    private native int      nativePlaneType();
    private native int      nativeLineType ();
    public  native String   imagePath      ();

    public  native void setTimeStamp(long timeStamp);
    public  native void setLongitude(double longitude);
    public  native void setLatitude (double latitude);
    public  native void setAltitude (double altitude);
    public  native void setHorizontalAccuracy (double accuracy);
    public  native void setVerticalAccuracy (double accuracy);
    public  native void setSymbolId(int symbolId);
    public  native void setRockUnitId(int rockUnitId);
    public  native void setComment (String comment);
    public  native void setAzimuth(float azimuth);
    public  native void setDip(float dip);
    public  native void setPlunge(float plunge);
    public  native void setPlungeAzimuth(float plungeAzimuth);
    private native void setPlaneType(int planeType);
    private native void setLineType(int lineType);
    public  native void setImagePath(String imagePath);

    private final long     m_nativeHandle;
    private DataType       m_dataType = DataType.TYPE_UNKNOWN;

    /**
     * Fills the ordinal-keyed lookup used by dataType(int), one entry per enum constant.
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
