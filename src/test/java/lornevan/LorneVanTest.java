/*
 * Tests the LorneVan command-line converter end to end. Each call launches it in a child JVM with
 * the temporary folder as inoutparent, then the test checks the printed output, the exit status
 * and the written files. Helpers copy example inputs into that folder and read outputs back. They
 * also reload files with the OWL API, mapping the MCO core import IRI to the local mco-owls copy.
 * The status field is shared: run sets it, so each check on status must follow the run it refers
 * to.
 */
package lornevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.util.SimpleIRIMapper;

public class LorneVanTest {

    /**
     * Each test gets a fresh, empty folder, so files written by one test cannot satisfy another
     * test's assertions.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Exit code of the most recent run, read by the assertions right after each call.
     */
    private int status;

    // Runs LorneVan in a child JVM, as users do, with inoutparent the temporary folder and
    // mcoparent its default, the project's mco-owls; returns what it printed.
    private String run(String... args) throws Exception {
        // Uses the same java executable and class path as the test JVM, so the child finds
        // LorneVan and the OWL API classes. UTF-8 keeps accented printed text intact when it is
        // decoded below.
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path"), "lornevan.LorneVan"));
        command.addAll(Arrays.asList(args));
        // Appended after the caller's arguments, so every run points inoutparent at the temporary
        // folder.
        command.addAll(Arrays.asList("inoutparent", tmp.getRoot().getPath()));
        // Merging stderr into stdout lets one read capture error messages too. Reading the whole
        // stream before waitFor keeps the child from stalling on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        status = process.waitFor();
        return out;
    }

    /**
     * Keeps only the file name, so examples/song.owl becomes song.owl, the form passed as inbase.
     * Files.copy throws if that name is already present.
     */
    private File copyIn(String path) throws Exception {
        File copy = new File(tmp.getRoot(), new File(path).getName());
        Files.copy(new File(path).toPath(), copy.toPath());
        return copy;
    }

    private OWLOntology load(File file) throws Exception {
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        // Lets the core import resolve to the local file rather than be fetched by its urn IRI.
        manager.addIRIMapper(new SimpleIRIMapper(IRI.create("urn:mpeg:mpeg21:mco:core:2012"),
                IRI.create(new File("mco-owls/mco-core.owl"))));
        return manager.loadOntologyFromOntologyDocument(file);
    }

    @Test
    public void convertsEachSerializationToAnother() throws Exception {
        // The reference axioms and imports come from the original file loaded directly, not
        // through LorneVan.
        OWLOntology song = load(copyIn("examples/song.owl"));
        // each chain: {inbase, outbase, outserialization, input format, output format}
        String[][][] chains = {
            {{"song.owl", "a.owx", "null", "RDFXML", "OWLXML"},
             {"a.owx", "a.ttl", "Turtle", "OWLXML", "Turtle"},
             {"a.ttl", "a.rdf", "RDFXML", "Turtle", "RDFXML"}},
            {{"song.owl", "b.ttl", "Turtle", "RDFXML", "Turtle"},
             {"b.ttl", "b.owx", "null", "Turtle", "OWLXML"},
             {"b.owx", "b.rdf", "null", "OWLXML", "RDFXML"}}};
        for (String[][] chain : chains) {
            for (String[] step : chain) {
                // "null" is passed as a literal word, the outserialization default in the usage
                // text. In these steps the output format then follows the outbase extension, e.g.
                // a.owx gives OWLXML and b.rdf gives RDFXML.
                String out = run("inbase", step[0], "outbase", step[1], "outserialization", step[2]);
                assertEquals(out, 0, status);
                assertTrue(out, out.contains("input format is:    " + step[3] + "\n"));
                assertTrue(out, out.contains("output format is gonna be:    " + step[4] + "\n"));
            }
            // chain[2][1] is the last step's output, e.g. a.rdf, so the comparison covers all
            // three conversions together.
            OWLOntology converted = load(new File(tmp.getRoot(), chain[2][1]));
            assertEquals(song.getAxioms(), converted.getAxioms());
            assertEquals(song.getImportsDeclarations(), converted.getImportsDeclarations());
        }
    }

    @Test
    public void copiesTheInputPrefixesUnlessTurnedOff() throws Exception {
        copyIn("examples/song.owl");
        String prefix = "<Prefix name=\"song\" IRI=\"http://example.org/song#\"/>";
        // No copyprefixes argument here, so the default of true applies.
        assertTrue(run("inbase", "song.owl", "outbase", "copied.owx").contains("copying prefixes"));
        assertTrue(read("copied.owx").contains(prefix));
        assertFalse(run("inbase", "song.owl", "outbase", "plain.owx", "copyprefixes", "false")
                .contains("copying prefixes"));
        assertFalse(read("plain.owx").contains(prefix));
    }

    @Test
    public void resolvesImportsFromMcoparent() throws Exception {
        copyIn("examples/song.owl");
        String out = run("inbase", "song.owl", "outbase", "song.owx");
        assertEquals(out, 0, status);
        // The expected text includes the absolute file URI of mco-owls/mco-core.owl, proving the
        // import came from the default mcoparent.
        assertTrue(out, out.contains("Imports IRI: <urn:mpeg:mpeg21:mco:core:2012>\nImports:\n"
                + "<urn:mpeg:mpeg21:mco:core:2012>\n from <"
                + new File("mco-owls/mco-core.owl").getAbsoluteFile().toURI()));
        // An input named like a preloaded ontology skips that preload instead of loading it twice.
        copyIn("mco-owls/mco-core.owl");
        out = run("inbase", "mco-core.owl", "outbase", "core.owx");
        assertEquals(out, 0, status);
        assertFalse(out, out.contains("Mapping/Loading MCO-CORE"));
        assertTrue(out, out.contains("Loaded ontology: Ontology(OntologyID(OntologyIRI(<urn:mpeg:mpeg21:mco:core:2012>)))"));
    }

    @Test
    public void printsUsageForAnUnknownWord() throws Exception {
        String out = run("convert");
        // An unknown word prints the usage text and still exits with 0.
        assertEquals(0, status);
        assertTrue(out, out.startsWith("Usage\t[inoutparent <inoutparent>(.)]\n\t[mcoparent <mcoparent>(mco-owls)]\n"
                + "\t[inbase <inbase>(pippo.owl)]\n\t[outbase <outbase>(pluto.owl)]\n"
                + "\t[outserialization OWLXML|RDFXML|Turtle(null)]\n\t[copyprefixes true|false>(true)]\n"));
    }

    @Test
    public void failsOnAnUnparsableInput() throws Exception {
        Files.write(tmp.newFile("bad.owl").toPath(), "not an ontology <<".getBytes(StandardCharsets.UTF_8));
        String out = run("inbase", "bad.owl", "outbase", "bad.owx");
        assertEquals(1, status);
        assertTrue(out, out.contains("Error in loading ontology"));
        // A failed load exits with 1 before any output file is created.
        assertFalse(new File(tmp.getRoot(), "bad.owx").exists());
    }

    @Test
    public void writesAnEmptyFileForAnUnrecognisedFormat() throws Exception {
        Files.write(tmp.newFile("f.ofn").toPath(), "Ontology(<http://example.org/f>)".getBytes(StandardCharsets.UTF_8));
        // Functional-syntax input is reported with the literal format text checked below. A
        // zero-length output is written, and the exit status is still 0.
        String out = run("inbase", "f.ofn", "outbase", "f.owx");
        assertEquals(out, 0, status);
        assertTrue(out, out.contains("input format is:    mercoledì\n"));
        assertEquals(0, new File(tmp.getRoot(), "f.owx").length());
    }

    private String read(String name) throws Exception {
        // Names are resolved inside the temporary folder, where run writes its outputs.
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }
}
