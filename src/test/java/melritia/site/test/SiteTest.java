package melritia.site.test;

import com.meterware.httpunit.HttpNotFoundException;
import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebResponse;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.SAXException;

import melritia.site.MelriTiaSite;

/**
 * Class for testing the entire MelriTiaSite class
 */
public class SiteTest {

	/**
	 * Static so the server starts only once: JUnit makes a new instance for each test and runs
	 * setUp before every one, so an instance field would restart it each time.
	 */
	private static boolean isRunning = false;
	/**
	 * Start the client & server
	 */
	@Before
	public void setUp() throws Exception {
		if(!isRunning){
			isRunning = true;
			MelriTiaSite.main(new String[0]);
		}
	}

	/*
	 * Testing Strategy:
	 * Partition the possible sites to visit into:
	 * internal links on the page, no links on the page,
	 * non-existent page, api call
	 */
	
	// functional test to ensure interface wrapper functions properly
	@Test 
	public void testInterface() throws IOException, SAXException{
		
		// Pages are checked as HTML only; their JavaScript is not run.
		HttpUnitOptions.setScriptingEnabled(false);
		final WebConversation wc = new WebConversation();
		
		WebResponse resp = wc.getResponse("http://localhost:8080/");
		Assert.assertTrue(resp.isHTML());

		for (WebLink link : resp.getLinks()) {
			// Only follow links that stay on the local site
			if (link.getRequest().getURL().toString().startsWith("http://localhost")) {
				WebResponse intResp = link.click();
				Assert.assertTrue(intResp.isHTML());
				// A followed internal link must not land on the status page.
				Assert.assertFalse(intResp.getTitle().compareTo("Status Page") == 0);
			}

		}

	}

	// simple test to ensure api returns json
	@Test 
	public void testAPI() throws IOException, SAXException{
		final WebConversation wc = new WebConversation();

		WebResponse resp = wc.getResponse("http://localhost:8080/api/search/test");
		Assert.assertTrue(resp.getContentType().compareTo("application/json") == 0);
	}

	// the search page comes with the query and the root path filled in
	@Test
	public void testSearchPage() throws IOException, SAXException{
		HttpUnitOptions.setScriptingEnabled(false);
		final WebConversation wc = new WebConversation();

		String page = wc.getResponse("http://localhost:8080/search?battle%20of%20hastings").getText();
		Assert.assertTrue(page.contains("initialSearch = \"battle%2520of%2520hastings\""));
		Assert.assertTrue(page.contains("src=\"/static/search.js\""));
		Assert.assertFalse(page.contains("rootURL"));
	}

	// tests to ensure unknown pages are handled properly
	@Test(expected = HttpNotFoundException.class) 
	public void testFail() throws IOException, SAXException{

		final WebConversation wc = new WebConversation();
		// The test passes only if this request throws HttpNotFoundException, as HttpUnit does on a
		// 404.
		wc.getResponse("http://localhost:8080/invalid_page");
	}
}
