/*
 * Process-wide singleton holding app state: the projects registered in ModelRegistry, the current
 * project and locality, the last location, provider flags, pro and banner flags, and inventory
 * listeners. loadProjects opens project directories once per process. createProject opens or
 * initialises one directory and registers it. Removal releases a project and deletes its folder
 * through the PathHandler, which must be set beforehand. Lookups return new Project wrappers
 * around registry handles. Switching the current project or locality unloads the old one before
 * loading the new one.
 */
package com.selvevel.fieldmove.clino.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.util.PathHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Calendar;
import java.util.GregorianCalendar;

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
    /**
     * path is the project directory; an empty main.db there is given the schema, the project row
     * and the default symbols. A directory already in the list keeps its handle.
     */
    public long         createProjectHandle       (String name, String region, String description,
                                                   String path)
    {
        synchronized(ModelRegistry.LOCK)
        {
            // A .db path becomes its directory and is canonicalised, so the same project reached
            // by different paths matches in loadedProject.
            File dir = projectDir(path);
            ProjectStore project = loadedProject(dir);
            if(project == null)
            {
                project = ProjectStore.open(dir);
                if(project == null)
                    return 0;
                if(project.isUpgradeRequired())
                    project.timeStamp = ProjectStore.nowSeconds();
                // A newly opened project gets a free id before it joins the registry, so its id
                // differs from those already loaded.
                assignProjectIds(Collections.singletonList(project));
                ModelRegistry.projects().add(project);
            }
            // Name, region and description are overwritten even for a project already registered,
            // and then written to its database.
            project.name = ProjectStore.orEmpty(name);
            project.region = ProjectStore.orEmpty(region);
            project.description = ProjectStore.orEmpty(description);
            project.writeProject();
            return project.handle;
        }
    }

    public int          projectCount              ()
    {
        synchronized(ModelRegistry.LOCK)
        {
            return ModelRegistry.projects().size();
        }
    }
    public boolean      isCurrentProject          (Project project)
    {
        // Compares numeric ids instead of wrapper identity, since each lookup builds a new
        // Project.
        return project.id.id == m_project.id.id;
    }

    public Locality     locality                  ()         { return m_locality;                         }
    public boolean      isCurrentLocality         (Locality locality)
    {
        return locality.id.hash.contentEquals(m_locality.id.hash);
    }

    public boolean      shouldCreateProject       ()
    {
        // True before any project exists, or after startNewProject until createProject runs.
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
     * Offers the promo at most once per process: the first qualifying call clears
     * m_showPromoBanner, so later calls answer false.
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
     * Only the first call scans; later calls return at once, even when given different paths.
     */
    public void loadProjects(String[] databasePaths)
    {
        if(m_hasLoadedProjects)
            return;

        nativeLoadProjects(databasePaths);

        m_hasLoadedProjects = true;
    }

    public Project    project(int index)
    {
        long handle = getProjectHandleByIndex(index);

        return new Project(handle);
    }

    /**
     * Null for an unknown id, unlike project(int), which wraps handle 0 for a bad index.
     */
    public Project    project(ProjectId id)
    {
        long handle = getProjectHandleById(id.id);

        if(handle == 0)
            return null;

        return new Project(handle);
    }

    /**
     * m_shouldCreateProject is cleared even when the handle is 0 because the directory could not
     * be opened.
     */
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
     * Switching projects drops the current locality, so a locality has to be chosen again
     * afterwards.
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

    public boolean setLocality(Locality locality)
    {
        // The same hash means the same locality, so nothing is reloaded and false is returned.
        if(m_locality != null && locality != null && m_locality.id.hash.equals(locality.id.hash))
            return false;

        if(m_locality != null)
            m_locality.unload();

        m_locality = locality;
        m_locality.load();

        return true;
    }

    /**
     * Unloads every locality of the current project and then the project, then clears both, so
     * shouldCreateProject() answers true.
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
     * The list is created lazily; adding the same listener twice has no effect.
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
     * Listeners are called in the order they were added, on the caller's thread.
     */
    public void notifyOnInventoryChangedListeners()
    {
        if(m_inventoryListeners == null || m_inventoryListeners.isEmpty())
            return;

        //noinspection Convert2streamapi
        for(OnInventoryChangedListener listener : m_inventoryListeners)
            listener.onInventoryChanged();
    }

    public String getAppVersion(Context context)
    {
        // Joins the app name, the pro label when m_isPro, and the version name, each separated by
        // a space; if the package lookup fails, the trailing space is still appended.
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

    private long getProjectHandleById   (int projectID)
    {
        synchronized(ModelRegistry.LOCK)
        {
            for(ProjectStore project : ModelRegistry.projects())
                if(project.id == projectID)
                    return project.handle;
            return 0;
        }
    }

    private long getProjectHandleByIndex(int index)
    {
        synchronized(ModelRegistry.LOCK)
        {
            ArrayList<ProjectStore> projects = ModelRegistry.projects();
            // An out-of-range index answers 0, which project(int) still wraps.
            return index >= 0 && index < projects.size() ? projects.get(index).handle : 0;
        }
    }

    /**
     * Closes the database, forgets the project's handles and deletes the project folder with
     * PathHandler.removeProject.
     */
    private boolean removeProjectById   (int projectID)
    {
        synchronized(ModelRegistry.LOCK)
        {
            ArrayList<ProjectStore> projects = ModelRegistry.projects();
            // Delegates to the index form; the nested synchronized block re-enters the lock this
            // thread already holds.
            for(int i = 0; i < projects.size(); ++i)
                if(projects.get(i).id == projectID)
                    return removeProjectByIndex(i);
            return false;
        }
    }

    private boolean removeProjectByIndex(int index)
    {
        synchronized(ModelRegistry.LOCK)
        {
            ArrayList<ProjectStore> projects = ModelRegistry.projects();
            if(index < 0 || index >= projects.size())
                return false;
            // The project is taken out of the list, its database released, and then its folder
            // deleted through m_pathHandler.
            ProjectStore project = projects.remove(index);
            project.release();
            m_pathHandler.removeProject(project.dir.getPath());
            return true;
        }
    }

    /**
     * The paths are project directories (a path to a .db file stands for its directory). Files that
     * are no SQLite database and directories already loaded are skipped; the new projects are
     * appended in ascending (time stamp, id) order.
     */
    private void nativeLoadProjects     (String[] databasePaths)
    {
        synchronized(ModelRegistry.LOCK)
        {
            ArrayList<ProjectStore> loaded = new ArrayList<>();
            for(String path : databasePaths)
            {
                File dir = projectDir(path);
                // Skips directories already registered and duplicates within this call, e.g.
                // a/main.db and a/ both map to a, so a is opened only once.
                if(loadedProject(dir) != null)
                    continue;
                boolean seen = false;
                for(ProjectStore project : loaded)
                    seen |= project.dir.equals(dir);
                if(seen)
                    continue;
                // A null from open means the path is no project database, and it is skipped.
                ProjectStore project = ProjectStore.open(dir);
                if(project != null)
                    loaded.add(project);
            }
            // Ids are assigned before sorting, so the tie-break compares final ids.
            assignProjectIds(loaded);
            Collections.sort(loaded, new Comparator<ProjectStore>()
            {
                @Override
                public int compare(ProjectStore a, ProjectStore b)
                {
                    // e.g. time stamps 20 and 10 put the second project first; equal stamps fall
                    // back to ascending id.
                    return a.timeStamp != b.timeStamp ? Long.compare(a.timeStamp, b.timeStamp) : Integer.compare(a.id, b.id);
                }
            });
            ModelRegistry.projects().addAll(loaded);
        }
    }

    private static File projectDir(String path)
    {
        File dir = new File(ProjectStore.orEmpty(path));
        // Only a name ending in .db that is not a directory is replaced by its parent.
        if(dir.getName().endsWith(".db") && !dir.isDirectory())
            dir = dir.getAbsoluteFile().getParentFile();
        try
        {
            return dir.getCanonicalFile();
        }
        catch(IOException e)
        {
            // If canonicalisation fails, the absolute path is used instead.
            return dir.getAbsoluteFile();
        }
    }

    private static ProjectStore loadedProject(File dir)
    {
        for(ProjectStore project : ModelRegistry.projects())
            if(project.dir.equals(dir))
                return project;
        return null;
    }

    /**
     * Stored ids stay unless missing or taken by another project (a copied directory); those get
     * max + 1, which an initialised database stores at once.
     */
    private static void assignProjectIds(List<ProjectStore> newProjects)
    {
        HashSet<Integer> used = new HashSet<>();
        for(ProjectStore project : ModelRegistry.projects())
            used.add(project.id);
        ArrayList<ProjectStore> needIds = new ArrayList<>();
        for(ProjectStore project : newProjects)
        {
            // used.add returns false for an id already taken, so of two copies with id 3 the first
            // keeps 3 and the second gets a new id; a kept id is reported to
            // ModelRegistry.seeProjectId.
            if(project.id > 0 && used.add(project.id))
                ModelRegistry.seeProjectId(project.id);
            else
                needIds.add(project);
        }
        for(ProjectStore project : needIds)
        {
            project.id = ModelRegistry.nextProjectId();
            // A database that still needs an upgrade gets its new id only in memory here.
            if(!project.isUpgradeRequired())
                project.writeProject();
        }
    }

    private PathHandler         m_pathHandler        = null;
    private Project             m_project            = null;
    private Locality            m_locality           = null;
    private Location            m_location           = null;
    private ArrayList<OnInventoryChangedListener> m_inventoryListeners;
    private boolean             m_isGpsProviderDisabled     = false;
    private boolean             m_isNetworkProviderDisabled = false;
    private boolean             m_hasLoadedProjects         = false;
    private boolean             m_shouldCreateProject       = false;
    /**
     * Starts true, so shouldShowProBannerThisSession and shouldShowPromoAdThisSession answer false
     * unless setIsPro(false) is called.
     */
    private boolean             m_isPro                     = true;
    private boolean             m_showProBannerThisSession  = true;
    private boolean             m_showPromoBanner           = true;
    private static final GregorianCalendar PROMO_END_DATE = new GregorianCalendar(2015, Calendar.APRIL, 15);
}
