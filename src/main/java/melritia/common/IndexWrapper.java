/*
 * Builds the Lucene index writer and the analyzer that searching also uses, so that indexing and
 * query parsing split fields into terms the same way. open can empty the target folder first, then
 * hands it to a writer set up with that analyzer.
 */
package melritia.common;

import java.io.File;
import java.util.HashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Opens and creates an IndexWriter for this project.
 */
public class IndexWrapper {

	public static IndexWriter open(String folder, boolean clean) {

		File indexDir = new File(folder);

		// delete index
		if (clean && indexDir.exists()) {

			// This check runs only when clean is set, so a plain file at the index path stops
			// startup instead of having its entries listed.
			if (!indexDir.isDirectory()) {
				throw new RuntimeException(folder + " is a file, not a directory!");
			}
			
			for (File file : indexDir.listFiles()) {
				file.delete();
			}
		}

		System.out.println("Opening index... \"" + folder + "\"");

		IndexWriterConfig conf = new IndexWriterConfig(Version.LUCENE_35, getAnalyzer());

		try {
			return new IndexWriter(FSDirectory.open(indexDir), conf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Analyzer getAnalyzer() {
		HashMap<String, Analyzer> analyzers = new HashMap<String, Analyzer>();
		// The title field stays one whole term, so a title matches only as its exact full value.
		// Every other field goes through English stemming and stop-word removal.
		analyzers.put("title", new KeywordAnalyzer());
		return new PerFieldAnalyzerWrapper(new EnglishAnalyzer(Version.LUCENE_35), analyzers);
	}
}
