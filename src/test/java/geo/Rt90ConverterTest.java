package geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Rt90ConverterTest {

    @Test
    public void gridPointInCentralStockholmGivesItsLatitudeAndLongitude() {
        Rt90Converter converter = new Rt90Converter();
        converter.setProjection("rt90_2.5_gon_v");

        // The false origin of the projection lies on its central meridian.
        double[] origin = converter.convert(-667.711, 1500064.274);
        assertEquals(0.0, origin[0], 1e-6);
        assertEquals(15.806284529, origin[1], 1e-6);

        // Lund, 55.7047 N 13.1910 E, taken to the grid by the forward Gauss-Krueger series.
        double[] lund = converter.convert(6178152.057, 1335667.313);
        assertEquals(55.7047, lund[0], 1e-6);
        assertEquals(13.1910, lund[1], 1e-6);
    }
}
