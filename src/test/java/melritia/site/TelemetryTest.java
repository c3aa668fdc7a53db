/*
 * Builds a Telemetry over a SQLite file in a fresh temporary folder and shares it between a
 * SearchResource and a RatingResource. It sends them queries and ratings through
 * SearchResourceTest.call, then reads the stored rows back with JDBC.
 */
package melritia.site;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import melritia.common.Searcher;

/**
 * Query counts and ratings, stored by SearchResource and RatingResource through one Telemetry.
 */
public class TelemetryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Joins the first two columns of every row with a space; the table name goes straight into the
     * SQL, so only fixed names are passed.
     */
    private static List<String> rows(String database, String table) throws Exception {
        List<String> rows = new ArrayList<String>();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + database);
                ResultSet rs = conn.createStatement().executeQuery("select * from " + table + ";")) {
            while (rs.next()) {
                rows.add(rs.getString(1) + " " + rs.getString(2));
            }
        }
        return rows;
    }

    @Test
    public void testCountsAndRatings() throws Exception {
        String database = new File(folder.getRoot(), "telemetry.db").getPath();
        Telemetry telemetry = new Telemetry(database);
        SearchResource searchRes = new SearchResource(new Searcher(folder.getRoot().getPath()), telemetry);
        RatingResource ratingRes = new RatingResource(telemetry);

        SearchResourceTest.call(searchRes, "query", "battle%20of%20hastings");
        SearchResourceTest.call(searchRes, "query", "battle%20of%20hastings", "page", "1");
        // One row with count 2 shows that queries are counted per query string, whatever the page,
        // and stored still percent-encoded.
        Assert.assertEquals(Arrays.asList("battle%20of%20hastings 2"), rows(database, "queries"));

        SearchResourceTest.call(ratingRes, "query", "battle%20of%20hastings", "rating", "4");
        SearchResourceTest.call(ratingRes, "query", "battle%20of%20hastings", "rating", "5");
        SearchResourceTest.call(ratingRes, "query", "battle%20of%20hastings", "rating", "good");
        // The non-numeric rating is expected to leave no row, so only 4 and 5 appear, in the order
        // given.
        Assert.assertEquals(Arrays.asList("battle%20of%20hastings 4", "battle%20of%20hastings 5"),
                rows(database, "ratings"));
    }
}
