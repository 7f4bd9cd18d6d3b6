/*
 * Converts RT90 grid coordinates to WGS84 degrees by the inverse Gauss-Krüger projection on the
 * GRS 80 ellipsoid. The constructor fixes the projection constants through setProjection, and
 * convert reads them on each call. It shifts and scales the grid point onto the projection plane,
 * removes the projection series, and turns the resulting conformal latitude into geodetic
 * latitude. toLatLon only delegates to convert.
 */
package geo;

/**
 * Converts Swedish RT90 grid coordinates (X northing, Y easting) to WGS84 latitude and longitude with the
 * Gauss-Krueger formulas.
 */
public class Rt90Converter {
    private static final double AXIS = 6378137.0; // GRS 80
    private static final double FLATTENING = 1.0 / 298.257222101;

    private double centralMeridian;
    private double scale;
    private double falseNorthing;
    private double falseEasting;

    public Rt90Converter() {
        setProjection("rt90_2.5_gon_v");
    }

    /**
     * Only the RT90 2.5 gon V projection is known.
     */
    public void setProjection(String projection) {
        // Central meridian in decimal degrees: 15 + 48/60 + 22.624306/3600 ≈ 15.8062845°.
        centralMeridian = 15.0 + 48.0 / 60.0 + 22.624306 / 3600.0;
        scale = 1.00000561024;
        falseNorthing = -667.711;
        falseEasting = 1500064.274;
    }

    /**
     * @return latitude and longitude in degrees, in that order
     */
    public double[] convert(double x, double y) {
        // e2 is the squared eccentricity f(2 − f) and n is f/(2 − f); every series coefficient
        // below is a polynomial in one of them.
        double e2 = FLATTENING * (2.0 - FLATTENING);
        double n = FLATTENING / (2.0 - FLATTENING);
        // Rectifying radius of the ellipsoid, which turns grid metres into the angle-like xi and
        // eta below.
        double aRoof = AXIS / (1.0 + n) * (1.0 + n * n / 4.0 + n * n * n * n / 64.0);
        double delta1 = n / 2.0 - 2.0 * n * n / 3.0 + 37.0 * n * n * n / 96.0 - n * n * n * n / 360.0;
        double delta2 = n * n / 48.0 + n * n * n / 15.0 - 437.0 * n * n * n * n / 1440.0;
        double delta3 = 17.0 * n * n * n / 480.0 - 37 * n * n * n * n / 840.0;
        double delta4 = 4397.0 * n * n * n * n / 161280.0;
        double aStar = e2 + e2 * e2 + e2 * e2 * e2 + e2 * e2 * e2 * e2;
        double bStar = -(7.0 * e2 * e2 + 17.0 * e2 * e2 * e2 + 30.0 * e2 * e2 * e2 * e2) / 6.0;
        double cStar = (224.0 * e2 * e2 * e2 + 889.0 * e2 * e2 * e2 * e2) / 120.0;
        double dStar = -(4279.0 * e2 * e2 * e2 * e2) / 1260.0;

        // Worked case: x = falseNorthing and y = falseEasting give xi = eta = 0. Every sine and
        // sinh term then vanishes, phiStar and deltaLambda are 0, latitude is 0 and longitude
        // equals the central meridian.
        double xi = (x - falseNorthing) / (scale * aRoof);
        double eta = (y - falseEasting) / (scale * aRoof);
        double xiPrim = xi
                - delta1 * Math.sin(2.0 * xi) * Math.cosh(2.0 * eta)
                - delta2 * Math.sin(4.0 * xi) * Math.cosh(4.0 * eta)
                - delta3 * Math.sin(6.0 * xi) * Math.cosh(6.0 * eta)
                - delta4 * Math.sin(8.0 * xi) * Math.cosh(8.0 * eta);
        double etaPrim = eta
                - delta1 * Math.cos(2.0 * xi) * Math.sinh(2.0 * eta)
                - delta2 * Math.cos(4.0 * xi) * Math.sinh(4.0 * eta)
                - delta3 * Math.cos(6.0 * xi) * Math.sinh(6.0 * eta)
                - delta4 * Math.cos(8.0 * xi) * Math.sinh(8.0 * eta);
        // phiStar is the conformal latitude, which aStar to dStar turn into geodetic latitude in
        // radians; deltaLambda is the offset east or west of the central meridian.
        double phiStar = Math.asin(Math.sin(xiPrim) / Math.cosh(etaPrim));
        double deltaLambda = Math.atan(Math.sinh(etaPrim) / Math.cos(xiPrim));
        double sinPhi = Math.sin(phiStar);
        double latitude = phiStar + sinPhi * Math.cos(phiStar) * (aStar + bStar * sinPhi * sinPhi
                + cStar * Math.pow(sinPhi, 4) + dStar * Math.pow(sinPhi, 6));
        double longitude = Math.toRadians(centralMeridian) + deltaLambda;
        return new double[] { Math.toDegrees(latitude), Math.toDegrees(longitude) };
    }

    /**
     * @return latitude and longitude in degrees, in that order
     */
    public double[] toLatLon(double x, double y) {
        return convert(x, y);
    }
}
