/*
 * Opens a read-only reader on the index once and answers text queries against it. The constructor
 * builds the reader, a searcher over it, and a parser over the content, title and eras fields with
 * the same analyzer as IndexWrapper. getResults turns a URL-encoded query into at most 5000 ranked
 * hits, and getDoc loads one hit's stored fields from that same reader.
 */
package melritia.common;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class Searcher {
	
	private IndexSearcher searcher;
	private IndexReader reader;
	private MultiFieldQueryParser queryParser;
	/**
	 * Counted once when the reader opens; nothing here reopens the reader, so this value stays
	 * fixed for the life of the object.
	 */
	private int totalDocs;
	
	public Searcher(String index) {
		
		try {
			reader = IndexReader.open(FSDirectory.open(new File(index)), true);
			totalDocs = reader.numDocs();
			
			searcher = new IndexSearcher(reader);
			
			queryParser = new MultiFieldQueryParser(Version.LUCENE_35, new String[]{"content", "title", "eras"}, IndexWrapper.getAnalyzer());
			// With AND, every term must appear in at least one of the three fields, so "roman
			// empire" finds only documents that hold both terms.
			queryParser.setDefaultOperator(QueryParser.Operator.AND);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int getTotalDocs() {
		return totalDocs;
	}
	
	public Document getDoc(ScoreDoc doc) throws CorruptIndexException, IOException {
		return reader.document(doc.doc);
	}
	
	/**
	 * The single parser and searcher are shared by all request threads, so callers are serialized
	 * here.
	 */
	public synchronized TopDocs getResults(String queryStr) {
		TopDocs results;
		
		try {
		    // decode the URL-encoded query
		    queryStr = URLDecoder.decode(queryStr, "UTF-8");

			// parse query
			Query query = queryParser.parse(queryStr);
			
			// perform query
			results = searcher.search(query, 5000);
		}
		catch (Exception e) {
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
			// A bad decode, a parse error or a failed search gives an empty result with zero hits
			// instead of an exception, and callers see it as a query with no matches.
			results = new TopDocs(0, new ScoreDoc[0], 0);
		}
		return results;
	}
}
