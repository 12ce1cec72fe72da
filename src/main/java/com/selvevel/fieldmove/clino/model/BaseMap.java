/*
 * Describes a base map by a display name and a path. At construction, a plain path or a file URL
 * is resolved to a local file. The map is marked valid only when that file exists and its name
 * ends in .mbtiles. Any other URL, or a malformed file URL, keeps the path as given with an empty
 * File, so exists() answers by asking that File. Two maps compare equal when their stored path
 * strings match.
 */
package com.selvevel.fieldmove.clino.model;

import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class BaseMap
{
    public final String name;
    public final String path;

    private boolean m_isActive = false;
    private boolean m_isValid = false;
    private File    m_file;

    @SuppressWarnings("ConstantConditions")
    public BaseMap(String name, String path, boolean isActive)
    {
        this.name = name;

        Log.d("com_selvevel_fieldmove_clino", "BaseMap: " + path);

        // A string that is not a URL is treated as a file path; initLocalFile sets m_file and the
        // active and valid flags, then returns the path to store.
        if(!URLUtil.isValidUrl(path))
            this.path = initLocalFile(path, isActive);
        else if(URLUtil.isFileUrl(path))
        {
            URL url;

            try
            {
                url = new URL(path);
            }
            catch(MalformedURLException e)
            {
                m_file = new File("");
                this.path = path;
                return;
            }

            // url.getFile() drops the scheme, so a file URL resolves the same way as a plain path.
            this.path = initLocalFile(url.getFile(), isActive);
        }
        else
        {
            m_file = new File("");
            this.path = path;
        }
    }

    public boolean exists()
    {
        return m_file.exists();
    }

    public File file()
    {
        return m_file;
    }

    public boolean isActive()
    {
        return m_isActive;
    }

    public void setActive(boolean isActive)
    {
        m_isActive = isActive;
    }

    public boolean isValid()
    {
        return m_isValid;
    }

    @Override
    public boolean equals(Object object)
    {
        boolean isEqual = false;

        // Don't care if objects are exactly the same, just that
        // the paths match.

        try
        {
            BaseMap otherBaseMap = (BaseMap) object;

            if(otherBaseMap != null)
                isEqual = path.equals(otherBaseMap.path);
        }
        catch(ClassCastException exception)
        {
            // Ignored.
        }

        return isEqual;
    }

    private String initLocalFile(String path, boolean isActive)
    {
        m_file = new File(path);

        // A missing file is looked for by its bare name in the current project's directory, e.g.
        // /sd/maps/a.mbtiles becomes <project dir>/a.mbtiles.
        if(!m_file.exists())
            m_file = new File(ModelManager.INSTANCE.project().path() + File.separator + m_file.getName());

        if(m_file.exists())
        {
            // isActive is kept only for a file ending in .mbtiles; any other existing file stays
            // inactive and invalid but still returns its absolute path.
            if(m_file.getName().endsWith(MBTILES_SUFFIX))
            {
                m_isActive = isActive;
                m_isValid  = true;
            }

            return m_file.getAbsolutePath();
        }

        // Neither location exists, so the caller's path is returned unchanged and m_file is an
        // empty File.
        m_file = new File("");

        return path;
    }

    static final String MBTILES_SUFFIX = ".mbtiles";
}
