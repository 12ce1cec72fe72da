/*
 * Tests LocationUtils: projectBoundingBoxE6 over a project's localities, contains between two
 * boxes, and the degree, minute and second strings for latitude and longitude.
 */
package com.selvevel.fieldmove.clino.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selvevel.fieldmove.clino.ModelTestSupport;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.LocalityId;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBoxE6;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsBoundsTest {

  @Test
  public void mapBoundsContainProjectOnlyWhenEveryLocalityLiesInside() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    ModelTestSupport.freshModel();
    ModelManager model = ModelManager.INSTANCE;
    // Projects already on disk are loaded before a new one is created and made current.
    model.loadProjects(new PathHandler(app).listProjectPaths());
    String path = new PathHandler(app).createProjectFile("Project 1");
    model.setProject(model.createProject("Project 1", "", "", path));
    Project project = model.project();
    double[][] places = {{46.2, 7.0}, {46.8, 6.5}, {45.9, 8.1}};
    for (double[] place : places) {
      Locality locality = project.createLocality(
          LocalityId.generateLocalityId(LocalityId.identifier(app), place[0], place[1], System.nanoTime()));
      locality.setLatitude(place[0]);
      locality.setLongitude(place[1]);
      // sync must succeed so the localities' positions are part of the project that the bounding
      // box reads.
      assertTrue(locality.sync());
    }

    BoundingBoxE6 projectBounds = LocationUtils.projectBoundingBoxE6(project);
    // osmdroid's BoundingBoxE6 takes north, east, south, west; the localities span latitudes 45.9
    // to 46.8 and longitudes 6.5 to 8.1, inside 45.8 to 47 and 6.4 to 8.2.
    assertTrue(LocationUtils.contains(new BoundingBoxE6(47, 8.2, 45.8, 6.4), projectBounds));
    // The last locality (east 8.1) lies outside.
    assertFalse(LocationUtils.contains(new BoundingBoxE6(47, 8.0, 45.8, 6.4), projectBounds));
  }

  @Test
  public void southAndWestAreShownByTheirLetterAlone() {
    // The sign is dropped and the hemisphere letter added: -51.5 becomes 51° 30' 0" S, since 0.5°
    // is 30', and -0.25 becomes 0° 15' 0" W.
    assertEquals("51° 30' 0\" S", LocationUtils.convertLatitude(-51.5));
    assertEquals("0° 15' 0\" W", LocationUtils.convertLongitude(-0.25));
    assertEquals("10° 15' 0\" E", LocationUtils.convertLongitude(10.25));
  }
}
