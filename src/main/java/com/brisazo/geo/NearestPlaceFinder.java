/*
 * Finds the nearest named place to a latitude and longitude using tile resources laid out on a
 * one-degree grid. A static initializer loads three boundary polygons from CSV resources.
 * findNearest rejects points outside the all-terrain polygon and otherwise calls
 * findNearestInTiles, which asks tileFileNames for rings of tile names of growing radius.
 * loadNearestFromFiles reads each tile's records and keeps the closest by haversine distance. A
 * result farther than 0.75 miles gets a distance and compass direction added to its name.
 */
package com.brisazo.geo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class NearestPlaceFinder {
/**
 * These fixed-length arrays are filled once in the static block; each CSV's row count must match
 * its array's length, because toArray writes into the given array only when the list fits, and
 * polygonContains reads every slot.
 */
private static final GeoPoint[] allTerrainPoints = new GeoPoint[31];
private static final GeoPoint[] mexicoPoints = new GeoPoint[170];
private static final GeoPoint[] canadaPoints = new GeoPoint[154];
/**
 * Rounds distances to at most one decimal, so 3.456 becomes 3.5; the static block sets '.' as the
 * separator whatever the default locale.
 */
private static final DecimalFormat distanceFormat = new DecimalFormat("#.#");

static {
    BufferedReader allTerrainReader = new BufferedReader(new InputStreamReader(
        NearestPlaceFinder.class.getResourceAsStream("/all_terrain.csv")));
    BufferedReader canadaReader = new BufferedReader(new InputStreamReader(
        NearestPlaceFinder.class.getResourceAsStream("/canada.csv")));
    BufferedReader mexicoReader = new BufferedReader(new InputStreamReader(
        NearestPlaceFinder.class.getResourceAsStream("/mexico.csv")));
    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    symbols.setDecimalSeparator('.');
    distanceFormat.setDecimalFormatSymbols(symbols);

    String line;
    String[] split;
    List<GeoPoint> list = new LinkedList<>();
    try {
        while ((line = allTerrainReader.readLine()) != null) {
            split = line.split(",");
            // Each CSV row holds longitude first and latitude second, so column 1 becomes the
            // latitude.
            list.add(new GeoPoint(Double.valueOf(split[1]), Double.valueOf(split[0])));
        }
        list.toArray(allTerrainPoints);

        list.clear();
        while ((line = canadaReader.readLine()) != null) {
            split = line.split(",");
            list.add(new GeoPoint(Double.valueOf(split[1]), Double.valueOf(split[0])));
        }
        list.toArray(canadaPoints);

        list.clear();
        while ((line = mexicoReader.readLine()) != null) {
            split = line.split(",");
            list.add(new GeoPoint(Double.valueOf(split[1]), Double.valueOf(split[0])));
        }
        list.toArray(mexicoPoints);
    } catch (IOException e) {
        e.printStackTrace();
    }
}

/**
 * Gets a closest city from given <code>lat</code> and <code>lon</code> point.
 * @param lat latitude
 * @param lon longitude
 * @return a closest city to given point
 */
public static GeoPoint findNearest(Double lat, Double lon) {
    // A point outside the combined boundary gets a placeholder result with code NA and distance 0,
    // and no tile search runs.
    if (!polygonContainsAt(allTerrainPoints, lat, lon)) {
        return new GeoPoint("Outside U.S. and Canada and Mexico", "NA", lat, lon);
    } else {
        return findNearestInTiles(lat, lon);
    }
}

public static boolean isInCanada(GeoPoint point) {
    return polygonContains(canadaPoints, point);
}

public static boolean isInCanadaAt(double lat, double lon) {
    return isInCanada(new GeoPoint(lat, lon));
}

/**
 * Loads the files in growing rings around the <code>lat</code> and <code>lon</code> points until a first point is found.<br>
 * If the last file searched was missing, also loads the files of the next ring to see if there are closer points.
 * @param lat latitude
 * @param lon longitude
 * @return a closest city
 */
private static GeoPoint findNearestInTiles(Double lat, Double lon) {
    final StringBuilder fileNameBuilder = new StringBuilder();
    // Ring radius in tiles; the loop grows it until some tile yields a record, so it ends only
    // once a ring contains at least one record.
    int incr = 1;
    GeoPoint nearest = null;
    while (nearest == null) {
        Set<String> files = tileFileNames(fileNameBuilder, lat, lon, incr);
        nearest = loadNearestFromFiles(files, lat, lon);
        incr++;
    }
    GeoPoint otherNearest = null;
    // A status below 1 means the last tile file read in that ring could not be opened, so the next
    // ring (incr has already advanced) is searched too, in case it holds a closer point.
    if (nearest.getSearchStatus() < 1) {
        Set<String> files = tileFileNames(fileNameBuilder, lat, lon, incr);
        otherNearest = loadNearestFromFiles(files, lat, lon);
    }
    if (otherNearest == null) {
        return nearest;
    } else {
        // When the two distances are equal, the point from the outer ring is returned.
        if (otherNearest.getDistance() > nearest.getDistance()) {
            return nearest;
        } else {
            return otherNearest;
        }
    }
}

/**
 * Calculates the file names of the tiles in a ring of radius <code>incr</code> around the
 * <code>lat</code> and <code>lon</code> points.<br>
 * If <code>incr</code> equals 1 also add the file name of <code>lat</code> and <code>lon</code> point itself.<br>
 * For example, if <code>incr</code> equals 1, returns 9 file names:
 * <table>
 *     <tr><td>-1, +1</td><td>-1, 0</td><td>-1, -1</td></tr>
 *     <tr><td> 0,+1</td><td>0,0 [1, if incr = 1]</td><td>0, -1</td></tr>
 *     <tr><td>+1, +1</td><td>+1, 0</td><td>+1, -1</td></tr>
 * </table>
 * @param fileNameBuilder utility StringBuilder (to avoid allocating it
 *                        on each file name calculation)
 * @param lat latitude
 * @param lon longitude
 * @param incr ring radius
 * @return file names of a ring around the <code>lat</code> and <code>lon</code> points
 */
private static Set<String> tileFileNames(StringBuilder fileNameBuilder, Double lat, Double lon, int incr) {
    // intValue truncates toward zero before the +180 shift; for example, lat 45.7 and lon -122.3
    // give indices 225 and 58, which name the tile /225-58.dat.
    int latIndex = lat.intValue() + 180;
    int lonIndex = lon.intValue() + 180;
    Set<String> names = new HashSet<>();
    for (int x = 0; x <= incr; x++) {
        for (int y = 0; y <= incr; y++) {
            // Only non-negative offsets are tested here; each (x, y) that passes is mirrored into
            // all four quadrants below, and the set drops the duplicates that arise when x or y is
            // 0.
            if (ringOverlaps(x, y, incr, incr)) {
                int i1 = latIndex + x;
                int j1 = lonIndex + y;
                names.add(tileFileName(fileNameBuilder, i1, j1));
                int i2 = latIndex - x;
                names.add(tileFileName(fileNameBuilder, i2, j1));
                int j2 = lonIndex - y;
                names.add(tileFileName(fileNameBuilder, i2, j2));
                names.add(tileFileName(fileNameBuilder, i1, j2));
            }
        }
    }
    // For radius 1, ringOverlaps rejects (0, 0) because all four of its corners lie about 0.707
    // from the center, so the center tile is added here; with the eight ring tiles that makes
    // nine.
    if (incr == 1) {
        names.add(tileFileName(fileNameBuilder, latIndex, lonIndex));
    }
    return names;
}

// Whether some corner of the unit cell at (x, y) lies within outerRadius and some corner lies at or beyond innerRadius.
private static boolean ringOverlaps(double x, double y, int innerRadius, int outerRadius) {
    // The shift makes d1 to d4 the distances of the cell's four corners from the center; for
    // example, (1, 0) at radius 1 has corners at 0.707 and 1.58, so it passes both tests.
    x -= 0.5;
    y -= 0.5;
    double xx = x * x;
    double yy = y * y;
    double d1 = Math.sqrt(xx + yy);
    x += 1;
    double nextXx = x * x;
    double d2 = Math.sqrt(nextXx + yy);
    y += 1;
    yy = y * y;
    double d3 = Math.sqrt(xx + yy);
    double d4 = Math.sqrt(nextXx + yy);
    return (d1 <= outerRadius || d2 <= outerRadius || d3 <= outerRadius || d4 <= outerRadius) &&
           (d1 >= innerRadius || d2 >= innerRadius || d3 >= innerRadius || d4 >= innerRadius);
}

private static boolean polygonContainsAt(GeoPoint[] polygon, double lat, double lon) {
    return polygonContains(polygon, new GeoPoint(lat, lon));
}

private static boolean polygonContains(GeoPoint[] polygon, GeoPoint test) {
    boolean result = false;
    // Even-odd ray test with longitude as the crossing axis: each edge from vertex j to vertex i
    // that straddles the test longitude and lies above the point flips the result, and starting j
    // at the last vertex includes the closing edge.
    int j = polygon.length - 1;
    for (int i = 0; i < polygon.length; i++) {
        if ((polygon[i].getLongitude() > test.getLongitude()) != (polygon[j].getLongitude() > test.getLongitude())
                && (test.getLatitude() < (polygon[j].getLatitude() - polygon[i].getLatitude())
                    * (test.getLongitude() - polygon[i].getLongitude())
                    / (polygon[j].getLongitude() - polygon[i].getLongitude()) + polygon[i].getLatitude())) {
            result = !result;
        }
        j = i;
    }
    return result;
}

private static String tileFileName(StringBuilder builder, int lat, int lon) {
    // Wraps indices into 0..359 with one add or subtract, so ring offsets past either edge land on
    // the other side.
    if (lat < 0) {
        lat += 360;
    } else if (lat >= 360) {
        lat -= 360;
    }
    if (lon < 0) {
        lon += 360;
    } else if (lon >= 360) {
        lon -= 360;
    }
    builder.setLength(0)   ;
    builder.append("/");
    builder.append(lat);
    builder.append("-");
    builder.append(lon);
    builder.append(".dat");
    return builder.toString();
}

private static GeoPoint loadNearestFromFiles(Set<String> names, double lat, double lon) {
    GeoPoint nP = null;
    double dist = Double.MAX_VALUE;
    for (String file : names) {
        // The status starts at 1 and drops to 0 when the tile resource can't be opened as an
        // object stream, in which case the file is skipped.
        int status = 1;
        int i = 0;
        ObjectInputStream stream = null;
        try {
            stream = new ObjectInputStream(NearestPlaceFinder.class.getResourceAsStream(file));
        } catch (Exception e) {
            status = 0;
        }
        if (stream != null) {
            // Each record is two UTF strings (name, then code) followed by two floats (latitude,
            // then longitude); reading repeats until an exception, normally the end of the stream,
            // so i ends one above the number of records read.
            while (true) {
                i++;
                try {
                    String name = stream.readUTF();
                    String code = stream.readUTF();
                    Double la = Double.valueOf(stream.readFloat());
                    Double lo = Double.valueOf(stream.readFloat());
                    double d = haversineMiles(lat, lon, la, lo);
                    // Strict less-than keeps the earlier record on a tie; dist carries across
                    // files, so nP ends as the nearest point over the whole set.
                    if (d < dist) {
                        nP = new GeoPoint(name, code, la, lo, d, lat, lon);
                        dist = d;
                    }
                } catch (IOException e) {
                    System.out.println("Attempts in " + file + ": " + i);
                    break;
                } catch (Exception e) {
                    break;
                }
            }
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // After each file, the current best point's status is overwritten with that file's status,
        // so the final value follows whichever file the HashSet yields last.
        if (nP != null) {
            nP.setSearchStatus(status);
        }
    }
    if (nP != null) {
        // Beyond 0.75 miles the name becomes a label such as "3.5 mi NE of " followed by the place
        // name.
        if (dist > 0.75) {
            nP.setName(distanceFormat.format(dist) + " mi " + compassDirection(nP, lat, lon) + " of " + nP.getName());
        }
        nP.setSearchStatus(nP.getSearchStatus());
    }
    return nP;
}

public static double haversineMiles(double lat1, double lon1, double lat2, double lon2) {
    // Earth radius in miles, so the result is in miles; one degree of latitude at the same
    // longitude gives about 69.2.
    final double radius = 3963.1906;
    final double toRadians = Math.PI / 180;

    final double dLat = (lat2 - lat1) * toRadians;
    final double dLon = (lon2 - lon1) * toRadians;

    lat1 *= toRadians;
    lat2 *= toRadians;

    final double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
    final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    return radius * c;
}

public static String compassDirection(GeoPoint p1, double lat, double lon) {
    // Angle from p1 to the query point, with the longitude difference as x and the latitude
    // difference as y, so 0 is east and 90 is north; a query due north of p1 gives 90 and returns
    // N. Each sector spans 45 degrees, and both ends near ±180 map to W.
    double degrees = Math.toDegrees(Math.atan2(lat - p1.getLatitude(), lon - p1.getLongitude()));
    if (Math.abs(degrees) <= 22.5) {
        return "E";
    } else if (degrees > 0) {
        if (degrees <= 67.5) {
            return "NE";
        } else if (degrees <= 112.5) {
            return "N";
        } else if (degrees <= 157.5) {
            return "NW";
        } else {
            return "W";
        }
    } else {
        if (degrees >= -67.5) {
            return "SE";
        } else if (degrees >= -112.5) {
            return "S";
        } else if (degrees >= -157.5) {
            return "SW";
        } else {
            return "W";
        }
    }
}
}
