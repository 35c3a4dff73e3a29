/*
 * Checks three mapping rules directly on inline JSON samples, with no server involved: date
 * parsing in JsonHelper, VisitDataMapper on a visit that carries an outcome, and Directions on a
 * route with two legs. Each test builds its input as a string and asserts on the model object the
 * mapper returns. It runs under Robolectric so that the Android org.json classes and the other
 * framework classes the mappers use are available on the JVM.
 */
package com.bi.totalaccess.homevisit.datamapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.bi.services.JsonHelper;
import com.bi.totalaccess.homevisit.model.Directions;
import com.bi.totalaccess.homevisit.model.ResidenceType;
import com.bi.totalaccess.homevisit.model.Visit;
import com.bi.totalaccess.homevisit.model.VisitOutcome;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/** Rules of the API's JSON that the stand-in never sends: the mappers' own samples. */
@RunWith(RobolectricTestRunner.class)
public class MappingRulesTest {

    @Test
    public void datesOfBothSampleShapesParseAndEmptyOrNullGiveNull() {
        // A fixed pattern in Locale.US turns each parsed Date back into text, so the assertions
        // compare strings rather than Date objects.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        assertEquals("2016-06-20 20:51:23", format.format(JsonHelper.DateTimeFromString("2016-06-20T20:51:23")));
        // The short sample shape is day, month and two-digit year, and the expected text shows it
        // read with the time at midnight.
        assertEquals("2016-04-21 00:00:00", format.format(JsonHelper.DateFromString("21-04-16")));
        // Both an empty string and the literal text "null" must map to a null date rather than
        // throwing.
        assertNull(JsonHelper.DateFromString(""));
        assertNull(JsonHelper.DateFromString("null"));
    }

    @Test
    public void outcomeSampleWithHotelResidenceAndNoLocationKeepsTheVisit() throws Exception {
        // The sample has an empty start date, a residence type the enum does not know, and an
        // outcome with no location keys, yet the mapper must still return a visit.
        Visit visit = VisitDataMapper.toEntity(new JSONObject("{\"visitId\":502,\"startDate\":\"\","
                + "\"visitDate\":\"21-04-16\",\"visitAddress\":{\"address1\":\"22 Main\",\"latitude\":40.0,\"longitude\":-75.0},"
                + "\"visitOutcome\":{\"visitId\":502,\"visitedDate\":\"2016-06-20T20:51:23\",\"success\":false,"
                + "\"residenceType\":\"hotel\",\"liveableArea\":300}}"));
        assertNotNull(visit);
        VisitOutcome outcome = visit.getOutcome();
        assertFalse(outcome.getSuccess());
        // The outcome has no coordinates of its own, so its location stays null instead of being
        // taken from the visit address.
        assertNull(outcome.getVisitLocation());
        // Unknown residence text falls back to UNSPECIFIED, while the other residence fields, such
        // as the liveable area, are still read.
        assertEquals(ResidenceType.UNSPECIFIED, outcome.getResidence().getResidenceType());
        assertEquals(300, outcome.getResidence().getLiveableArea());
    }

    @Test
    public void directionsWithTwoLegsGiveOneRouteHoldingBothLegsSteps() {
        // Both legs share one single-step body, so the route gets one point list per step across
        // its legs, which gives two lists here.
        String leg = "{\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U\"}}]}";
        List<List<List<LatLng>>> routes = new Directions().parseJsonDirections(
                "{\"routes\":[{\"legs\":[" + leg + "," + leg + "]}]}");
        assertEquals(1, routes.size());
        assertEquals(2, routes.get(0).size());
        assertEquals(38.5, routes.get(0).get(1).get(0).latitude, 1e-9);
    }
}
