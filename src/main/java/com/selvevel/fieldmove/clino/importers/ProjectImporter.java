/*
 * Copies everything in one project into the active project: rock units, symbols, image files,
 * localities with their data, and optionally base maps. It first finds the source project by its
 * handle and counts the work: one unit per locality, per datum and per image to copy. It then maps
 * source rock units and symbols to matches in the target, creating those it lacks. Next it copies
 * images, renaming them on name clashes, rebuilds localities and data under fresh hashed ids, and
 * copies base maps last. Progress goes to an optional listener in steps from 0 to 10, and a false
 * reply from the listener counts as a cancel. Whatever was added is recorded in an Undo, and any
 * failure or cancel removes it before false is returned.
 */
package com.selvevel.fieldmove.clino.importers;

import android.util.Log;
import android.util.SparseArray;

import com.selvevel.fieldmove.clino.activities.ModelActivity;
import com.selvevel.fieldmove.clino.model.BaseMap;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.DatumId;
import com.selvevel.fieldmove.clino.model.HashId;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.LocalityId;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.model.RockUnit;
import com.selvevel.fieldmove.clino.model.Symbol;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/** Imports a non-active project into the active project.
 *
 * A typical usage would be:
 *
 *  Project src = m_modelManager.project(projectId);
 *  ProjectImporter importer = new ProjectImporter(m_modelManager.project());
 *  boolean success = importer.importProject(src, true, true);
 */
public class ProjectImporter  {

    // The active project receiving the import.
    private Project  m_project;

    /** Interface to receive progress notifications. */
    public interface ProgressChangedListener {

        /**
         * The progress changed and the call must respond by returning true if the process should continue; otherwise,
         * return false.
         */
        public boolean setProgress(int percent);
    }

    // Classes implementing this interface can receive percentage notifications from the JNI.
    private ProgressChangedListener m_progressListener;

    /**
     * The target project; every import goes into this project.
     */
    public ProjectImporter(Project project) {
        m_project = project;
    }

    /** Changes the progress notification listener. */
    public void setProgressChangedListener(ProgressChangedListener listener) {
        // May be null; setProgress then always answers true, so the import cannot be cancelled.
        m_progressListener = listener;
    }

    /* Imports sourceProject into the current project. */
    public boolean importProject(Project sourceProject, boolean importImages, boolean importBaseMaps) {
        // The project is passed to nativeImport as a handle and looked up again among the
        // ModelManager's projects.
        return nativeImport(this, m_project.nativeHandle(), sourceProject.nativeHandle(), importImages, importBaseMaps);
    }

    /** Generates a project hash. */
    private String createHash(String text) {
        // The result is an MD5 hex string of the source hash followed by the current time, used as
        // the new locality or datum id.
        text += ModelActivity.currentTime();     // Add a time component to guarantee uniqueness.
        return HashId.MD5(text);
    }

    /* Callback invoked by the importer when the percent completed changes.  Returns true if the import should continue;
     * otherwise, returns false.
     */
    private boolean setProgress(int percent) {
        // With no listener the import always goes on.
        return m_progressListener != null? m_progressListener.setProgress(percent) : true;
    }

    /** Imports the source project into the target project natively. */
    private boolean nativeImport(ProjectImporter importer, long targetHandle, long sourceHandle, boolean importImages, boolean importBaseMaps) {
        // source is the last loaded project whose handle equals sourceHandle; it stays null when
        // none matches.
        Project target = importer.m_project;
        Project source = null;
        ModelManager manager = ModelManager.INSTANCE;
        for (int i = 0; i < manager.projectCount(); ++i) {
            Project project = manager.project(i);
            if (project.nativeHandle() == sourceHandle)
                source = project;
        }
        // Bad handles and importing a project into itself are rejected here, before anything in
        // the target changes.
        if (targetHandle == 0 || target == null || target.nativeHandle() != targetHandle || source == null
                || targetHandle == sourceHandle || source.id.id == target.id.id)
            return false;
        // The first report is step 0, so a cancel at this point returns with nothing added and
        // nothing to undo.
        if (!importer.setProgress(0))
            return false;

        // What there is to import.
        ArrayList<Locality> localities = new ArrayList<>();
        ArrayList<ArrayList<Datum>> data = new ArrayList<>();
        ArrayList<String> images = new ArrayList<>();
        int total = 0;
        // Loads each source locality and counts the work. For example, localities with 3 and 1
        // data and 2 distinct images give total = (1+3) + (1+1) + 2 = 8.
        for (int i = 0; i < source.localityCount(); ++i) {
            Locality locality = source.locality(i);
            locality.load();
            ArrayList<Datum> list = new ArrayList<>();
            for (int j = 0; j < locality.dataCount(); ++j) {
                Datum datum = locality.datum(j);
                list.add(datum);
                String image = datum.imagePath();
                // An image is queued only once, only when images are wanted, and only if its file
                // exists in the source images folder.
                if (importImages && !image.isEmpty() && !images.contains(image)
                        && new File(source.imagesDir(), image).isFile())
                    images.add(image);
            }
            localities.add(locality);
            data.add(list);
            total += 1 + list.size();
        }
        total += images.size();

        // Everything added to the target from here on is recorded, so any later `return
        // undo.rollBack()` takes it out again and yields false.
        Undo undo = new Undo(target);
        // done[0] counts finished units and done[1] holds the last step reported; see progress().
        int[] done = {0, 0};

        // Rock units by name, symbols by type, icon and name.
        HashMap<Integer, RockUnit> units = new HashMap<>();
        for (RockUnit unit : source.rockUnits()) {
            RockUnit match = null;
            int maxId = 0;
            for (RockUnit existing : target.rockUnits()) {
                maxId = Math.max(maxId, existing.id());
                // Matching ignores case and surrounding spaces; if several target units match, the
                // last one wins.
                if (existing.getName().trim().equalsIgnoreCase(unit.getName().trim()))
                    match = existing;
            }
            if (match == null) {
                // A new unit takes one more than the highest id among the target units listed at
                // this point.
                match = new RockUnit(maxId + 1, unit.getName(), unit.getColourDb());
                if (!target.addRockUnit(match))
                    return undo.rollBack();
                undo.units.add(match);
            }
            // Keyed by source unit id, so the data below can find their target unit.
            units.put(unit.id(), match);
        }
        SparseArray<Symbol> sourceSymbols = source.symbols();
        SparseArray<Symbol> targetSymbols = target.symbols();
        HashMap<Integer, Symbol> symbols = new HashMap<>();
        for (int i = 0; i < sourceSymbols.size(); ++i) {
            Symbol symbol = sourceSymbols.valueAt(i);
            Symbol match = null;
            for (int j = 0; j < targetSymbols.size(); ++j) {
                Symbol existing = targetSymbols.valueAt(j);
                // A symbol matches only when its type, its icon and its exact name all agree.
                if (existing.symbolType() == symbol.symbolType() && existing.iconId() == symbol.iconId()
                        && existing.name().equals(symbol.name()))
                    match = existing;
            }
            if (match == null) {
                // SparseArray keys are sorted ascending, so the last key is the largest. For
                // example, keys 1, 4 and 9 give the new id 10, and an empty array gives 1.
                int maxId = targetSymbols.size() == 0 ? 0 : targetSymbols.keyAt(targetSymbols.size() - 1);
                match = Symbol.addExistingSymbol(maxId + 1, symbol.name(), symbol.iconId(), symbol.symbolType().value, false);
                if (!target.addSymbol(match))
                    return undo.rollBack();
                undo.symbols.add(match);
            }
            symbols.put(symbol.id, match);
        }
        // Reading the source symbols moved the shared next id; keep it above the target's ids.
        if (targetSymbols.size() > 0) {
            Symbol last = targetSymbols.valueAt(targetSymbols.size() - 1);
            // The last target symbol is re-added with its own id and lock flag, so only the shared
            // next id is affected.
            Symbol.addExistingSymbol(last.id, last.name(), last.iconId(), last.symbolType().value, last.isLocked);
        }

        // Images, renamed when another file of that name is there.
        HashMap<String, String> imageNames = new HashMap<>();
        for (String image : images) {
            File from = new File(source.imagesDir(), image);
            File to = new File(target.imagesDir(), image);
            int dot = image.lastIndexOf('.');
            String stem = dot < 0 ? image : image.substring(0, dot);
            String ext = dot < 0 ? "" : image.substring(dot);
            // Tries stem_1, stem_2 and so on until the name is free or the file there has
            // identical bytes. For example, a.jpg becomes a_1.jpg, and with no dot the suffix is
            // empty.
            for (int n = 1; to.exists() && !sameContent(from, to); ++n)
                to = new File(target.imagesDir(), stem + "_" + n + ext);
            // An identical file already in the target is reused without copying and is not
            // recorded, so rollback leaves it in place.
            if (!to.exists()) {
                if (!copy(from, to))
                    return undo.rollBack();
                undo.files.add(to);
            }
            // Data look up their new file name here, since it may differ from the source name.
            imageNames.put(image, to.getName());
            if (!progress(importer, done, total))
                return undo.rollBack();
        }

        // Localities and their data.
        for (int i = 0; i < localities.size(); ++i) {
            Locality from = localities.get(i);
            // Each locality gets a new id, so importing the same project twice makes separate
            // copies.
            Locality to = target.createLocality(new LocalityId(importer.createHash(from.id.hash)));
            // The id is recorded before sync, so a failed sync still removes the new locality.
            undo.localities.add(to.id);
            to.setName(from.name());
            to.setDescription(from.description());
            to.setTimeStamp(from.timeStamp());
            to.setLatitude(from.latitude());
            to.setLongitude(from.longitude());
            to.setAltitude(from.altitude());
            to.setHorizontalAccuracy(from.horizontalAccuracy());
            to.setVerticalAccuracy(from.verticalAccuracy());
            to.setColour(from.colour());
            to.setVisible(from.visible());
            if (!to.sync() || !progress(importer, done, total))
                return undo.rollBack();
            for (Datum datum : data.get(i)) {
                DatumId id = new DatumId(importer.createHash(datum.id.hash));
                RockUnit unit = units.get(datum.rockUnitId());
                // A unit not mapped above becomes a placeholder with the datum's own unit id, an
                // empty name and colour 000000; it is not added to the target.
                if (unit == null)
                    unit = new RockUnit(datum.rockUnitId(), "", "000000");
                Symbol symbol = symbols.get(datum.symbolId());
                String image = imageNames.containsKey(datum.imagePath()) ? imageNames.get(datum.imagePath()) : datum.imagePath();
                Datum copy;
                switch (datum.dataType()) {
                    case PLANE:
                        // Planes and lineations with no mapped symbol fall back to the target's
                        // default plane or line symbol.
                        if (symbol == null)
                            symbol = target.symbol(Symbol.DEFAULT_PLANE_ID);
                        copy = to.createPlane(id, datum.latitude(), datum.longitude(), datum.dip(), datum.azimuth(), unit, symbol, datum.comment());
                        break;
                    case LINEATION:
                        if (symbol == null)
                            symbol = target.symbol(Symbol.DEFAULT_LINE_ID);
                        copy = to.createLineation(id, datum.latitude(), datum.longitude(), datum.plunge(), datum.plungeAzimuth(), unit, symbol, datum.comment());
                        break;
                    case ANNOTATION:
                        copy = to.createAnnotation(id, datum.latitude(), datum.longitude(), datum.comment());
                        break;
                    case IMAGE:
                        copy = to.createPhoto(id, datum.latitude(), datum.longitude(), image, datum.comment(), datum.azimuth());
                        break;
                    // A datum of any other type is skipped but still counts as one progress unit
                    // below.
                    default:
                        copy = null;
                        break;
                }
                if (copy != null) {
                    // Every orientation field and the image name are copied whatever the type, and
                    // the values set at creation are written again.
                    copy.setTimeStamp(datum.timeStamp());
                    copy.setAltitude(datum.altitude());
                    copy.setHorizontalAccuracy(datum.horizontalAccuracy());
                    copy.setVerticalAccuracy(datum.verticalAccuracy());
                    copy.setDip(datum.dip());
                    copy.setAzimuth(datum.azimuth());
                    copy.setPlunge(datum.plunge());
                    copy.setPlungeAzimuth(datum.plungeAzimuth());
                    copy.setImagePath(image);
                    if (!copy.sync())
                        return undo.rollBack();
                }
                if (!progress(importer, done, total))
                    return undo.rollBack();
            }
        }

        // Base maps, copied when they lie in the source project.
        if (importBaseMaps) {
            ArrayList<BaseMap> targetMaps = target.baseMaps();
            for (BaseMap map : new ArrayList<>(source.baseMaps())) {
                // Entries named "Device Maps" are skipped, and so is any map whose path the target
                // already lists.
                if (map.name.equals("Device Maps"))
                    continue;
                boolean known = false;
                for (BaseMap existing : targetMaps)
                    known |= existing.path.equals(map.path);
                if (known)
                    continue;
                String path = map.path;
                File file = new File(path);
                // Only files lying under the source project folder are copied; the separator keeps
                // a sibling folder such as "/p/ab2" from matching "/p/ab". Maps outside that
                // folder keep their original path.
                if (file.isFile() && file.getAbsolutePath().startsWith(source.path() + File.separator)) {
                    File to = new File(target.path(), file.getName());
                    // A file of that name already in the target is reused, and the map points at
                    // it.
                    if (!to.exists()) {
                        if (!copy(file, to))
                            return undo.rollBack();
                        undo.files.add(to);
                    }
                    path = to.getAbsolutePath();
                }
                BaseMap copy = new BaseMap(map.name, path, false);
                // Only maps the target accepts are recorded for rollback.
                if (target.addBaseMap(copy))
                    undo.maps.add(copy);
            }
        }

        // A false answer to the final report of step 10 undoes the whole import and returns false.
        return importer.setProgress(10) || undo.rollBack();
    }

    // Reports floor(10 * done / total) when it changes; false when cancelled.
    private static boolean progress(ProjectImporter cb, int[] done, int total) {
        // For example, with total 8 the first unit gives 10/8 = 1 and the fourth gives 40/8 = 5.
        // Max(1, total) keeps the divisor from being zero.
        int step = ++done[0] * 10 / Math.max(1, total);
        // When the step does not change the listener is not asked, so a cancel is noticed only
        // when the step changes.
        if (step == done[1])
            return true;
        done[1] = step;
        return cb.setProgress(step);
    }

    private static boolean copy(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int n;
            // A read that returns zero or -1 ends the loop.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            Log.e("com_selvevel_fieldmove_clino", "Import: could not copy " + from + " " + e);
            // The partial destination file is deleted, so a failed copy leaves nothing behind.
            to.delete();
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static boolean sameContent(File a, File b) {
        // Files of different length differ; equal lengths are then compared one byte at a time.
        if (a.length() != b.length())
            return false;
        InputStream x = null, y = null;
        try {
            x = new BufferedInputStream(new FileInputStream(a));
            y = new BufferedInputStream(new FileInputStream(b));
            int c;
            while ((c = x.read()) != -1)
                if (c != y.read())
                    return false;
            return true;
        } catch (IOException e) {
            // A read error counts as different content, so the renaming loop moves on to the next
            // name.
            return false;
        } finally {
            try {
                if (x != null) x.close();
                if (y != null) y.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** What an import has added to the target so far, taken out again on cancel or failure. */
    private static class Undo {
        final Project target;
        final ArrayList<LocalityId> localities = new ArrayList<>();
        final ArrayList<RockUnit> units = new ArrayList<>();
        final ArrayList<Symbol> symbols = new ArrayList<>();
        final ArrayList<BaseMap> maps = new ArrayList<>();
        final ArrayList<File> files = new ArrayList<>();

        Undo(Project target) {
            this.target = target;
        }

        /**
         * Removes localities, units, symbols and maps, then deletes the copied files. It always
         * returns false, so callers can return its result as the import's result.
         */
        boolean rollBack() {
            for (LocalityId id : localities)
                target.removeLocality(id);
            for (RockUnit unit : units)
                target.removeRockUnit(unit);
            for (Symbol symbol : symbols)
                target.removeSymbol(symbol);
            for (BaseMap map : maps)
                target.removeBaseMap(map);
            for (File file : files)
                file.delete();
            return false;
        }
    }
}
