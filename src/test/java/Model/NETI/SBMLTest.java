/*
 * Writes SBML text into temporary files and checks SBML.readReactions. For each reaction it
 * returns two lists, first the inputs and then the products, or null when the file is missing or
 * is not XML.
 */
package Model.NETI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SBMLTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each file gets a fresh name in the rule's folder, which JUnit removes after the test.
	 */
	private String write(String text) throws Exception {
		File f = folder.newFile();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f.getPath();
	}

	@Test
	public void readsInputsThenProductsOfEachReaction() throws Exception {
		String file = write("<?xml version=\"1.0\"?>\n"
						+ "<sbml xmlns=\"http://www.sbml.org/sbml/level2\" level=\"2\" version=\"1\"><model><listOfReactions>"
						+ "<reaction id=\"r1\"><listOfModifiers><modifierSpeciesReference species=\"E\"/></listOfModifiers>"
						+ "<listOfReactants><speciesReference species=\"A\"/><speciesReference species=\"B\"/></listOfReactants>"
						+ "<listOfProducts><speciesReference species=\"C\"/></listOfProducts></reaction>"
						+ "<reaction id=\"r2\"><listOfReactants><speciesReference species=\"C\"/></listOfReactants></reaction>"
						+ "</listOfReactions></model></sbml>");
		// Modifier E comes after reactants A and B although it is written first, and r2 has no
		// products, so its second list is empty: [[A, B, E], [C], [C], []].
		assertEquals(Arrays.asList(Arrays.asList("A", "B", "E"), Arrays.asList("C"),
						Arrays.asList("C"), Arrays.asList()), SBML.readReactions(file));
	}

	@Test
	public void acceptsLevelOneSpecieAttribute() throws Exception {
		String file = write("<sbml xmlns=\"http://www.sbml.org/sbml/level1\" level=\"1\" version=\"1\"><model><listOfReactions>"
						+ "<reaction name=\"r\"><listOfReactants><specieReference specie=\"X\"/></listOfReactants>"
						+ "<listOfProducts><specieReference specie=\"Y\"/></listOfProducts></reaction>"
						+ "</listOfReactions></model></sbml>");
		// Level 1 files name species with specieReference and the specie attribute, and name
		// reactions by name rather than id; both are read the same way.
		assertEquals(Arrays.asList(Arrays.asList("X"), Arrays.asList("Y")), SBML.readReactions(file));
	}

	@Test
	public void unreadableFileGivesNull() throws Exception {
		// A path that does not exist and a plain text file both give null rather than an
		// exception.
		assertNull(SBML.readReactions(new File(folder.getRoot(), "missing.xml").getPath()));
		assertNull(SBML.readReactions(write("A B\nB C\n")));
	}
}
