/*
 * Builds one Lucene index in a temporary folder before any test runs, holding 120 numbered battles
 * and two sieges. It wraps that index in a SearchResource whose Telemetry database sits in the
 * same folder. Each test passes route attributes straight to the resource through call and reads
 * the JSON body. The tests check hit counts, the padded date range, the fields of one hit, paging,
 * and the answer to a bad page number or a query with no hits.
 */
package melritia.site;

import java.io.File;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Method;
import org.restlet.data.Status;

import melritia.common.IndexWrapper;
import melritia.common.Searcher;

/**
 * SearchResource on a Searcher over an index written here, as MelriTiaSite joins them.
 */
public class SearchResourceTest {

    /**
     * A class rule, so the folder and the index in it are shared by all tests and removed after
     * the last one.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static SearchResource searchRes;

    @BeforeClass
    public static void setUp() throws Exception {
        String index = new File(folder.getRoot(), "index").getPath();
        IndexWriter writer = IndexWrapper.open(index, true);
        for (int i = 0; i < 120; i++) {
            // Page ids run from 0 to 119, which the paging test relies on to know which hits each
            // page holds.
            addEvent(writer, "Battle " + i, "a battle", "1000", "1001", "" + i, "", "", "");
        }
        addEvent(writer, "Thermopylae", "a siege and a stand", "-0480-08-20", "-0480-08-22", "t",
                "Leonidas, Xerxes", "Thermopylae", "");
        // testSearch expects name, place and org to be split on commas, with the parentheses and
        // the empty trailing entry gone from org.
        addEvent(writer, "Fall of Constantinople", "a siege", "1453-04-06", "1453-05-29", "c",
                "Mehmed", "Constantinople, Galata", "(Ottoman Empire),");
        writer.close();
        searchRes = new SearchResource(new Searcher(index),
                new Telemetry(new File(folder.getRoot(), "telemetry.db").getPath()));
    }

    private static void addEvent(IndexWriter writer, String... values) throws Exception {
        // Values are matched to these names by position, so callers pass all eight in this order;
        // passing fewer throws ArrayIndexOutOfBoundsException.
        String[] fields = {"title", "content", "fromdate", "todate", "pageid", "name", "place", "org"};
        Document doc = new Document();
        for (int i = 0; i < fields.length; i++) {
            doc.add(new Field(fields[i], values[i], Field.Store.YES, Field.Index.ANALYZED));
        }
        writer.addDocument(doc);
    }

    /**
     * Hands a GET to the restlet with the given route attributes, in name and value pairs.
     */
    static Response call(Restlet restlet, String... attributes) {
        Request request = new Request(Method.GET, "/");
        // Attributes are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < attributes.length; i += 2) {
            request.getAttributes().put(attributes[i], attributes[i + 1]);
        }
        Response response = new Response(request);
        restlet.handle(request, response);
        return response;
    }

    private static JSONObject search(String... attributes) {
        return new JSONObject(call(searchRes, attributes).getEntityAsText());
    }

    @Test
    public void testSearch() {
        JSONObject json = search("query", "siege");
        Assert.assertEquals(2, json.getInt("numResults"));
        // years -480 and 1453, padded by 5% of the span of 1933 years
        Assert.assertEquals(-576, json.getInt("fromDate"));
        Assert.assertEquals(1549, json.getInt("toDate"));

        JSONArray results = json.getJSONArray("results");
        // The test does not fix the order of the two sieges, so the hit is picked by its id.
        JSONObject fall = results.getJSONObject(0).getString("id").equals("c")
                ? results.getJSONObject(0) : results.getJSONObject(1);
        Assert.assertEquals("Fall of Constantinople", fall.getString("title"));
        Assert.assertEquals("1453-04-06", fall.getString("start"));
        Assert.assertEquals("1453-05-29", fall.getString("end"));
        Assert.assertEquals("[\"Mehmed\"]", fall.getJSONArray("name").toString());
        Assert.assertEquals("[\"Constantinople\",\"Galata\"]", fall.getJSONArray("place").toString());
        Assert.assertEquals("[\"Ottoman Empire\"]", fall.getJSONArray("org").toString());
        Assert.assertEquals(2, fall.getInt("icon"));
    }

    @Test
    public void testPaging() {
        // Each row is page number, first id, last id: 50 hits a page counted from page 0, page 2
        // holds the last 20, and page 5, past the end, is expected to give that same last page.
        int[][] pages = {{1, 50, 99}, {2, 100, 119}, {5, 100, 119}};
        for (int[] page : pages) {
            JSONArray results = search("query", "battle", "page", "" + page[0]).getJSONArray("results");
            Assert.assertEquals(page[2] - page[1] + 1, results.length());
            Assert.assertEquals("" + page[1], results.getJSONObject(0).getString("id"));
            Assert.assertEquals("" + page[2], results.getJSONObject(results.length() - 1).getString("id"));
        }
    }

    @Test
    public void testBadPageAndNoHits() {
        Assert.assertEquals(Status.CLIENT_ERROR_BAD_REQUEST,
                call(searchRes, "query", "battle", "page", "two").getStatus());

        JSONObject json = search("query", "nothing");
        Assert.assertEquals(0, json.getInt("numResults"));
        Assert.assertEquals(0, json.getInt("fromDate"));
        Assert.assertEquals(0, json.getInt("toDate"));
    }
}
