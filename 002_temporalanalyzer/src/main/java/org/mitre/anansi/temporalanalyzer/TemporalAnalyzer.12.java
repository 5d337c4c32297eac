package org.mitre.anansi.temporalanalyzer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.GraphSchema;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiRelationship;
import org.mitre.zefram.toolkit.dataobjects.Pair;
import org.mitre.zefram.toolkit.graphdatamodel.graphobjects.OfflineGraph;
import org.mitre.zefram.toolkit.websockets.client.WebSocketCqlClient;
import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;

public class TemporalAnalyzer {
   
    private static final Logger LOG = LogManager.getLogger(TemporalAnalyzer.class);

    private static final boolean TRACE = LOG.isTraceEnabled();
    private static final boolean SUPERTRACE = TRACE && Boolean.parseBoolean(System.getProperty("supertrace"));

    private WebSocketCqlClient<AnansiNode, AnansiRelationship> websocketClient = null; 
        
    private String graphDirectoryFilepath;
    private DatabaseManagementService graphDbms = null;
    private GraphDatabaseService graphDb = null;
    private String dependentTransaction = null;
    private File jsonDirectory;
    private GraphSchema.DataDomain dataDomain;
    private GraphSchema.DocumentType documentType;
    private String documentCollection;
    
    private boolean isConfigured = false;
    private OfflineGraph<AnansiNode, AnansiRelationship> graph;

    private static final File LOG_PATH;
    private static final File TEMP_DIR;

    static {
        LOG_PATH = new File(System.getProperty("log_path"));
        TEMP_DIR = new File(System.getProperty("java.io.tmpdir"));
    }

    private static final String MESSAGING_SERVER_URL = System.getProperty("messaging_server_url");
    private static URI WEBSOCKET_SERVER_URI;


    private void startupNeo4j() {
        graphDirectoryFilepath = TEMP_DIR.getAbsolutePath() + File.separator + 
                "temporalanalyzer." + Math.abs(new Random().nextInt()) + 
                File.separator + "tmpDb";

        graphDbms = new DatabaseManagementServiceBuilder(new File(graphDirectoryFilepath).toPath())
                .setConfig(GraphDatabaseSettings.read_only_database_default, false)
                .build();
        
        graphDb = graphDbms.database("neo4j");
        LOG.info("Initialized new graph at "+ graphDirectoryFilepath);
    }   
    
    
    private void shutdownNeo4j() {
        graphDbms.shutdown();
        LOG.info("Neo4j embedded graph database shutdown complete.");
        deleteFiles(new File(graphDirectoryFilepath));
    }
    
    
    private static void deleteFiles(File f) {
        try {
            // Deepest paths first, so directories are empty when they are deleted
            Files.walk(f.toPath())
                    .sorted(Comparator.reverseOrder())
                    .forEach(sourcePath -> {
                        File file = sourcePath.toFile();
                        file.delete();
                    });
        }
        catch (IOException e) {
            LOG.error("Error deleting contents in "+ f +": "+ e);
        }
    }
    
    
    public boolean configure(File jsonDirectory, GraphSchema.DataDomain dataDomain, GraphSchema.DocumentType documentType, String documentCollection, String dependentTransaction) {
        this.jsonDirectory = jsonDirectory;
        this.dataDomain = dataDomain;
        this.documentCollection = documentCollection;
        this.documentType = documentType;
        this.dependentTransaction = dependentTransaction;
                
        isConfigured = true;
        
        return true;
    }
    
    
    public boolean configure(String[] args) throws IOException {
        boolean propertiesOk = verifyProperties();
        
        if (TRACE) {
            LOG.trace("Received args: "+ Arrays.toString(args));
        }
        
        boolean argsOk = processArgs(args);
        
        return propertiesOk && argsOk;
    }
    
    
    /**
     * Logs the settings and parses the messaging server URI; exits on an invalid URI.
     * @return true
     */
    private boolean verifyProperties() {
        if (SUPERTRACE) {
            LOG.info("Supertrace logging enabled!");
        }
        
        LOG.info("Temp dir: "+ TEMP_DIR);
        
        try {
            WEBSOCKET_SERVER_URI = new URI(MESSAGING_SERVER_URL);
        }
        catch (URISyntaxException e) {
            LOG.fatal("Invalid websocket address provided: "+ e);
            System.err.println("Invalid websocket address provided: "+ e);
            System.exit(-1);
        }    
        
        LOG.info("Messaging server uri: "+ WEBSOCKET_SERVER_URI);
        
        return true;
    }
  
    
    /**
     * Processes input arguments.
     * @param args command-line arguments
     * @return true if arguments are appropriate, false otherwise
     */
    private boolean processArgs(String[] args) {
        if (args.length != 4) {
            String alert = "Incorrect arguments provided! TemporalAnalyzer requires the following arguments:\n" + 
                    "\t<PathToJsonDirectory>\n" + 
                    "\t<DataDomain>\n" + 
                    "\t<DocumentType>\n" + 
                    "\t<DocumentCollection>";

            LOG.fatal(alert);      
            System.exit(-1);
        }

        final int numberArgs = -1;
        int argCount = numberArgs;

        ++argCount;
        jsonDirectory = new File(args[argCount]);
        if (!jsonDirectory.exists() || !jsonDirectory.isDirectory() || !jsonDirectory.canRead()) {
            LOG.fatal("Unable to access target json directory "+ jsonDirectory);
            return false;
        }
        
        LOG.info("JSON Directory: "+ jsonDirectory);
        
        try {
            ++argCount;
            dataDomain = GraphSchema.DataDomain.valueOf(args[argCount]);
            LOG.info("Data domain: "+ dataDomain);
        }
        catch (IllegalArgumentException e) {
            LOG.fatal("Invalid data domain supplied.  Must be one of:");
            for (GraphSchema.DataDomain domain : GraphSchema.DataDomain.values()) {
                LOG.fatal("\t"+ domain);
            }
            return false;
        }
          
        try {
            ++argCount;
            documentType = GraphSchema.DocumentType.valueOf(args[argCount]);
            LOG.info("Document type: "+ documentType);
        }
        catch (IllegalArgumentException e) {
            LOG.fatal("Invalid document type supplied.  Must be one of:");
            for (GraphSchema.DocumentType type : GraphSchema.DocumentType.values()) {
                LOG.fatal("\t"+ type);
            }
            return false;
        }
        
        ++argCount;
        documentCollection = args[argCount];
        LOG.info("Data collection: "+ documentCollection);
        
        return true;
    }
    
 
    private static final boolean DONT_EXIT = Boolean.parseBoolean(System.getProperty("dont_exit"));

    
    private static void exitJvm(int code) {
        File f = new File(LOG_PATH, "return"+ code);
        try {
            Files.createFile(f.toPath());
        }
        catch (IOException e) {
            
        }
        
        System.exit(code);
    }

    private final Map<Long, LocalDate> documentDates = new HashMap<>();

    private final ArrayList<Map<String, Object>> eventTemporalPropertiesCollection = new ArrayList<>();

    /** Keys are the neo4j ids for the event nodes.  Values are the set-event linked to the event. */    
    private final Map<Long, String> setEventData = new HashMap<>();

    /** Neo4j ids of events that start on present documents. */
    private final ArrayList<Long> eventsStartingAtPresent = new ArrayList<>();
    
    /** Neo4j ids of events that end on present documents. */
    private final ArrayList<Long> eventsEndingAtPresent = new ArrayList<>();
    
    /** Keys are the neo4j ids for event nodes with a definite start date, and values are the defined dates. */
    private final Map<Long, LocalDate> eventStartDates = new HashMap<>();
    /** Keys are the neo4j ids for event nodes of events with a definite end date. */
    private final Map<Long, LocalDate> eventEndDates = new HashMap<>();
    
    private final Map<Long, Pair<LocalDate /*start date*/, String /*duration*/>> eventStartAndDurations = new HashMap<>();
    
    /**
     * Keys are Neo4j ids.  Left element is the left-side event in the relationship, while the right element is the 
     * right-side event in the relationship.
     */    
    private final ArrayList<Pair<Pair<Long, Long>, GraphSchema.TemporalRelationship>> eventRelations = new ArrayList<>();
    
    private final ArrayList<Pair<Pair<Long, Long>, GraphSchema.TemporalRelationship>> eventTemporalRelations = new ArrayList<>();
    
    private final ArrayList<Pair<Pair<Long, Long>, Pair<GraphSchema.TemporalRelationship, String>>> eventRelationsWithDuration = new ArrayList<>();
   
    /** Key is Neo4j id of event node.  Value is document creation time relative to event. */
    private final Map<Long, GraphSchema.TemporalRelationship> documentTlinks = new HashMap<>();

    /** Keys are neo4j ids of events that have durations.  Values are the durations. */
    private final Map<Long, String> eventDurations = new HashMap<>();
    
    private final ArrayList<Pair<Long, Long>> synchronizedStartDates = new ArrayList<>();
    private final ArrayList<Pair<Long, Long>> synchronizedEndDates = new ArrayList<>();
    private final ArrayList<Pair<Long, Long>> synchronizedEndStartDates = new ArrayList<>();
    private final ArrayList<Pair<Long, Long>> synchronizedStartEndDates = new ArrayList<>();
    
    private final ArrayList<Map<String, Object>> cqlParameters = new ArrayList<>();
    
    private final Map<Enum, Object> properties = new HashMap<>();
    
    private static final String NEO4J_ROUTING_LABEL = System.getProperty("neo4j_routing_label");
    
    private static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");
    
    private static final Pattern P = Pattern.compile("^(\\d{4}|XX\\d{2}|\\d{3}X)(-\\d{2}){0,2}(\\/(\\d{4}|XX\\d{2}|\\d{3}X)(-\\d{2}){0,2})*");
    
    private static final Pattern P2 = Pattern.compile("^P\\d");
    
    private static final Pattern P3 = Pattern.compile("^(\\d{4})-([A-Z]){2}");
    
    private static final Pattern P4 = Pattern.compile("\\*{6}\\d{2}\\/\\d{4}\\/\\*{6}\\d{2}\\/\\d{4}-\\d{2}");
    
    private static final Pattern BASIC_DATE = Pattern.compile("^(\\d{4}|XX\\d{2}|\\d{3}X)(-\\d{2}){0,2}$");

    private static final Pattern P5 = Pattern.compile("^(\\d{4})(-\\d{2}){0,2} OFFSET");
   
    private static final Pattern P6 = Pattern.compile("^\\d\\/OFFSET P-\\d");
    
    private static final Pattern P7 = Pattern.compile("^\\*{4}\\d{2}\\/\\d{4}$");    

    private static final Pattern P8 = Pattern.compile("\\*{4}\\d{2}\\/\\*{4}\\d{2}\\/\\d{4}$");
        
    private static final Pattern P9 = Pattern.compile("\\*{4}\\d{4}\\/\\d{4}");
    
    private static final Pattern P10 = Pattern.compile("~?\\d{1,2}\\/P\\d{1,2}");
    
    private static final Pattern P11 = Pattern.compile("^\\(REF\\,UNKNOWN\\,P\\d{1,2}[MWDY]\\/P\\d{1,2}[MWDY]\\)");
    
    private static final Pattern P12 = Pattern.compile("\\d{1,2}\\/PX");

    private static final Pattern P13 = Pattern.compile("from\\/\\d{4}\\/\\d{4}");

    
}
