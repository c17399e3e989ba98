/*
 * Converts one OWL ontology file between OWL/XML, RDF/XML and Turtle using the OWL API. main reads
 * name/value option pairs and builds the input and output paths under one parent directory. It
 * then maps and preloads up to three companion ontologies from a second directory, so imports of
 * their IRIs resolve to local files. It loads the input and prints its IRI, document source and
 * imports through printOntology. It picks an output format from the input format and the
 * outserialization option, serializes into a memory buffer, and only then writes that buffer to
 * the output file.
 */
package lornevan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.coode.owlapi.turtle.TurtleOntologyFormat;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.io.OWLXMLOntologyFormat;
import org.semanticweb.owlapi.io.RDFXMLOntologyFormat;
import org.semanticweb.owlapi.io.StreamDocumentTarget;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyFormat;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;
import org.semanticweb.owlapi.util.SimpleIRIMapper;

public class LorneVan {


    /**
     * Exits with status 0 after printing usage, or with status 1 if the input cannot be loaded; a
     * failure while preloading the companion ontologies or while saving is not caught here and
     * propagates out of main.
     */
    public static void main(String[] args)
            throws OWLOntologyStorageException, OWLOntologyCreationException, IOException {
          
        // Defaults used when an option is absent; the usage text prints the current values, so
        // options parsed before an unknown token appear there with their new values.
        Boolean copyprefixes = true;
        String inoutparent = ".";
        String inbase = "pippo.owl";
        String outbase = "pluto.owl";
        String mcoparent = "mco-owls";
        // The default "null" matches neither "Turtle" nor "RDFXML", so each input format gets its
        // default target: RDF/XML becomes OWL/XML, OWL/XML becomes RDF/XML, and Turtle becomes
        // OWL/XML.
        String outserialization = "null";
        
        
        // Options come as name/value pairs: a recognized name advances i past its value, so for
        // args "inbase a.owl outbase b.ttl" the name test runs only at i = 0 and i = 2.
        for(Integer i=0; i<args.length; i++) { // check of options
            if(args[i].equals("inoutparent")) {
                i++; inoutparent = args[i];
            }    
            else if(args[i].equals("mcoparent")){
                i++; mcoparent = args[i];
            }
            else if(args[i].equals("inbase")) {
                i++; inbase = args[i];
            }    
            else if(args[i].equals("outbase")){
                i++; outbase = args[i];
            }
            else if(args[i].equals("outserialization")){
                i++; outserialization = args[i];
            }
            else if(args[i].equals("copyprefixes")){
                // Boolean.valueOf gives true only for the text true in any letter case; any other
                // value turns prefix copying off.
                i++; copyprefixes = Boolean.valueOf(args[i]);
            }    
            else {
                // Any unrecognized token, including a value standing where a name is expected,
                // prints usage and ends the run with status 0 before any file is touched.
                System.out.println("Usage\t[inoutparent <inoutparent>("+inoutparent+")]");
                System.out.println("\t[mcoparent <mcoparent>("+mcoparent+")]");
                System.out.println("\t[inbase <inbase>("+inbase+")]");
                System.out.println("\t[outbase <outbase>("+outbase+")]");
                System.out.println("\t[outserialization OWLXML|RDFXML|Turtle("+outserialization+")]");
                System.out.println("\t[copyprefixes true|false>("+copyprefixes.toString()+")]");
                System.exit(0);
            }            
        }
    
        // file where input ontology is found
        File infile = new File(inoutparent, inbase);
        // file where output ontology has to be saved
        File outfile = new File(inoutparent, outbase);
               
                      // input ontology
        System.out.println("Input ontology from file: " + infile.toString());
                      // output ontology
        System.out.println("Output ontology to file: " + outfile.toString());
        
        // Serialization goes into memory first; the output file is opened only after saveOntology
        // returns, so a storage exception leaves any existing output file untouched.
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        
        // manager for ontologies
        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();

        /* map and preload the MVCO, MCO-CORE and MCO-IPRE ontologies from
         * local files, skipping the one that is itself the input
         */
        File mcoiprefile = new File(mcoparent, "mco-ipre.owl");
        File mcocorefile = new File(mcoparent, "mco-core.owl");
        File mvcofile = new File(mcoparent, "mvco.owl");
        
        // Each companion is skipped when the input's base name equals its file name, so that
        // ontology is loaded only once, from infile; the comparison looks at the base name only,
        // not the directory.
        if(inbase.compareTo("mvco.owl")!=0) {
            System.out.println("Mapping/Loading MVCO");
            IRI mvcoiri = IRI.create("http://purl.org/NET/mvco.owl");
            // The mapper is registered before the load so that any import of this IRI, whether
            // from the companion files or from the input, is read from the local file instead of
            // being fetched by IRI.
            manager.addIRIMapper(new SimpleIRIMapper(mvcoiri, IRI.create(mvcofile)));
            System.out.println("    IRIMapper from " + mvcoiri.toString() + " to " + mvcofile.toString());
            // mvco loading
            manager.loadOntologyFromOntologyDocument(mvcofile);
            System.out.println("    Loaded");
        }

        if(inbase.compareTo("mco-core.owl")!=0) {
            System.out.println("Mapping/Loading MCO-CORE");
            // Same map-then-load step as for MVCO, keyed on a URN that maps to the local
            // mco-core.owl.
            IRI mcocoreiri = IRI.create("urn:mpeg:mpeg21:mco:core:2012");
            manager.addIRIMapper(new SimpleIRIMapper(mcocoreiri, IRI.create(mcocorefile)));
            System.out.println("    IRIMapper from " + mcocoreiri.toString() + " to " + mcocorefile.toString());
            // mco-core loading
            manager.loadOntologyFromOntologyDocument(mcocorefile);
            System.out.println("    Loaded");
        }

        if(inbase.compareTo("mco-ipre.owl")!=0) {
            System.out.println("Mapping/Loading MCO-IPRE");
            // Same map-then-load step again, for the local mco-ipre.owl.
            IRI mcoipreiri = IRI.create("urn:mpeg:mpeg21:mco:ipre:2012");
            manager.addIRIMapper(new SimpleIRIMapper(mcoipreiri, IRI.create(mcoiprefile)));
            System.out.println("    IRIMapper from " + mcoipreiri.toString() + " to " + mcoiprefile.toString());
            // mco-ipre loading 
            manager.loadOntologyFromOntologyDocument(mcoiprefile);
            System.out.println("    Loaded");
        }
        
        // Only OWLOntologyCreationException from loading the input is caught here; it prints the
        // error and exits with status 1.
        try {
            // Now load the local copy
            OWLOntology inputowl = manager.loadOntologyFromOntologyDocument(infile);
            System.out.println("Loaded ontology: " + inputowl);
            printOntology(manager, inputowl);
            // Direct imports are listed by document IRI, then every ontology in the imports
            // closure is printed with printOntology.
            for (IRI importedIRI : inputowl.getDirectImportsDocuments())
                System.out.println("Imports IRI: "+importedIRI.toQuotedString());
            for (OWLOntology importedOntology : inputowl.getImportsClosure()) {
                System.out.println("Imports:");
                printOntology(manager, importedOntology);
            }
            
            
            // To save the ontology in OWL/XML the OWL/XML format needs
            // to be set.
            OWLXMLOntologyFormat owlxmlFormat = new OWLXMLOntologyFormat();
            RDFXMLOntologyFormat rdfxmlFormat = new RDFXMLOntologyFormat();
            TurtleOntologyFormat  turtleFormat= new TurtleOntologyFormat();
            
            // The format the manager recorded while parsing the input decides the branch; it is
            // compared with fresh instances of the three known formats, and in every branch the
            // output format differs from the input one.
            OWLOntologyFormat format = manager.getOntologyFormat(inputowl);
            if (format.equals(rdfxmlFormat)){
                System.out.println("    input format is:    RDFXML" );
                // Only the exact value "Turtle" selects Turtle here; any other value, such as
                // "RDFXML" or the default, gives OWL/XML.
                if(outserialization.compareTo("Turtle")!=0) {
                    System.out.println("    output format is gonna be:    OWLXML" );
                    // Prefix names from the input are copied into the target format only when the
                    // input format carries prefixes and copyprefixes is true; otherwise the target
                    // format is saved as created.
                    if (format.isPrefixOWLOntologyFormat()&&copyprefixes) {
                        System.out.println("    copying prefixes" );
                        owlxmlFormat.copyPrefixesFrom(format.asPrefixOWLOntologyFormat());
                    }
                    manager.saveOntology(inputowl, owlxmlFormat, new StreamDocumentTarget(outbuffer));
                }
                else {
                    System.out.println("    output format is gonna be:    Turtle" );
                    if (format.isPrefixOWLOntologyFormat()&&copyprefixes) {
                        System.out.println("    copying prefixes" );
                        turtleFormat.copyPrefixesFrom(format.asPrefixOWLOntologyFormat());
                    }
                    manager.saveOntology(inputowl, turtleFormat, new StreamDocumentTarget(outbuffer));
                }
            }
            else if (format.equals(owlxmlFormat)) {
                System.out.println("    input format is:    OWLXML" );
                if(outserialization.compareTo("Turtle")!=0) {
                    System.out.println("    output format is gonna be:    RDFXML" );
                    if (format.isPrefixOWLOntologyFormat()&&copyprefixes) {
                        System.out.println("    copying prefixes" );
                        rdfxmlFormat.copyPrefixesFrom(format.asPrefixOWLOntologyFormat());
                    }
                    manager.saveOntology(inputowl, rdfxmlFormat, new StreamDocumentTarget(outbuffer));
                }
                else {
                    System.out.println("    output format is gonna be:    Turtle" );
                    if (format.isPrefixOWLOntologyFormat()&&copyprefixes) {
                        System.out.println("    copying prefixes" );
                        turtleFormat.copyPrefixesFrom(format.asPrefixOWLOntologyFormat());
                    }
                    manager.saveOntology(inputowl, turtleFormat, new StreamDocumentTarget(outbuffer));
                }
            }
            else if (format.equals(turtleFormat)) {
                System.out.println("    input format is:    Turtle" );
                // For Turtle input the test is on "RDFXML" instead: that exact value gives
                // RDF/XML, and every other value, including "Turtle", gives OWL/XML.
                if(outserialization.compareTo("RDFXML")!=0) {
                    System.out.println("    output format is gonna be:    OWLXML" );
                    if (format.isPrefixOWLOntologyFormat()&&copyprefixes) {
                        System.out.println("    copying prefixes" );
                        owlxmlFormat.copyPrefixesFrom(format.asPrefixOWLOntologyFormat());
                    }
                    manager.saveOntology(inputowl, owlxmlFormat, new StreamDocumentTarget(outbuffer));
                }
                else {
                    System.out.println("    output format is gonna be:    RDFXML" );
                    if (format.isPrefixOWLOntologyFormat()&&copyprefixes) {
                        System.out.println("    copying prefixes" );
                        rdfxmlFormat.copyPrefixesFrom(format.asPrefixOWLOntologyFormat());
                    }
                    manager.saveOntology(inputowl, rdfxmlFormat, new StreamDocumentTarget(outbuffer));
                }
            }
            else {
                // For any other input format nothing is saved, so the buffer stays empty and the
                // write below still creates or overwrites the output file with zero bytes.
                System.out.println("    input format is:    mercoledì" );
                }
            // try-with-resources closes the stream even if writeTo fails; an IOException here
            // propagates out of main.
            try (FileOutputStream fos = new FileOutputStream(outfile)) {
                outbuffer.writeTo(fos);
            }
        }
        catch (OWLOntologyCreationException oce) {
            System.out.println("Error in loading ontology" + oce);
            System.exit(1);
        }
    }


    /**
     * Prints the ontology IRI, or anonymous when the ontology ID has none, then the document IRI
     * the manager loaded it from, each on its own line of standard output.
     */
    private static void printOntology(OWLOntologyManager manager,
                                      OWLOntology ontology) {
        IRI ontologyIRI = ontology.getOntologyID().getOntologyIRI();
        IRI documentIRI = manager.getOntologyDocumentIRI(ontology);
        System.out.println(ontologyIRI==null?"anonymous":ontologyIRI.toQuotedString());
        System.out.println(" from " + documentIRI.toQuotedString());
    }
}
