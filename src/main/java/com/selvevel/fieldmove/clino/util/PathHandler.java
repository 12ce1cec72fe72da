package com.selvevel.fieldmove.clino.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * @file PathHandler.java
 */
public class PathHandler
{
    private static final boolean enableLogging = false;

    /**
     * @var   m_context
     * @brief the activity context required to access the file system
     */
    private Context m_context;

    /**
     * @var m_projectsPath
     * @brief the directory containing the user's saved projects.
     */
    private File m_projectsPath;

    /**
     * Constructor. Logs the storage configuration and creates the projects directory if needed.
     */
    public PathHandler(Context c)
    {
        this.m_context = c;

        // This block only logs storage diagnostics and has no effect on the paths used below.
        Log.d("com_selvevel_fieldmove_clino", "Query Storage - BEGIN");
        File[] paths = ContextCompat.getExternalFilesDirs(c, null);
        Log.d("com_selvevel_fieldmove_clino", "ContextCompat.getExternalFilesDirs length : " + paths.length);
        for(int i = 0; i < paths.length; ++i)
        {
            Log.d("com_selvevel_fieldmove_clino", "    storageVolume : " + i + " : " + paths[i]);
        }

        File path = Environment.getExternalStorageDirectory();
        String state = Environment.getExternalStorageState();
        Log.d("com_selvevel_fieldmove_clino", "Environment.getExternalStorageDirectory       : " + path.getAbsolutePath());
        Log.d("com_selvevel_fieldmove_clino", "Environment.getExternalStorageState           : " + state);

        File filesDir = m_context.getFilesDir();
        File extFilesDir = m_context.getExternalFilesDir(null);
        boolean extIsEmulated = Environment.isExternalStorageEmulated();

        Log.d("com_selvevel_fieldmove_clino", "Context.getFilesDir :                   " + filesDir);
        Log.d("com_selvevel_fieldmove_clino", "Context.getExternalFilesDir :           " + extFilesDir);
        Log.d("com_selvevel_fieldmove_clino", "Environment.isExternalStorageEmulated : " + extIsEmulated);

        int sdkInt = Build.VERSION.SDK_INT;
        String sdkString = Build.VERSION.RELEASE;
        Log.d("com_selvevel_fieldmove_clino", "SDK_INT    : " + sdkInt);
        Log.d("com_selvevel_fieldmove_clino", "SDK_STRING : " + sdkString);

        // isExternalStorageLegacy exists only from API 29, so this guard keeps older devices from
        // calling a method they do not have.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            Log.d("com_selvevel_fieldmove_clino", "Environment.isExternalStorageLegacy : " + Environment.isExternalStorageLegacy());
        }

        Log.d("com_selvevel_fieldmove_clino", "Query Storage - END");

        // Projects live at <external storage root>/<field_move>/<projects>, built from string
        // resources. A mkdirs failure is only logged and the handler is still built, so later
        // listings just come back empty.
        this.m_projectsPath =
                new File(Environment.getExternalStorageDirectory() + File.separator +
                         m_context.getString(R.string.field_move)  + File.separator +
                         m_context.getString(R.string.projects));
        if(!this.m_projectsPath.exists())
        {
            if(!this.m_projectsPath.mkdirs())
            {
                Log.e("com_selvevel_fieldmove_clino", "Failed to create path: " + this.m_projectsPath.getAbsolutePath());
            }
        }
    }

    /**
     * Get the full path to the user's saved project directories.
     * @return The full path to the user's saved project directories.
     */
    public String getProjectsPath() {
        // The trailing separator lets callers append a project directory name directly.
        return this.m_projectsPath.getAbsolutePath() + File.separator;
    }

    /**
     * Returns a list of full paths to all saved projects.
     * @return A list of full paths to all saved projects.
     */
    public String[] listProjectPaths()
    {
        // listFiles returns null if the directory is missing or cannot be read; both that case and
        // an empty directory yield an empty array. Only direct children are considered.
        File[] files = this.m_projectsPath.listFiles();
        if((files == null) || (files.length == 0)) { return new String[0]; }
        ArrayList<String> projectFiles = new ArrayList<>();
        for(int i = 0; i < files.length; ++i)
        {
            File file = files[i];
            if(this.isProjectFile(file))
            {
                projectFiles.add(file.getAbsolutePath());
            }
        }

        return projectFiles.toArray(new String[projectFiles.size()]);
    }

    /**
     * Returns true if the input file is a database file.
     * @param f is the file.
     * @return True if the file path ends with the database extension.
     */
    public Boolean isDbFile(File f)
    {
        if(f.isFile())
        {
            String filepath = f.getAbsolutePath();
            if((filepath.length() >= 3)
                    & (filepath.substring(filepath.length() - 3).contentEquals(".db")))
            {
                return true;
            }
        }
        return false;
    }

    private final String dirExtension = ".fm";
    private final String dbExtension = ".db";
    private final String dbFileName = "main.db";

    /**
     * Returns true if the input full directory path represents a project.
     * @param f is the directory.
     * @return True if the file path represents a project directory.
     */
    public Boolean isProjectFile(File f)
    {
        // A project is a directory whose name ends in ".fm" and that lists a non-directory entry
        // named "main.db". Any other ".fm" directory is logged and rejected.
        if(f.isDirectory())
        {
            String filePath = f.getAbsolutePath();
            if((filePath.length() >= 3) &
                    filePath.substring(filePath.length() - 3).contentEquals(dirExtension))
            {
                String[] filesInDir = f.list();
                for(String fileName : filesInDir)
                {
                    File oFile = new File(fileName);
                    String filename = oFile.getName();
                    if ((!oFile.isDirectory()) &&
                            (filename.equals(dbFileName)))
                    {
                        return true;
                    }
                }

                Log.w("com_selvevel_fieldmove_clino", "PathHandler.isProjectFile: the directory did not contain a project file: " + filePath);
            }
        }
        return false;
    }

    /**
     * Identify any problems with the input file name.
     * @param n is the name to test.
     * @return one of INVALID, EMPTY, FILE_EXISTS, or ACCEPTED
     */
    public FileName checkFileName(String n)
    {
        // Whitespace-only input counts as EMPTY. A name that formats to nothing, such as "!!", is
        // not reported EMPTY here and is checked as ".fm".
        if((n.length() == 0) || (n.trim().length() == 0))
        {
            Log.e("com_selvevel_fieldmove_clino", "PathHandler::checkFileName: EMPTY!");
            return FileName.EMPTY;
        }

        // Validation runs on the formatted name, so characters that formatFileName drops never
        // make a name INVALID. For example, "Site A!" is checked as "Site_A".
        String aName = this.formatFileName(n);
        if((aName.length() >= 3) && (aName.substring(aName.length() - 3).contentEquals(dirExtension)))
        {
            // strip off extension
            aName = aName.substring(0, aName.length() - 3);
        }

        // REGEX criteria for valid path names
        if (!aName.matches("[\\w]*"))
        {
            // invalid file names will fail
            Log.e("com_selvevel_fieldmove_clino", "PathHandler::checkFileName: \"" + aName + "\" is INVALID!");
            return FileName.INVALID;
        }
        else if(this.projectFileExists(aName))
        {
            // project file has same path as an existing project file.
            Log.e("com_selvevel_fieldmove_clino", "PathHandler::checkFileName: \"" + aName + "\" EXISTS!");
            return FileName.FILE_EXISTS;
        }

        return FileName.ACCEPTED;
    }

    /**
     * Test if a projects file exists with the input name.
     * @param n is the name to test.
     * @return true if a project file exists with the input name, otherwise false.
     */
    public Boolean projectFileExists(String n)
    {
        // The match is on the exact on-disk name, with ".fm", and is case-sensitive, so
        // "Site_A.fm" and "site_a.fm" count as different projects.
        String fileName = this.getFileName(n);

        if(this.m_projectsPath.exists())
        {
            String[] children = this.m_projectsPath.list();
            for (String aChild : children) {
                if (aChild.contentEquals(fileName)) {
                    // file exists.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Format a file name by removing whitespace and non-alphanumeric characters.
     * @param n is the file name to format.
     * @return the formatted file name.
     */
    public static String formatFileName(String n)
    {
        // replace spaces with underscores
        String name = n.trim();
        name = name.replace(' ', '_');

        // remove all invalid characters
        String regex = "[^\\w]";
        name = name.replaceAll(regex, "");

        return name;
    }

    /**
     * Get the file name.
     * @param n is the name of the project.
     * @return a name suitable for the project's file.
     */
    public String getFileName(String n)
    {
        // Appends ".fm" unless the formatted name already ends with it. For example, "Site A"
        // gives "Site_A.fm", and "x" gives "x.fm".
        String pathFileName = this.formatFileName(n);
        if(((pathFileName.length() >= 3) &&
            (!pathFileName.substring(pathFileName.length() - 3).contentEquals(this.dirExtension))) ||
            (pathFileName.length() < 3))
        {
            pathFileName = pathFileName + this.dirExtension;
        }
        return pathFileName;
    }

    /**
     * Create a new project file.
     * @param fileName is the name of the project.
     * @return the full path to the file location.
     */
    public String createProjectFile(String fileName)
    {
        // Returns the project directory path, not the path of main.db. It returns null if the name
        // is not ACCEPTED, if main.db already exists (createNewFile returns false), or if the file
        // cannot be read or written.
        FileName isFileNameOK = this.checkFileName(fileName);
        if(isFileNameOK != FileName.ACCEPTED)
        {
            return null;
        }

        File projectFileRoot = new File(this.m_projectsPath, this.getFileName(fileName));
        // The mkdirs result is ignored. If the directory cannot be made, createNewFile throws and
        // the IOException branch returns null.
        projectFileRoot.mkdirs();
        File projectFile = new File(projectFileRoot, this.dbFileName);
        try
        {
            if (projectFile.createNewFile() && projectFile.exists())
            {
                if (!projectFile.isFile())
                {
                    Log.e("com_selvevel_fieldmove_clino", "PathHandler::createProjectFile: is not a file!");
                    return null;
                }
                if (projectFile.canRead() && projectFile.canWrite())
                {
                    String projectFileRootPath = projectFileRoot.getAbsolutePath();
                    // Lets the media scanner pick up the new database file.
                    notifyFileSystemChanged(m_context, projectFile);
                    return projectFileRootPath;
                }
                else if (!projectFile.canRead())
                {
                    Log.e("com_selvevel_fieldmove_clino", "PathHandler::createProjectFile: cannot read file!");
                    return null;
                }
                else
                {
                    Log.e("com_selvevel_fieldmove_clino", "PathHandler::createProjectFile: cannot write file!");
                    return null;
                }
            }
        }
        catch(IOException e)
        {
            Log.e("com_selvevel_fieldmove_clino", "PathHandler::createProjectFile: IOException: " + e.toString());
            return null;
        }
        return null;
    }

    /**
     * Remove all files and directories pointed to by the input path.
     * @param path is the full path to the file or directory to delete.
     * @return true if the removal was successful, otherwise false.
     */
    public boolean removeProject(String path)
    {
        // Children are deleted depth-first, because File.delete only removes empty directories.
        // The return value reflects only the top-level entry; a failure on a child is logged but
        // not returned.
        File entry = new File(path);
        if(entry.isDirectory())
        {
            File[] children = entry.listFiles();
            for (File aChild : children)
            {
                removeProject(aChild.getAbsolutePath());
            }
        }

        if(!entry.delete())
        {
            Log.w("com_selvevel_fieldmove_clino", "PathHandler::removeProject: \"" + entry.getAbsolutePath() + "\" could not be deleted!");
            return false;
        }
        return true;
    }

    /**
     * Create the URI to an image file. In <i>Field Move</i> this is used to create the image files (<i>types
     * .jpg</i>) stored on external storage (internal or external memory).
     * @return the desired URI.
     */
    public static Uri getOutputImageFileUri(File mediaFile)
    {
        if(mediaFile != null)
        {
            return Uri.fromFile(mediaFile);
        }
        return null;
    }

    /**
     * Create the URI to an image file. In <i>Field Move</i> this is used to create the image files (<i>types
     * .jpg</i>) stored on external storage (internal or external memory).
     * @return the desired URI.
     */
    public Uri getOutputImageFileProviderUri(File mediaFile)
    {
        if(mediaFile != null)
        {
            // The authority is the package name plus ".provider". FileProvider resolves it only if
            // a provider with that authority is declared and its paths cover mediaFile.
            return FileProvider.getUriForFile(m_context, m_context.getApplicationContext().getPackageName() + ".provider", mediaFile);
        }
        return null;
    }

    /**
     * Create the URI to an image file. In <i>Field Move</i> this is used to create the image files (<i>types
     * .jpg</i>) stored on external storage (internal or external memory).
     * @return the desired URI.
     */
    public static Uri getOutputImageFileUri()
    {
        File mediaFile = getOutputImageFile();
        if(mediaFile != null)
        {
            return Uri.fromFile(mediaFile);
        }
        return null;
    }

    /**
     * Create an image file (<i>types .jpg</i>).
     * @return the image file.
     */
    private static File getOutputImageFile()
    {
        if (!isExternalStorageWritable())
        {
            return null;
        }

        // The path is DCIM/"Field Move" in public storage. Only the path is returned; no file is
        // created.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Field Move");
        if (!mediaStorageDir.exists())
        {
            if(!mediaStorageDir.mkdirs())
            {
                Log.e("com_selvevel_fieldmove_clino", "PathHandler::getOutputImageFile failed to create directory: " +
                        mediaStorageDir.getAbsolutePath());
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
    }
    
    public static Uri getOutputJPGFileUri(Project p)
    {
        File mediaFile = getOutputJPEGFile(p);
        if(mediaFile != null)
        {
            return Uri.fromFile(mediaFile);
        }
        return null;
    }
    
    public static File getOutputJPEGFile(Project p)
    {
        String fileName = "IMG_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())
                + ".jpeg";
        return createOutputImageFile(p, fileName);
    }
    
    public static File getOutputPNGFile(Project p)
    {
        String fileName = "IMG_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())
                + ".png";
        return createOutputImageFile(p, fileName);
    }
    
    public static File getOutputFilesDir(Project p)
    {
        File dir = new File(p.imagesDir());
        if(!dir.isDirectory())
        {
            return null;
        }
        return dir;
    }
    
    private static File createOutputImageFile(Project p, String fileName)
    {
        if(!isExternalStorageWritable())
        {
            return null;
        }
        
        // Create a media file name
        File mediaStorageDir = new File(p.imagesDir());
        // The mkdirs result is ignored, and the returned File has not been created.
        mediaStorageDir.mkdirs();
        return new File(mediaStorageDir, fileName);
    }
    
    public static Uri copyToProjectImages(Uri fileUri, Project p)
    {
        File projectImagesDir = new File(p.imagesDir());
        projectImagesDir.mkdirs();
        if(!projectImagesDir.isDirectory())
        {
            return null;
        }
        
        // getPath treats the URI as a plain file path, so only file-scheme URIs can resolve here.
        File inputFile = new File(fileUri.getPath());
        if(!inputFile.isFile())
        {
            return null;
        }
        File outputFile = new File(p.imagesDir(), inputFile.getName());
        // A file already in the images directory is returned as is, so the copy never reads and
        // truncates the same file.
        if(inputFile.equals(outputFile))
        {
            return fileUri;
        }
        
        try
        {
            copy(inputFile, outputFile);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return null;
        }
        return Uri.fromFile(outputFile);
    }
    
    public static void copy(File src, File dst) throws IOException
    {
        FileInputStream inStream = new FileInputStream(src);
        FileChannel inChannel = inStream.getChannel();
        FileOutputStream outStream = null;
        FileChannel outChannel = null;
        try
        {
            // Opening dst truncates any existing file with that name, so a same-named image in the
            // project is overwritten.
            outStream = new FileOutputStream(dst);
            outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally
        {
            inStream.close();
            if(inChannel != null)
            {
                inChannel.close();
            }
            if(outStream != null)
            {
                outStream.close();
            }
            if(outChannel != null)
            {
                outChannel.close();
            }
        }
    }
    
    public static boolean inExternalStorage(File p)
    {
        File eParent = Environment.getExternalStorageDirectory();
        // File.equals compares path text, so p must be absolute and written in the same form as
        // the storage root. A relative or differently spelled path does not match.
        if(p.equals(eParent))
        {
            return true;
        }
        
        File fileParent = p.getParentFile();
        while(fileParent != null)
        {
            if(fileParent.equals(eParent))
            {
                return true;
            }
            fileParent = fileParent.getParentFile();
        }
        return false;
    }
    
    /**
     * Only meaningful when inExternalStorage(file) is true, since the root's length is cut blindly
     * from the front. For example, root "/storage/emulated/0" and file
     * "/storage/emulated/0/a/b.db" give "<label>/a/b.db".
     */
    public static String humaniseExternalStorage(Resources res, File file)
    {
        String absolutePath = file.getAbsolutePath();
        if(!file.exists())
        {
            return "Cannot find file: " + absolutePath;
        }
        int eStorageLength = Environment.getExternalStorageDirectory()
                                        .getAbsolutePath()
                                        .length();
        String shortPath =
                absolutePath.substring(eStorageLength);
        return "<" + res.getString(R.string.external_storage) + ">" + shortPath;
    }

    /**
     * This will notify the media scanner that a file has changed and should be re-scanned.
     * @param context is the context to use to notify the file system.
     */
    public static void notifyFileSystemChanged(Context context, String filePath)
    {
        notifyFileSystemChanged(context, new File(filePath));
    }

    /**
     * This will notify the media scanner that a file has changed and should be re-scanned.
     * @param context is the context to use to notify the file system.
     * @param file is the file that was changed
     */
    public static void notifyFileSystemChanged(Context context, File file)
    {
        if(file.exists())
        {
            context.sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }
    
    public static boolean isExternalStorageWritable()
    {
        // Only MEDIA_MOUNTED counts; MEDIA_MOUNTED_READ_ONLY and unmounted states return false.
        boolean isWritable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if(!isWritable)
        {
            Log.w("com_selvevel_fieldmove_clino", "PathHandler: external storage is not writable!");
        }
        return isWritable;
    }

    public static void deleteRecursive(File fileOrDirectory)
    {
        // If the file does not exist, there's nothing to do.
        if(!fileOrDirectory.exists())
        {
            return;
        }

        // If the input argument is a directory we've been sent here to remove the directory along with all and sub-folders.
        if (fileOrDirectory.isDirectory())
        {
            // Children go first so each directory is empty when it is deleted. Failed deletes are
            // silently ignored.
            for (File child : fileOrDirectory.listFiles())
            {
                deleteRecursive(child);
            }
        }

        // It could be that the user has just passed us a single file path rather than a directory.
        fileOrDirectory.delete();
    }

    /**
     * Convert a byte count to a displayable string.
     * @param bytes is the memory capacity as bytes.
     * @param si set to true if results preferred in SI units.
     * @return a human readable string of the input byte capacity
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        // For example, 1536 with si=false gives exp 1 and "1.5 KiB", and with si=true gives "1.5
        // kB". Values below one unit, including negatives, print as plain bytes. A long never
        // needs more than exp 6 ("E"). String.format uses the default locale, so the decimal
        // separator may be a comma.
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");

        double val = bytes / Math.pow(unit, exp);
        return String.format("%.1f %sB", val, pre);
    }

    /**
     * File names can be...
     */
    public enum FileName
    {
        /**
         * Not allowed as the file name contains invalid characters.
         */
        INVALID,

        /**
         * Not allowed as the name is empty.
         */
        EMPTY,

        /**
         * Accepted as a file name.
         */
        ACCEPTED,

        /**
         * Not allowed as another file with the same name exists.
         */
        FILE_EXISTS
    }
}
