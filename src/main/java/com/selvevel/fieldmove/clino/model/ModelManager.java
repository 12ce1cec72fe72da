package com.selvevel.fieldmove.clino.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.util.PathHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A process-wide singleton holding the current project, locality, last location and flags. Nothing
 * here is synchronized.
 */
public enum ModelManager
{
    INSTANCE;

    public interface OnInventoryChangedListener
    {
        void onInventoryChanged();
    }

    public void         setPathHandler(PathHandler pathHandler){ m_pathHandler = pathHandler;               }
    public PathHandler  pathHandler               ()         { return m_pathHandler;                      }
    public Project project                      ()         { return m_project;                          }
    public native long  createProjectHandle       (String name, String region, String description,
                                                   String path);
    public native int   projectCount              ();
    public boolean      isCurrentProject          (Project project)
    {
        // Compares numeric project ids, so a current project must be set.
        return project.id.id == m_project.id.id;
    }

    public Locality     locality                  ()         { return m_locality;                         }
    public boolean      isCurrentLocality         (Locality locality)
    {
        // Compares locality hashes, so a current locality must be set.
        return locality.id.hash.contentEquals(m_locality.id.hash);
    }

    public boolean      shouldCreateProject       ()
    {
        // True when no project exists natively or startNewProject asked for one; createProject
        // clears the request.
        return projectCount() == 0 || m_shouldCreateProject;
    }
    public Location     location                  ()         { return m_location;                         }
    public boolean      isGpsProviderDisabled     ()         { return m_isGpsProviderDisabled;            }
    public boolean      isNetworkProviderDisabled ()        { return m_isNetworkProviderDisabled;        }
    public boolean      isPro                     ()         { return m_isPro;                            }

    public boolean shouldShowProBannerThisSession()
    {
        return !m_isPro && m_showProBannerThisSession;
    }

    /**
     * Returns true at most once per process: the first qualifying call clears m_showPromoBanner.
     * isWithinPromoPeriod is always true, so only pro status and the flag decide.
     */
    public boolean shouldShowPromoAdThisSession()
    {
        if(m_isPro)
            return false;

        if(!isWithinPromoPeriod())
            return false;

        if(m_showPromoBanner)
        {
            m_showPromoBanner = false;

            return true;
        }

        return false;
    }

    public void setIsPro(boolean isPro)
    {
        m_isPro = isPro;
    }

    public void setProBannerSessionVisibility(boolean showProBannerThisSession)
    {
        m_showProBannerThisSession = showProBannerThisSession;
    }

    /**
     * The native load runs once per process; later calls are ignored even with different paths.
     */
    public void loadProjects(String[] databasePaths)
    {
        if(m_hasLoadedProjected)
            return;

        nativeLoadProjects(databasePaths);

        m_hasLoadedProjected = true;
    }

    public Project    project(int index)
    {
        long handle = getProjectHandleByIndex(index);

        return new Project(handle);
    }

    /**
     * Returns null when the native lookup gives handle 0. project(int) wraps the handle without
     * that check.
     */
    public Project    project(ProjectId id)
    {
        long handle = getProjectHandleById(id.id);

        if(handle == 0)
            return null;

        return new Project(handle);
    }

    public Project    createProject(String name, String region, String description, String path)
    {
        long handle = createProjectHandle(name, region, description, path);

        m_shouldCreateProject = false;

        return new Project(handle);
    }

    public boolean    removeProject(ProjectId id)
    {
        return removeProjectById(id.id);
    }

    public boolean    removeProject(int index)
    {
        return removeProjectByIndex(index);
    }

    /**
     * Returns false for null or when both hold the same ProjectId object. The current locality is
     * unloaded and cleared before the old project is unloaded, then the new project is loaded.
     */
    public boolean setProject(Project project)
    {
        if(project == null)
            return false;

        if(m_project != null && project != null && m_project.id == project.id)
            return false;

        if(m_locality != null)
            m_locality.unload();

        m_locality = null;

        if(m_project != null)
            m_project.unload();

        m_project = project;
        m_project.load();

        return true;
    }

    /**
     * Returns false when the hashes match. Otherwise the old locality is unloaded before load() is
     * called on the new one, which must not be null.
     */
    public boolean setLocality(Locality locality)
    {
        if(m_locality != null && locality != null && m_locality.id.hash.equals(locality.id.hash))
            return false;

        if(m_locality != null)
            m_locality.unload();

        m_locality = locality;
        m_locality.load();

        return true;
    }

    /**
     * Unloads every locality of the project, not only the current one, before the project itself.
     * Both current references are then cleared.
     */
    public void startNewProject()
    {
        m_shouldCreateProject = true;

        if(m_project != null)
        {
            for(int i = 0; i < m_project.localityCount(); ++i)
                m_project.locality(i).unload();

            m_project.unload();
        }

        m_project = null;
        m_locality = null;
    }

    public void setLocation(Location location)
    {
        m_location = location;
    }

    public boolean isWithinPromoPeriod()
    {
        // No expiration date
        return true;
    }

    public void setIsGpsProviderDisabled(boolean isGpsProviderDisabled)
    {
        m_isGpsProviderDisabled = isGpsProviderDisabled;
    }

    public void setIsNetworkProviderDisabled(boolean isNetworkProviderDisabled)
    {
        m_isNetworkProviderDisabled = isNetworkProviderDisabled;
    }

    /**
     * The list is created on first use, and a listener already present is not added twice.
     */
    public void addOnInventoryChangedListener(OnInventoryChangedListener listener)
    {
        if(m_inventoryListeners == null)
            m_inventoryListeners = new ArrayList<>();

        if(!m_inventoryListeners.contains(listener))
            m_inventoryListeners.add(listener);
    }

    public void removeOnInventoryChangedListener(OnInventoryChangedListener listener)
    {
        if(m_inventoryListeners == null || m_inventoryListeners.isEmpty())
            return;

        m_inventoryListeners.remove(listener);
    }

    /**
     * Listeners run in registration order on the caller's thread. Removing a listener from inside
     * the callback changes the list during iteration and throws ConcurrentModificationException.
     */
    public void notifyOnInventoryChangedListeners()
    {
        if(m_inventoryListeners == null || m_inventoryListeners.isEmpty())
            return;

        //noinspection Convert2streamapi
        for(OnInventoryChangedListener listener : m_inventoryListeners)
            listener.onInventoryChanged();
    }

    /**
     * Builds the app name, then " " plus the pro label when pro, then " " plus versionName.
     */
    public String getAppVersion(Context context)
    {
        String version = context.getString(R.string.app_name);

        if(m_isPro)
            version += " " + context.getString(R.string.pro);

        try
        {
            version += " ";
            version += context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Version name is optional.
        }

        return version;
    }

    private native long getProjectHandleById   (int projectID);
    private native long getProjectHandleByIndex(int index);
    private native boolean removeProjectById   (int projectID);
    private native boolean removeProjectByIndex(int index);
    private native void nativeLoadProjects     (String[] databsepaths);

    private PathHandler         m_pathHandler        = null;
    private Project             m_project            = null;
    private Locality            m_locality           = null;
    private Location            m_location           = null;
    private ArrayList<OnInventoryChangedListener> m_inventoryListeners;
    private boolean             m_isGpsProviderDisabled     = false;
    private boolean             m_isNetworkProviderDisabled = false;
    private boolean             m_hasLoadedProjected        = false;
    private boolean             m_shouldCreateProject       = false;
    /**
     * Starts true, so the banner and promo checks return false until setIsPro(false) is called.
     */
    private boolean             m_isPro                     = true;
    private boolean             m_showProBannerThisSession  = true;
    private boolean             m_showPromoBanner           = true;
    private static final GregorianCalendar PROMO_END_DATE = new GregorianCalendar(2015, Calendar.APRIL, 15);
}
