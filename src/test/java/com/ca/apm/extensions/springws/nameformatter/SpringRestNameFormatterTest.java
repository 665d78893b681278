/*
 * Checks how the REST name formatter builds {namespace} from a call's URI and {operationname} from
 * its HTTP method. Colons become underscores, the query string is dropped, and the path is cut at
 * a numeric id or a postcode segment. An id regex and replacement format from the agent properties
 * can rewrite parts of the path, and a URI left empty after this gives UnknownService.
 */
package com.ca.apm.extensions.springws.nameformatter;

import static org.junit.Assert.assertEquals;

import com.ca.apm.extensions.AgentTestSupport;
import org.junit.Before;
import org.junit.Test;
import org.springframework.http.HttpMethod;

import java.net.URI;

public class SpringRestNameFormatterTest extends AgentTestSupport {

	@Before
	public void setUp() throws Exception {
		startAgent();
	}

	private String restName(String uri) {
		return nameOf(SpringRestNameFormatter.class, "REST|{namespace}|{operationname}", call(null, URI.create(uri), HttpMethod.GET));
	}

	@Test
	public void restCallIsNamedFromItsNormalisedUrlAndMethod() {
		// Both colons become underscores, and everything from the numeric segment 4711 on,
		// including /items and the query, is dropped, leaving /shop/orders.
		assertEquals("REST|http_//localhost_8080/shop/orders|GET", restName("http://localhost:8080/shop/orders/4711/items?full=true"));
	}

	@Test
	public void queryStringIsCut() {
		assertEquals("REST|http_//localhost/shop/orders|GET", restName("http://localhost/shop/orders?id=42"));
	}

	@Test
	public void postcodeTailIsCut() {
		// The postcode segment and the value that follows it are removed, leaving /shop/address.
		assertEquals("REST|http_//localhost/shop/address|GET", restName("http://localhost/shop/address/postcode/AB1"));
	}

	@Test
	public void regexPropertiesApplyOnlyWhenBothAreSet() throws Exception {
		startAgent("extension.spring.url.normalizer.id.regex", "/ORD-\\w+");
		// With only the regex set, the URL keeps /ORD-x1; the replacement format must also be set
		// before /ORD-x1 becomes /{id}.
		assertEquals("REST|http_//localhost/shop/ORD-x1/items|GET", restName("http://localhost/shop/ORD-x1/items"));
		startAgent("extension.spring.url.normalizer.id.regex", "/ORD-\\w+",
				"extension.spring.url.normalizer.id.replacingFormat", "/{id}");
		assertEquals("REST|http_//localhost/shop/{id}/items|GET", restName("http://localhost/shop/ORD-x1/items"));
	}

	@Test
	public void regexReplacementGivesEachThreadItsOwnUrl() throws Exception {
		startAgent("extension.spring.url.normalizer.id.regex", "/ORD-\\w+",
				"extension.spring.url.normalizer.id.replacingFormat", "/{id}");
		// Each thread records its first wrong name and stops. Up to 20000 distinct URLs per thread
		// give the two threads many chances to run through the regex replacement at the same time.
		final String[] wrong = new String[2];
		Thread[] threads = new Thread[2];
		for (int t = 0; t < threads.length; t++) {
			final int index = t;
			final String shop = index == 0 ? "north" : "south";
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 20000 && wrong[index] == null; i++) {
					String name = restName("http://localhost/" + shop + "/ORD-x" + i + "/items");
					if (!name.equals("REST|http_//localhost/" + shop + "/{id}/items|GET")) {
						wrong[index] = name;
					}
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(null, wrong[0]);
		assertEquals(null, wrong[1]);
	}

	@Test
	public void urlThatEndsEmptyGivesUnknownService() {
		// A URI that is only a query string has nothing left once the query is cut, so the
		// namespace becomes UnknownService.
		assertEquals("REST|UnknownService|GET", restName("?only=query"));
	}
}
