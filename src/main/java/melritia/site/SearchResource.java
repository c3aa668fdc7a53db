/*
 * Answers search API calls with JSON. Each call is logged to Telemetry and run through the
 * Searcher, and one page of up to 50 hits becomes objects holding text, dates, score and the name,
 * place and org lists. The reply also gives the total hit count, a padded year range over the
 * events on that page, and the elapsed seconds. Any failure gives a 400 response whose body is the
 * exception class and message.
 */
package melritia.site;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.TopDocs;
import org.json.JSONException;
import org.json.JSONStringer;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Status;

import melritia.common.Searcher;

public class SearchResource extends Restlet {

    private Searcher searcher;
    private Telemetry telemetry;

    /**
     * Page n covers hits n*50 through n*50+49.
     */
    private static final int eventsPerPage = 50;

    public SearchResource(Searcher searcher, Telemetry telemetry) {
        this.searcher = searcher;
        this.telemetry = telemetry;
    }

    /**
     * Writes entityType as a JSON array of the comma-separated names in entityList and returns how
     * many it wrote. Only letters, commas and spaces are kept, so "[Paris], Rome,," gives
     * ["Paris","Rome"] and returns 2.
     */
    private static int formatEntity(JSONStringer output, String entityType,
            String entityList) throws JSONException {
        String[] entities = entityList.replaceAll("[^A-Za-z, ]", "").split(",");
        int count = 0;
        
        output.key(entityType).array();
        for (String entity : entities) {
            entity = entity.trim();
            // Skips the empty pieces left by doubled commas or by entries made only of stripped
            // characters.
            if (entity.length() > 0) {
                output.value(entity);
                ++count;
            }
        }
        output.endArray();

        return count;
    }

    public void handle(Request request, Response response) {
        try {
            String query = request.getAttributes().get("query").toString();
            // Logged before searching, so a query that fails to parse is still counted.
            telemetry.addQuery(query);
            long startTime = System.nanoTime();

            TopDocs results = searcher.getResults(query);

            // Get page number, defaults to 0 if not given
            Object pageNumberAttrib = request.getAttributes().get("page");
            // A non-numeric page throws, which ends in the 400 response.
            int page = pageNumberAttrib != null ? new Integer(
                    pageNumberAttrib.toString()).intValue() : 0;

            // Make sure page is not out of bounds
            int maxEvent = Math.min((page + 1) * SearchResource.eventsPerPage,
                    results.scoreDocs.length);
            // A page past the end is clamped to the last page instead of coming back empty.
            // With 120 hits, both page 2 and page 5 give hits 100 to 119.
            int minEvent = Math.max(Math.min(page, (results.scoreDocs.length - 1)
                    / SearchResource.eventsPerPage), 0) * SearchResource.eventsPerPage;

            JSONStringer output = new JSONStringer();
            output.object();

            // Starting at the extremes lets the first event set both bounds. Only events on this
            // page shape the range, not all hits.
            int minDate = Integer.MAX_VALUE;
            int maxDate = Integer.MIN_VALUE;

            output.key("results").array();

            // With no hits, (0 - 1) / 50 is 0 in integer division, so both bounds are 0 and no
            // result objects are written.
            for (int i = minEvent; i < maxEvent; ++i) {
                Document doc = this.searcher.getDoc(results.scoreDocs[i]);
                String fromDate = doc.get("fromdate");
                String toDate = doc.get("todate");

                // Only the year of each date feeds the timeline bounds.
                int fromYear = new melritia.common.Date(fromDate).year;
                int toYear = new melritia.common.Date(toDate).year;

                if (minDate > fromYear) {
                    minDate = fromYear;
                }
                if (toYear > maxDate) {
                    maxDate = toYear;
                }

                output.object();
                output.key("content").value(
                        doc.get("content"));
                output.key("title").value(doc.get("title"));
                output.key("id").value(doc.get("pageid"));
                output.key("weight").value(results.scoreDocs[i].score);
                output.key("start").value(fromDate);
                output.key("end").value(toDate);
                
                String[] entityfields = new String[] {"name", 
                        "place", "org"};
                // icon picks the longest entity list: 1 for name, 2 for place, 3 for org, and 0
                // when all are empty. Only a strictly longer list wins, so ties go to the earlier
                // field; for example, name 2, place 3, org 3 gives 2.
                int icon = 0;
                int maxLength = 0;
                for (int iField = 0; iField < entityfields.length; ++iField) {
                    int length = formatEntity(output, entityfields[iField], 
                            doc.get(entityfields[iField]));
                    if (length > maxLength) {
                        maxLength = length;
                        icon = iField + 1;
                    }
                }
                output.key("icon").value(icon);
                output.endObject();
            }
            output.endArray();

            // With no hits the loop never ran and the bounds still hold MAX_VALUE and MIN_VALUE,
            // so they are reset to 0.
            if (results.totalHits == 0) {
                minDate = 0;
                maxDate = 0;
            } else {
                // Add some padding to the timeline (5%).
                int range = (int) ((maxDate - minDate) * 0.05);
                minDate -= range;
                maxDate += range;
            }

            // totalHits counts every match, not just this page and not only the 5000 fetched.
            output.key("numResults").value(results.totalHits);
            output.key("fromDate").value(minDate);
            output.key("toDate").value(maxDate);

            long endTime = System.nanoTime();
            // Converts nanoseconds to seconds; for example, 25000000 ns becomes 0.025.
            float timeS = (endTime - startTime) / 1000000000.0f;
            output.key("time").value(timeS);

            output.endObject();
            response.setEntity(output.toString(), MediaType.APPLICATION_JSON);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
            response.setEntity(
                    e.getClass().getName() + ":" + e.getMessage(), MediaType.TEXT_PLAIN);
        }
    }
}
