/*
 * Reads every line of the events file, splits it on tabs and adds one document per line, with each
 * column stored and analyzed under its field name. It then closes the writer so the index is
 * written.
 */
package melritia.example;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;

import melritia.common.IndexWrapper;

/**
 * Example: builds an index for the site from a tab-separated file of events, one a line.
 * Usage: IndexEvents <events file> <index folder>
 */
public class IndexEvents {

	// The columns of the events file, in order, each indexed under its own name.
	private static final String[] FIELDS = {"title", "content", "eras", "fromdate", "todate", "pageid", "name", "place", "org"};

	public static void main(String[] args) throws Exception {
		IndexWriter writer = IndexWrapper.open(args[1], true);
		for (String line : Files.readAllLines(Paths.get(args[0]))) {
			// The -1 limit keeps trailing empty columns, so nine columns survive even when the
			// last ones are empty; a shorter line throws ArrayIndexOutOfBoundsException.
			String[] columns = line.split("\t", -1);
			Document doc = new Document();
			for (int i = 0; i < FIELDS.length; i++) {
				doc.add(new Field(FIELDS[i], columns[i], Field.Store.YES, Field.Index.ANALYZED));
			}
			writer.addDocument(doc);
		}
		writer.close();
	}
}
