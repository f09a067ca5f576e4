/*
 * One test covers both lookups. findNearest must return a place's own name and code when on it, a
 * distance in miles and a compass direction from the nearest place when off it, and a fixed text
 * over open ocean. isInCanadaAt must answer point by point on either side of a border.
 */
package com.brisazo.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NearestPlaceFinderTest {

    @Test
    public void namesTheNearestPlaceAndTellsCanadaApart() {
        // the fleet server's Newark yard, where the trucks stand
        GeoPoint yard = NearestPlaceFinder.findNearest(40.7357, -74.1724);
        // Name and code are separate fields, and the code here is the state abbreviation.
        assertEquals("Newark", yard.getName());
        assertEquals("NJ", yard.getCode());
        // off every place: miles and direction from the nearest one
        assertEquals("2.1 mi NE of Elizabeth", NearestPlaceFinder.findNearest(40.69, -74.19).getName());
        // far from any tile: the search widens until it finds one
        assertEquals("341.2 mi SW of Churchill", NearestPlaceFinder.findNearest(55.0, -100.0).getName());
        // the Atlantic
        assertEquals("Outside U.S. and Canada and Mexico", NearestPlaceFinder.findNearest(35.0, -50.0).getName());

        // either side of the Detroit River, and Toronto against Newark
        assertTrue(NearestPlaceFinder.isInCanadaAt(42.3149, -83.0364));
        assertFalse(NearestPlaceFinder.isInCanadaAt(42.3314, -83.0458));
        assertTrue(NearestPlaceFinder.isInCanadaAt(43.6532, -79.3832));
        assertFalse(NearestPlaceFinder.isInCanadaAt(40.7357, -74.1724));
    }
}
