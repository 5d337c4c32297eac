/*
 * Defines the tag vocabularies used to annotate graph nodes: parts of speech, dependency
 * relations, named-entity types, semantic roles and verb times. It also provides static tests that
 * classify a tag, or an AnansiNode by the tag its getters return. Many parser labels are not legal
 * Java identifiers, so TimeRel, DependencyRelation, PartOfSpeech and SemanticCategory keep such a
 * label in a friendlyName field. Each of these has a Find method that tries the constant name
 * first, then scans the friendly names, and yields null when neither matches. NamedEntity and
 * PartOfSpeech also expose tag lists and name strings built from their constants for filtering by
 * tag. VerbTime orders its constants on a time line, so its past, future and before tests reduce
 * to ordinal comparisons.
 */
package org.mitre.anansi.anansionztoolkit.graphdatamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mitre.anansi.anansionztoolkit.graphdatamodel.graphobjects.AnansiNode;
import org.neo4j.graphdb.Label;

/**
 * Acts only as a namespace: every member is static or a nested enum, and no instance state exists.
 */
public class Annotations
{
    public enum Aspect { None, Progressive, Perfective, PerfectiveProgressive }
    public enum CodingScheme { RXNORM, SNOMEDCT_US, sno_rx_16ab }
    public enum CollectionCategory { Identity, CoreferenceClusterMember }
    public enum ContextScope { LEFT, RIGHT }
    public enum EntityType { LOCATION, ORGANIZATION, PERSON, TIME }
    public enum Implicature { COUNTER_FACTIVE, FACTIVE, NONFACTIVE, MODAL }
    public enum OntologicalMention 
    { 
        AnatomicalSite, 
        DiseaseDisorder, 
        Medication, 
        Procedure, 
        SignSymptom;
        
        /**
         * Maps each mention category to the node label of its mention type in
         * GraphSchema.NodeType. All five constants have a case, so the null default is reached
         * only if a constant is added here without a matching case.
         */
        public Label getNodeLabel()
        {
            switch (this)
            {
                case AnatomicalSite:
                    return GraphSchema.NodeType.AnatomicalSiteMention;
                case DiseaseDisorder:
                    return GraphSchema.NodeType.DiseaseDisorderMention;
                case Medication:
                    return GraphSchema.NodeType.MedicationMention;
                case Procedure:
                    return GraphSchema.NodeType.ProcedureMention;
                case SignSymptom:
                    return GraphSchema.NodeType.SignSymptomMention;
                default:
                    return null;
            }
        }
    }
    public enum Predicate
    {
        Verbal, Aspectual, Perceptual, Intentional, Adjectival, Cognitive, Copula, Nominal, Reporting, Modal, Temporal, Adverbial
    }
    public enum Voice
    {
        Active, Passive, None
    }
    
    public enum Subject {patient, family_member, donor_other, other}
    public enum Tense {Past, Present, Future, Conditional, PastConditional, PresentConditional, Infinitive, PastParticiple, None}
    /**
     * Relation labels for ordering events in time. BEFOREOVERLAP also answers to the label
     * "BEFORE/OVERLAP", which cannot be written as an identifier because of the slash.
     */
    public enum TimeRel {BEFORE, OVERLAP, BEFOREOVERLAP("BEFORE/OVERLAP"), AFTER;
        private final String friendlyName;
        /**
         * Constants declared without an argument get an empty friendly name and are found by their
         * constant name.
         */
        TimeRel() { this.friendlyName = ""; }
        TimeRel(String friendlyName)
        {
            this.friendlyName = friendlyName;
        }
        /**
         * Resolves a label to a constant: valueOf handles exact constant names such as "AFTER",
         * and when it throws, the loop compares friendly names, so "BEFORE/OVERLAP" yields
         * BEFOREOVERLAP. Matching is case-sensitive and an unknown label returns null. A null
         * label makes valueOf throw NullPointerException, which the catch does not cover.
         */
        public static TimeRel Find(String altName)
        {
            try
            {
                return TimeRel.valueOf(altName);
            }
            catch (IllegalArgumentException iae)
            {
                for (TimeRel rel : TimeRel.values())
                {
                    if (rel.friendlyName.equals(altName))
                    {
                        return rel;
                    }
                }
            }
            return null;
        }
    }
    
    /**
     * Lowercase cue words for negation, including the token "n't". List.of makes the list
     * unmodifiable, so adding to it throws UnsupportedOperationException.
     */
    public static final List<String> NEGATIONS = List.of("no", "not", "n't", "neither", "never", "nor");

    public static boolean isNegation(String term)
    {
        // Lowercases and trims before the lookup, so " Never " and "NOT" both match. "nothing"
        // does not match, because contains compares whole strings. A null term throws
        // NullPointerException.
        return NEGATIONS.contains(term.toLowerCase().trim());
    }
    
    public static final String NORMALIZED_NER_PRESENT_REFERENCE = "PRESENT_REF";
    public static final String NORMALIZED_NER_OFFSET = "OFFSET";
    public static final String NORMALIZED_NER_INTERSECT = "INTERSECT";
    public static final String NORMALIZED_NER_AGE = "AGE";    
    
    /**
     * Named-entity tags a node can carry, read back through getNamedEntity by the helpers below. O
     * and NO_TAG_FOUND are accepted by none of the category tests here.
     */
    public enum NamedEntity
    {
        ADDRESS,
        CAUSE_OF_DEATH,
        CITY,
        CONTINENT,
        COUNTRY,
        CRIMINAL_CHARGE,
        DATE,
        DEMONYM,
        DRUG,
        DURATION,
        EMAIL,
        FACILITY,
        FIREARM,
        GPE,
        HANDLE,
        IDEOLOGY,
        IMMIGRATION,
        LOCATION,
        MISC,
        MONEY,
        NATIONALITY,
        NO_TAG_FOUND,
        NUMBER,
        O,
        ORDINAL,
        ORGANIZATION,
        PERCENT,
        PERSON,
        RELIGION,
        SALARY,
        SET,
        STATE_OR_PROVINCE,
        TIME,
        TITLE,
        URL;

        /**
         * Delegates to the tag form. If getNamedEntity returns null, every comparison fails and
         * the result is false; a null node throws NullPointerException.
         */
        public static boolean MayBeTemporal(AnansiNode node)
        {
            return MayBeTemporal(node.getNamedEntity());
        }
        /**
         * True for six tags: DATE, TIME, DURATION, ORDINAL, SET and NUMBER, so plain NUMBER and
         * ORDINAL tags pass along with the date and time tags. TEMPORAL_ENTITIES is the narrower
         * three-tag list. MAY_BE_TEMPORAL_WHERE_CLAUSE repeats this same set and must be kept in
         * step with it.
         */
        public static boolean MayBeTemporal(NamedEntity entityTag)
        {
            return entityTag == DATE 
                    || entityTag == TIME
                    || entityTag == DURATION
                    || entityTag == ORDINAL
                    || entityTag == SET
                    || entityTag == NUMBER;
        }

        /**
         * Delegates like the MayBeTemporal node form, with false for a null tag.
         */
        public static boolean MayBeLocational(AnansiNode node)
        {
            return MayBeLocational(node.getNamedEntity());
        }
        /**
         * True for eight tags, the same set held in LOCATION_ENTITIES. That set includes FACILITY
         * and ORGANIZATION, which TIGHT_LOCATION_ENTITIES leaves out. A change to this test should
         * be mirrored in the list.
         */
        public static boolean MayBeLocational(NamedEntity entityTag)
        {
            return entityTag == CITY
                    || entityTag == COUNTRY
                    || entityTag == FACILITY
                    || entityTag == LOCATION
                    || entityTag == ORGANIZATION
                    || entityTag == STATE_OR_PROVINCE
                    || entityTag == CONTINENT
                    || entityTag == GPE;
        }

        /**
         * Narrow temporal list holding only DATE, DURATION and SET; unlike MayBeTemporal, it
         * leaves out TIME, ORDINAL and NUMBER. The static blocks run once when the enum class
         * initializes, after all constants exist, so referring to DATE here is valid.
         */
        public static final ArrayList<NamedEntity> TEMPORAL_ENTITIES = new ArrayList<>();
        static {
            TEMPORAL_ENTITIES.add(DATE);
            TEMPORAL_ENTITIES.add(DURATION);
            TEMPORAL_ENTITIES.add(SET);
        }
        /**
         * Builds the six MayBeTemporal tags as a quoted, comma-separated list, relying on each
         * constant's default toString returning its name. The result is "DATE", "TIME",
         * "DURATION", "ORDINAL", "SET", "NUMBER", with the double quotes included. It is computed
         * once at class initialization, so it does not follow later edits to any list.
         */
        public static final String MAY_BE_TEMPORAL_WHERE_CLAUSE = "\"" + DATE + "\", \"" + TIME + "\", \"" + DURATION + "\", \"" + ORDINAL + "\", \"" + SET + "\", \"" + NUMBER + "\"";
            
        /**
         * Wide location list: the same eight tags MayBeLocational accepts, in the order
         * GetLocationEntityWhereClause reproduces.
         */
        public static final ArrayList<NamedEntity> LOCATION_ENTITIES = new ArrayList<>();
        static {
            LOCATION_ENTITIES.add(FACILITY);
            LOCATION_ENTITIES.add(ORGANIZATION);
            LOCATION_ENTITIES.add(CITY);
            LOCATION_ENTITIES.add(STATE_OR_PROVINCE);
            LOCATION_ENTITIES.add(COUNTRY); 
            LOCATION_ENTITIES.add(LOCATION);
            LOCATION_ENTITIES.add(GPE);
            LOCATION_ENTITIES.add(CONTINENT);
        }
        /**
         * Strict location list of six place tags, without FACILITY and ORGANIZATION.
         */
        public static final ArrayList<NamedEntity> TIGHT_LOCATION_ENTITIES = new ArrayList<>();
        static {
            TIGHT_LOCATION_ENTITIES.add(CITY);
            TIGHT_LOCATION_ENTITIES.add(STATE_OR_PROVINCE);
            TIGHT_LOCATION_ENTITIES.add(COUNTRY); 
            TIGHT_LOCATION_ENTITIES.add(LOCATION);
            TIGHT_LOCATION_ENTITIES.add(CONTINENT);
            TIGHT_LOCATION_ENTITIES.add(GPE);
        }
        /**
         * Copies the constant names of LOCATION_ENTITIES into an array sized from the list at call
         * time, keeping list order: FACILITY, ORGANIZATION, CITY, STATE_OR_PROVINCE, COUNTRY,
         * LOCATION, GPE, CONTINENT. The names are unquoted, unlike MAY_BE_TEMPORAL_WHERE_CLAUSE,
         * and each call returns a new array.
         */
        public static String[] GetLocationEntityWhereClause()
        {
            String[] ners = new String[NamedEntity.LOCATION_ENTITIES.size()];
            for (int i = 0; i< ners.length; i++)
            {
                ners[i] = NamedEntity.LOCATION_ENTITIES.get(i).name();
            }
            return ners;
        }
        
        /**
         * All entries are lowercase, and "the university" is two words long rather than a single
         * token.
         */
        public static final ArrayList<String> FACILITY_TERMS = new ArrayList<>(Arrays.asList(
            "airport", 
            "bar", 
            "base", 
            "cafe", 
            "campus", 
            "casino", 
            "cemetery", 
            "center", 
            "church", 
            "clinic",
            "clinica",
            "college", 
            "company", 
            "court", 
            "courthouse", 
            "factory", 
            "facility",
            "hall",
            "hospital", 
            "house",
            "institute",
            "instituto",
            "institution",
            "jail", 
            "manor", 
            "market",
            "office",
            "parrish",
            "plaza",
            "restaurant",
            "school",
            "station",
            "store",
            "theatre",
            "university",
            "the university"));
        
        /**
         * Lowercase street-type words; the abbreviation blvd is listed next to boulevard because
         * nothing here expands it.
         */
        public static final ArrayList<String> ADDRESS_TERMS = new ArrayList<>(Arrays.asList(
            "avenue",
            "blvd",
            "boulevard",
            "drive",
            "road",
            "street"));
    
        /**
         * Lowercase job words; singular and plural forms are separate entries, as with teacher and
         * teachers.
         */
        public static final ArrayList<String> TITLE_TERMS = new ArrayList<>(Arrays.asList(
            "agent",
            "aide",
            "apprentice",
            "associate",
            "contractor",
            "contractors",
            "director",
            "dishwasher",
            "employee",
            "officer",
            "operator",
            "owners",
            "owners",
            "sharecropper",
            "sharecroppers",
            "stocker",
            "students",
            "subcontractor",
            "subcontractors",
            "teacher",
            "teachers",
            "worker"));
    }
    
    public enum Annotation 
    {
        Context, Date, Fraction, Measurement, Range, RomanNumeral
    }

    /**
     * Dependency labels, from plain names such as dobj and nn to qualified forms such as
     * nmod:poss. A label containing a colon, slash, ampersand, plus sign, period or apostrophe
     * cannot be a Java identifier. Such a constant replaces those characters in its name and keeps
     * the exact label as friendlyName, as with acl_relcl for "acl:relcl" and conj_ampersand for
     * "conj:&".
     */
    public enum DependencyRelation
    {
        acl, 
        acl_relcl("acl:relcl"), 
        acl_about("acl:about"), 
        acl_above("acl:above"), 
        acl_according("acl:according"), 
        acl_after("acl:after"), 
        acl_against("acl:against"), 
        acl_ago("acl:ago"), 
        acl_around("acl:around"), 
        acl_as("acl:as"), 
        acl_as_to("acl:as_to"), 
        acl_at("acl:at"), 
        acl_based("acl:based"), 
        acl_based_on("acl:based_on"), 
        acl_before("acl:before"), 
        acl_between("acl:between"), 
        acl_by("acl:by"), 
        acl_close_to("acl:close_to"), 
        acl_compared("acl:compared"), 
        acl_compared_to("acl:compared_to"), 
        acl_concerning("acl:concerning"), 
        acl_due("acl:due"), 
        acl_due_to("acl:due_to"), 
        acl_except("acl:except"), 
        acl_following("acl:following"), 
        acl_for("acl:for"), 
        acl_from("acl:from"), 
        acl_given("acl:given"), 
        acl_in("acl:in"), 
        acl_in_addition_to("acl:in_addition_to"), 
        acl_in_front_of("acl:in_front_of"), 
        acl_in_lieu_of("acl:in_lieu_of"), 
        acl_in_order("acl:in_order"), 
        acl_including("acl:including"), 
        acl_instead_of("acl:instead_of"), 
        acl_into("acl:into"), 
        acl_like("acl:like"), 
        acl_na("acl:na"), 
        acl_near("acl:near"), 
        acl_of("acl:of"), 
        acl_on("acl:on"), 
        acl_other("acl:other"), 
        acl_out("acl:out"), 
        acl_out_of("acl:out_of"), 
        acl_outside("acl:outside"), 
        acl_over("acl:over"), 
        acl_provided("acl:provided"), 
        acl_rather_than("acl:rather_than"), 
        acl_regarding("acl:regarding"), 
        acl_since("acl:since"), 
        acl_such("acl:such"), 
        acl_such_as("acl:such_as"), 
        acl_than("acl:than"), 
        acl_that("acl:that"), 
        acl_though("acl:though"), 
        acl_through("acl:through"), 
        acl_to("acl:to"), 
        acl_toward("acl:toward"), 
        acl_towards("acl:towards"), 
        acl_under("acl:under"), 
        acl_until("acl:until"), 
        acl_up("acl:up"), 
        acl_upon("acl:upon"), 
        acl_utilized("acl:utilized"), 
        acl_via("acl:via"), 
        acl_whether("acl:whether"), 
        acl_while("acl:while"), 
        acl_with("acl:with"), 
        acl_with_regard_to("acl:with_regard_to"), 
        acl_with_respect_to("acl:with_respect_to"), 
        acl_within("acl:within"), 
        acomp, 
        advcl, 
        advcl_a_period("advcl:a."), 
        advcl_about("advcl:about"), 
        advcl_above("advcl:above"), 
        advcl_according_to("advcl:according_to"), 
        advcl_after("advcl:after"), 
        advcl_against("advcl:against"), 
        advcl_ago("advcl:ago"), 
        advcl_aka("advcl:a/k/a"), 
        advcl_alier("advcl:alier"), 
        advcl_along("advcl:along"), 
        advcl_although("advcl:although"), 
        advcl_among("advcl:among"), 
        advcl_apart_from("advcl:apart_from"), 
        advcl_apostrophe_s("advcl:'s"), 
        advcl_around("advcl:around"), 
        advcl_as("advcl:as"), 
        advcl_as_if("advcl:as_if"), 
        advcl_as_of("advcl:as_of"), 
        advcl_as_to("advcl:as_to"), 
        advcl_aside_from("advcl:aside_from"), 
        advcl_at("advcl:at"), 
        advcl_at_least("advcl:at_least"), 
        advcl_at_most("advcl:at_most"), 
        advcl_based("advcl:based"), 
        advcl_based_on("advcl:based_on"), 
        advcl_because("advcl:because"), 
        advcl_because_of("advcl:because_of"), 
        advcl_before("advcl:before"), 
        advcl_beginning("advcl:beginning"), 
        advcl_behind("advcl:behind"), 
        advcl_below("advcl:below"), 
        advcl_beneath("advcl:beneath"), 
        advcl_beside("advcl:beside"), 
        advcl_between("advcl:between"), 
        advcl_beyond("advcl:beyond"), 
        advcl_both("advcl:both"), 
        advcl_by("advcl:by"), 
        advcl_close_to("advcl:close_to"), 
        advcl_combined("advcl:combined"), 
        advcl_compared("advcl:compared"), 
        advcl_compared_to("advcl:compared_to"), 
        advcl_coupled("advcl:coupled"), 
        advcl_depending("advcl:depending"), 
        advcl_deported("advcl:deported"), 
        advcl_despite("advcl:despite"), 
        advcl_down("advcl:down"), 
        advcl_due("advcl:due"), 
        advcl_due_to("advcl:due_to"), 
        advcl_during("advcl:during"), 
        advcl_either("advcl:either"), 
        advcl_en("advcl:en"), 
        advcl_except("advcl:except"), 
        advcl_followed("advcl:followed"), 
        advcl_followed_by("advcl:followed_by"), 
        advcl_for("advcl:for"), 
        advcl_from("advcl:from"), 
        advcl_given("advcl:given"), 
        advcl_going("advcl:going"), 
        advcl_if("advcl:if"), 
        advcl_in("advcl:in"), 
        advcl_in_front_of("advcl:in_front_of"), 
        advcl_in_order("advcl:in_order"), 
        advcl_included("advcl:included"), 
        advcl_including("advcl:including"), 
        advcl_incorporated("advcl:incorporated"), 
        advcl_inside("advcl:inside"), 
        advcl_instead_of("advcl:instead_of"), 
        advcl_into("advcl:into"), 
        advcl_involving("advcl:involving"), 
        advcl_like("advcl:like"), 
        advcl_na("advcl:na"), 
        advcl_next_to("advcl:next_to"), 
        advcl_not("advcl:not"), 
        advcl_of("advcl:of"), 
        advcl_off("advcl:off"), 
        advcl_on("advcl:on"), 
        advcl_once("advcl:once"), 
        advcl_other("advcl:other"), 
        advcl_out("advcl:out"), 
        advcl_outside("advcl:outside"), 
        advcl_out_of("advcl:out_of"), 
        advcl_over("advcl:over"), 
        advcl_past("advcl:past"), 
        advcl_pending("advcl:pending"), 
        advcl_per("advcl:per"), 
        advcl_provided("advcl:provided"), 
        advcl_rather_than("advcl:rather_than"), 
        advcl_regarding("advcl:regarding"), 
        advcl_since("advcl:since"), 
        advcl_so("advcl:so"), 
        advcl_so_that("advcl:so_that"), 
        advcl_staring("advcl:staring"), 
        advcl_starting("advcl:starting"), 
        advcl_such("advcl:such"), 
        advcl_such_as("advcl:such_as"), 
        advcl_thai("advcl:thai"), 
        advcl_thal("advcl:thal"), 
        advcl_than("advcl:than"), 
        advcl_that("advcl:that"), 
        advcl_though("advcl:though"), 
        advcl_through("advcl:through"), 
        advcl_throughout("advcl:throughout"), 
        advcl_til("advcl:til"), 
        advcl_till("advcl:till"), 
        advcl_to("advcl:to"), 
        advcl_toward("advcl:toward"), 
        advcl_towards("advcl:towards"), 
        advcl_under("advcl:under"), 
        advcl_unless("advcl:unless"), 
        advcl_until("advcl:until"), 
        advcl_up("advcl:up"), 
        advcl_upon("advcl:upon"), 
        advcl_upset("advcl:upset"), 
        advcl_via("advcl:via"), 
        advcl_whereas("advcl:whereas"), 
        advcl_whereby("advcl:whereby"), 
        advcl_whether("advcl:whether"), 
        advcl_while("advcl:while"), 
        advcl_with("advcl:with"), 
        advcl_with_regard_to("advcl:with_regard_to"), 
        advcl_within("advcl:within"), 
        advcl_without("advcl:without"), 
        advmod, 
        agent, 
        amod, 
        appos, 
        attr, 
        aux, 
        auxpass("aux:pass"), 
        /**
         * Named Case because case is a Java keyword; the lowercase label is reached through the
         * friendly name.
         */
        Case("case"), 
        cc, 
        cc_preconj("cc:preconj"), 
        ccomp, 
        clf, 
        complm, 
        compound, 
        compound_prt("compound:prt"), 
        conj, 
        conj_ampersand("conj:&"), 
        conj_and("conj:and"), 
        conj_and_or("conj:and/or"), 
        conj_as("conj:as"), 
        conj_but("conj:but"), 
        conj_in("conj:in"), 
        conj_instead("conj:instead"), 
        conj_just("conj:just"), 
        conj_negcc("conj:negcc"), 
        conj_nor("conj:nor"), 
        conj_not("conj:not"), 
        conj_of("conj:of"), 
        conj_often("conj:often"), 
        conj_only("conj:only"), 
        conj_or("conj:or"), 
        conj_plus("conj:plus"), 
        conj_plus_symbol("conj:+"), 
        conj_rather("conj:rather"), 
        conj_so("conj:so"), 
        conj_v_period("conj:v."), 
        conj_versus("conj:versus"), 
        conj_vs("conj:vs"), 
        conj_well("conj:well"), 
        conj_x("conj:x"), 
        conj_yet("conj:yet"), 
        cop, 
        csubj, 
        csubjpass, 
        dep, 
        det, 
        det_predet("det:predet"), 
        det_qmod("det:qmod"), 
        discourse, dislocated, 
        dobj, 
        expl, 
        fixed, 
        flat, 
        goeswith, 
        hmod, 
        hyph, 
        infmod, 
        intj, 
        iobj, 
        list, 
        mark, 
        meta, 
        mwe, 
        neg, 
        nmod, 
        nmod_according_to("nmod:according_to"), 
        nmod_after("nmod:after"), 
        nmod_agent("nmod:agent"), 
        nmod_and("nmod:and"), 
        nmod_as("nmod:as"), 
        nmod_at("nmod:at"), 
        nmod_because("nmod:because"), 
        nmod_before("nmod:before"), 
        nmod_by("nmod:by"), 
        nmod_due_to("nmod:due_to"), 
        nmod_during("nmod:during"), 
        nmod_following("nmod:following"), 
        nmod_from("nmod:from"), 
        nmod_in("nmod:in"), 
        nmod_including("nmod:including"), 
        nmod_into("nmod:into"), 
        nmod_npmod("nmod:npmod"), 
        nmod_of("nmod:of"), 
        nmod_poss("nmod:poss"), 
        nmod_prior_to("nmod:prior_to"), 
        nmod_since("nmod:since"), 
        nmod_such_as("nmod:such_as"), 
        nmod_that("nmod:that"), 
        nmod_though("nmod:though"), 
        nmod_through("nmod:through"), 
        nmod_throughout("nmod:throughout"), 
        nmod_tmod("nmod:tmod"), 
        nmod_to("nmod:to"), 
        nmod_until("nmod:until"), 
        nmod_upon("nmod:upon"), 
        nmod_when("nmod:when"), 
        nmod_while("nmod:while"), 
        nmod_with("nmod:with"), 
        nn, 
        npadvmod, 
        nsubj, 
        nsubj_xsubj("nsubj:xsubj"), 
        nsubjpass("nsubj:pass"), 
        nsubjpass_xsubj("nsubj:pass:xsubj"), 
        num, 
        number, 
        nummod, 
        obj, 
        obl, 
        obl_according_to("obl:according_to"),
        obl_after("obl:after"),
        obl_agent("obl:agent"),
        obl_as("obl:as"),
        obl_at("obl:at"),
        obl_because("obl:because"),
        obl_before("obl:before"),
        obl_by("obl:by"),
        obl_due_to("obl:due_to"),
        obl_during("obl:during"),
        obl_following("obl:following"),
        obl_from("obl:from"),
        obl_in("obl:in"),
        obl_into("obl:into"),
        obl_of("obl:of"),
        obl_prior_to("obl:prior_to"),
        obl_since("obl:since"),
        obl_that("obl:that"),
        obl_though("obl:though"),
        obl_through("obl:through"),
        obl_throughout("obl:throughout"),
        obl_tmod("obl:tmod"),
        obl_to("obl:to"),
        obl_until("obl:until"),
        obl_upon("obl:upon"),
        obl_when("obl:when"),
        obl_while("obl:while"),
        obl_with("obl:with"),
        oprd, 
        orphan, 
        parataxis, 
        partmod, 
        pcomp, 
        pobj, 
        poss, 
        possessive, 
        preconj, 
        predet, 
        prep, 
        prepc, 
        prt, 
        punct, 
        quantmod, 
        rcmod, 
        ref, 
        reparandum, 
        root, 
        tmod, 
        vmod, 
        vocative, 
        xcomp;
        
        /**
         * Exact label for constants whose label is not a legal identifier. It is empty for the
         * others, which are found by name.
         */
        public final String friendlyName;
        DependencyRelation() { this.friendlyName = ""; }
        DependencyRelation(String friendlyName) { this.friendlyName = friendlyName; }
        /**
         * Resolves a parser label in three steps. First, valueOf on the exact constant name
         * ("nsubj" gives nsubj). Next, a scan of friendly names ("nmod:poss" gives nmod_poss,
         * "case" gives Case). Last, for a label with a colon that matched neither way, the
         * constant named by the part before the first colon.
         */
        public static DependencyRelation Find(String altName)
        {
            try
            {
                return DependencyRelation.valueOf(altName);
            }
            catch (IllegalArgumentException iae)
            {
                for (DependencyRelation dr : DependencyRelation.values())
                {
                    if (dr.friendlyName.equals(altName))
                    {
                        return dr;
                    }
                }
                // fall back to the base relation before the ':' qualifier
                if (altName.contains(":"))
                {
                    // Example: "nmod:xyz" has no constant, so split yields "nmod" and the plain
                    // nmod is returned. "nsubj:pass:foo" returns nsubj, not nsubjpass, because
                    // only the first segment is used and compared against name(), not
                    // friendlyName.
                    String root = altName.split(":")[0];
                    for (DependencyRelation dr : DependencyRelation.values())
                    {
                        if (dr.name().equals(root))
                        {
                            return dr;
                        }
                    }
                }
                // Reached only when all three steps fail. As with the other Find methods, a null
                // altName throws NullPointerException from valueOf before any step runs.
                return null;
            }
        }
    }     
    
    /**
     * Treebank tags for words and phrases, plus some function tags. The friendly name holds either
     * a description, as for NN, or the literal token the tagger prints, as for COMMA "," and LRB
     * "-LRB-", so Find accepts the tag, the token and the description. PRP$ and WP$ are legal
     * identifiers because Java allows a dollar sign, so valueOf finds them by name.
     */
    public enum PartOfSpeech
    {
        ADJP ("Adjective phrase"),
        ADV ("Adverbial"),
        ADVP ("Adverb phrase"),
        AFX ("Affix"),
        CC ("Coordinating conjunction"),
        CD ("Cardinal number"),
        CLR ("Closely related"),
        COLON (":"),
        COMMA (","),
        CONJP ("Conjugation pattern"),
        CURRENCY ("$"),
        DIR ("Direction"),
        DOUBLE_APOSTROPHE("''"),
        DOUBLE_BACKTICK("``"),
        DT ("Determiner"),
        DTV ("Dative"),
        ETC ("Etcetera"),
        EX ("Existential there"),
        EXT ("Extent"),
        FIVE ("5"),
        FOUR ("4"),
        FRAG ("Fragment"),
        FW ("Foreign word"),
        HASH ("#"),
        HYPH ("-"),
        IMP ("Imperative"),
        IN ("Preposition or subordinating conjunction"),
        INC ("INC"),
        INTJ ("Interjection"),
        JJ ("Adjective"),
        JJR ("Adjective, comparative"),
        JJS ("Adjective, superlative"),
        LOC ("Locative"),
        LGS ("Logical subject"),
        LRB ("-LRB-"),
        LS ("List item marker"),
        LST ("List marker"),
        MD ("Modal"),
        MNR ("Manner"),
        NAC ("Not a constituent"),
        NML ("Nominal constituent"),
        NO_POS ("-NONE-"),
        NN ("Noun, singular or mass"),
        NNP ("Proper noun, singular"),
        NNPS ("Proper noun, plural"),
        NNS ("Noun, plural"),
        NOM ("Nominal"),
        NONE ("No PoS available"),
        NP ("Proper noun, singular"),
        NP_TMP ("NP-TMP"),
        O ("Outside"),
        /**
         * NX has no friendly name, so it is found only as "NX".
         */
        NX,
        ONE ("1"),
        PDT ("Predeterminer"),
        PERIOD ("."),
        POS ("Possessive ending"),
        PP ("Personal pronoun"),
        PRD ("Predicate"),
        PRN ("Parenthetical"),
        PRP$ ("Possessive pronoun"),
        PRP ("Personal pronoun"),
        PRT ("Particle"),
        QP ("Quantifier phrase"),
        QUOTE ("\""),
        RB ("Adverb"),
        RBR ("Adverb, comparative"),
        RBS ("Adverb, superlative"),
        RED ("Reduced clause"),        
        ROOT ("Treebank root"),
        RP ("Particle"),
        RRB ("-RRB-"),
        RRC ("Reduced relative clause"),
        S ("Simple clause"),
        SBAR ("Clause introduced by a (possibly empty) subordinating conjunction"),
        SBARQ ("Direct question introduced by a wh-word or a wh-phrase"),
        SBJ ("Subject"),
        SEMICOLON (";"),
        SINV ("Inverted declarative sentence"),
        SQ ("Inverted yes/no question, or main clause of a wh-question, following the wh-phrase in SBARQ"),
        SIX ("6"),
        SYM ("Symbol"),
        THREE ("3"),
        TTL ("Title"),
        TMP ("Temporal"),
        TO ("to"),
        TOP ("Treebank top node"),
        TPC ("Topicalized"),
        TWO ("2"),
        UCP ("Unlike coordinated phrase"),
        UH ("Interjection"),
        VB ("Verb, base form"),
        VBD ("Verb, past tense"),
        VBF ("Verb, future tense"),
        VBG ("Verb, gerund or present participle"),
        VBN ("Verb, past participle"),
        VBP ("Verb, non-3rd person singular present"),
        VBZ ("Verb, 3rd person singular present"),
        VP ("Verb phrase"),
        VG ("Verb group"),
        DVB ("Deverbal noun"),
        X ("Unknown, uncertain, or unbracketable"),
        XX ("Uninterpretable de-identified text"),
        WHADJP ("Wh-adjective Phrase"),
        WHADVP ("Wh-question adverb phrase"),
        WHNP ("Wh-question noun phrase"),
        WHPP ("Wh-prepositional phrase"),
        WDT ("Wh-determiner"),
        WP$ ("Possessive wh-pronoun"),
        WP ("Wh-pronoun"),
        WRB ("Wh-adverb");
        
        public final String friendlyName;
        PartOfSpeech() { this.friendlyName = ""; }
        PartOfSpeech(String friendlyName) { this.friendlyName = friendlyName; }
        /**
         * Tries the constant name first, then scans friendly names in declaration order, so where
         * two constants share a description the earlier one wins. For example, "Personal pronoun"
         * gives PP rather than PRP, "Proper noun, singular" gives NNP rather than NP, "Particle"
         * gives PRT and "Interjection" gives INTJ. Unknown labels return null.
         */
        public static PartOfSpeech Find(String altName)
        {
            try
            {
                return PartOfSpeech.valueOf(altName);
            }
            catch (IllegalArgumentException iae)
            {
                for (PartOfSpeech pos : PartOfSpeech.values())
                {
                    if (pos.friendlyName.equals(altName))
                    {
                        return pos;
                    }
                }
            }
            return null;
        }
        
        /**
         * This and the other node forms below delegate to the tag forms via getPoS. A null tag
         * fails every comparison and gives false.
         */
        public static boolean IsNoun(AnansiNode node)
        {
            return IsNoun(node.getPoS());
        }
        /**
         * Counts seven tags as nouns: the four NN tags, NP, the SBJ function tag and the personal
         * pronoun PRP. The possessive PRP$ is not included.
         */
        public static boolean IsNoun(PartOfSpeech pos)
        {
            return pos == NN
                || pos == NNP
                || pos == NNPS
                || pos == NNS
                || pos == NP
                || pos == SBJ
                || pos == PRP;
        }
        public static boolean IsAdjective(AnansiNode node)
        {
            return IsAdjective(node.getPoS());
        }
        public static boolean IsAdjective(PartOfSpeech pos)
        {
            return pos == JJ
                || pos == JJR
                || pos == JJS;           
        }
        public static boolean IsVerb(AnansiNode node)
        {
            return IsVerb(node.getPoS());
        }
        /**
         * Seven tags count as verbs: VG plus VB, VBD, VBG, VBN, VBP and VBZ; the modal MD is not
         * among them.
         */
        public static boolean IsVerb(PartOfSpeech pos)
        {
            return pos == VG
                || pos == VB
                || pos == VBD
                || pos == VBG
                || pos == VBN
                || pos == VBP
                || pos == VBZ;           
        }
        
        /**
         * Returns the names of the twelve tags IsPunctuation accepts, in the same order, with
         * CURRENCY and SYM counted as punctuation. Each call returns a new list, so a caller may
         * change it without affecting later calls.
         */
        public static ArrayList<String> GetPunctuationPoSWhereClause()
        {
            return new ArrayList<>(Arrays.asList(
                COLON.name(),
                COMMA.name(),
                CURRENCY.name(),
                DOUBLE_APOSTROPHE.name(),
                DOUBLE_BACKTICK.name(),
                HYPH.name(),
                LRB.name(),
                PERIOD.name(),
                RRB.name(),
                QUOTE.name(),
                SEMICOLON.name(),
                SYM.name()));
        }
        
        public static boolean IsPunctuation(AnansiNode node)
        {
            return IsPunctuation(node.getPoS());
        }
        /**
         * Same twelve tags as GetPunctuationPoSWhereClause; a change to one should be made to
         * both.
         */
        public static boolean IsPunctuation(PartOfSpeech pos)
        {
            return pos == COLON
                || pos == COMMA
                || pos == CURRENCY
                || pos == DOUBLE_APOSTROPHE
                || pos == DOUBLE_BACKTICK
                || pos == HYPH
                || pos == LRB
                || pos == PERIOD
                || pos == RRB
                || pos == QUOTE
                || pos == SEMICOLON
                || pos == SYM;  
        }
        public static boolean MayBeTemporalAdverb(AnansiNode node)
        {
            return MayBeTemporalAdverb(node.getPoS());
        }
        /**
         * Accepts IN as well as RB, RBR and RBS, so any preposition or subordinating conjunction
         * passes along with the adverbs.
         */
        public static boolean MayBeTemporalAdverb(PartOfSpeech pos)
        {
            return pos == IN
                || pos == RB
                || pos == RBR
                || pos == RBS;
        }
    }
    
    /**
     * Morphological feature keys. Several share a name with other enums in this class, such as
     * Aspect, Tense and Voice, but they are separate constants.
     */
    public enum PartOfSpeechFeature
    {
        Abbr,
        AbsErgDatNumber,
        AbsErgDatPerson,
        AbsErgDatPolite,
        AdpType,
        AdvType,
        Animacy,
        Aspect,
        Case,
        Clusivity,
        ConjType,
        Definite,
        Degree,
        Echo,
        ErgDatGender,
        Evident,
        Foreign,
        Gender,
        Hyph,
        Mood,
        NameType,
        NounType,
        NumForm,
        NumType,
        NumValue,
        Number,
        PartType,
        Person,
        Polarity,
        Polite,
        Poss,
        PossGender,
        PossNumber,
        PossPerson,
        PossedNumber,
        Prefix,
        PrepCase,
        PronType,
        PunctSide,
        PunctType,
        Reflex,
        Style,
        Subcat,
        Tense,
        Typo,
        VerbForm,
        VerbType,
        Voice
    }
    
    public enum SyntacticCategory
    {
        SUBJECT, OBJECT, INDIRECT_OBJECT
    }
    
    /**
     * Mixes role names, declared first without friendly names, with argument labels. Hyphenated
     * labels such as "AM-TMP" keep their exact text as friendlyName, and the C_ and R_ constants
     * stand for the C- and R- prefixed forms.
     */
    public enum SemanticCategory
    {
        // role
        Agent,
        Patient, 
        Object, 
        Oblique, 
        Topic,
        
        // argument
        A0, A1, A2, A3, A4, A5, AA, 
        AM_ADJ("AM-ADJ"), 
        AM_ADV("AM-ADV"), 
        AM_CAU("AM-CAU"), 
        AM_COM("AM-COM"), 
        AM_DIR("AM-DIR"), 
        AM_DIS("AM-DIS"), 
        AM_EXT("AM-EXT"), 
        AM_GOL("AM-GOL"), 
        AM_LOC("AM-LOC"), 
        AM_MNR("AM-MNR"), 
        AM_MOD("AM-MOD"), 
        AM_NEG("AM-NEG"), 
        AM_PNC("AM-PNC"), 
        AM_PRD("AM-PRD"), 
        AM_PRP("AM-PRP"), 
        AM_PRR("AM-PRR"), 
        AM_PRX("AM-PRX"), 
        AM_REC("AM-REC"), 
        AM_TMP("AM-TMP"), 
        
        C_A0("C-A0"), 
        C_A1("C-A1"), 
        C_A2("C-A2"), 
        C_A3("C-A3"), 
        C_A4("C-A4"), 
        C_AM_ADV("C-AM-ADV"), 
        C_AM_EXT("C-AM-EXT"), 
        C_AM_MNR("C-AM-MNR"), 
        C_AM_TMP("C-AM-TMP"), 
        C_V("C-V"), 
        
        R_A0("R-A0"), 
        R_A1("R-A1"), 
        R_A2("R-A2"), 
        R_A3("R-A3"), 
        R_AM_ADV("R-AM-ADV"), 
        R_AM_CAU("R-AM-CAU"), 
        R_AM_LOC("R-AM-LOC"), 
        R_AM_MNR("R-AM-MNR"), 
        R_AM_PNC("R-AM-PNC"), 
        R_AM_PRP("R-AM-PRP"), 
        R_AM_TMP("R-AM-TMP");
        
        private final String friendlyName;
        SemanticCategory() { this.friendlyName = ""; }
        SemanticCategory(String friendlyName) { this.friendlyName = friendlyName; }
        /**
         * Same two-step lookup as the other Find methods: "A0" resolves by name, "AM-TMP" through
         * its friendly name, and anything else gives null.
         */
        public static SemanticCategory Find(String altName)
        {
            try
            {
                return SemanticCategory.valueOf(altName);
            }
            catch (IllegalArgumentException iae)
            {
                for (SemanticCategory semanticCategory : SemanticCategory.values())
                {
                    if (semanticCategory.friendlyName.equals(altName))
                    {
                        return semanticCategory;
                    }
                }
            }
            return null;
        }

        /**
         * True only for the three time-argument constants AM_TMP, C_AM_TMP and R_AM_TMP; null
         * gives false.
         */
        public static boolean IsTemporal(SemanticCategory category)
        {
            return category == AM_TMP
                    || category == C_AM_TMP
                    || category == R_AM_TMP;
        }
        /**
         * True for AM_LOC and R_AM_LOC, the location constants declared here; null gives false.
         */
        public static boolean IsLocational(SemanticCategory category)
        {
            return category == AM_LOC
                    || category == R_AM_LOC;
        }
        
        /**
         * Returns the printable label: the friendly name when there is one ("AM-TMP" for AM_TMP),
         * else the constant name ("Agent"). Passing the result to Find returns the same constant,
         * since plain names resolve through valueOf and hyphenated labels through the
         * friendly-name scan.
         */
        public String getFriendlyName()
        {
            return this.friendlyName.isEmpty() ? this.name() : this.friendlyName;
        }
    }
    

    // Declaration order matters: comparisons rely on the ordinal position of each value
    public enum VerbTime 
    { 
        /**
         * Ordinals run from 0 here to 11 for Infinitive. The seven past values take 0 to 6, then
         * Nominal is 7, Present 8, ContinuousPresent 9 and Future 10.
         */
        DistantPast, 
        ContinuousDistantPast, 
        Past, 
        SimplePast, 
        ContinuousPast, 
        RecentPast, 
        ContinuousRecentPast, 
        Nominal,
        Present, 
        ContinuousPresent, 
        Future, 
        Infinitive; 
        
        /**
         * Reads the stored VerbTime property as text and converts it with valueOf. A node without
         * the property gives false, while a stored value that is not a constant name throws
         * IllegalArgumentException. The isFuture and isPresent node forms follow the same pattern.
         */
        public static boolean isPast(AnansiNode node)
        {
            if (!node.hasProperty(GraphSchema.Property.VerbTime)) return false;
            VerbTime thisVerbTime = VerbTime.valueOf(node.getProperty(GraphSchema.Property.VerbTime).toString());
            return isPast(thisVerbTime);
        }
        /**
         * Past means an ordinal below Nominal's 7, which covers DistantPast through
         * ContinuousRecentPast. Nominal and everything after it are not past.
         */
        public static boolean isPast(VerbTime verbTime)
        {
            if (verbTime == null) return false;
            return verbTime.compareTo(VerbTime.Nominal) < 0;
        }
        public static boolean isFuture(AnansiNode node)
        {
            if (!node.hasProperty(GraphSchema.Property.VerbTime)) return false;
            VerbTime thisVerbTime = VerbTime.valueOf(node.getProperty(GraphSchema.Property.VerbTime).toString());
            return isFuture(thisVerbTime);
        }
        /**
         * Future means an ordinal above ContinuousPresent's 9, so both Future (10) and Infinitive
         * (11) count as future.
         */
        public static boolean isFuture(VerbTime verbTime)
        {
            if (verbTime == null) return false;
            return verbTime.compareTo(VerbTime.ContinuousPresent) > 0;
        }
        /**
         * Only Present and ContinuousPresent count. Nominal is neither past, present nor future
         * under these three tests.
         */
        public static boolean isPresent(AnansiNode node)
        {
            if (!node.hasProperty(GraphSchema.Property.VerbTime)) return false;
            VerbTime thisVerbTime = VerbTime.valueOf(node.getProperty(GraphSchema.Property.VerbTime).toString());
            return thisVerbTime == Present || thisVerbTime == ContinuousPresent;
        }
        /**
         * Gives false unless both nodes carry the property; otherwise it converts both values and
         * compares them with the tag form.
         */
        public static boolean isBefore(AnansiNode referenceNode, AnansiNode queryNode)
        {
            if (!referenceNode.hasProperty(GraphSchema.Property.VerbTime)) return false;
            if (!queryNode.hasProperty(GraphSchema.Property.VerbTime)) return false;
            VerbTime referenceVerbTime = VerbTime.valueOf(referenceNode.getProperty(GraphSchema.Property.VerbTime).toString());
            VerbTime queryVerbTime = VerbTime.valueOf(queryNode.getProperty(GraphSchema.Property.VerbTime).toString());
            return isBefore(referenceVerbTime, queryVerbTime);
        }
        /**
         * Tells whether the query time lies before the reference time. A past reference compares
         * ordinals, so reference RecentPast (5) with query SimplePast (3) gives true, but the
         * reverse gives false. A present reference puts only past queries before it, and a Future
         * reference puts every other value before it. Equal values, a Nominal or Infinitive
         * reference, and any null all give false.
         */
        public static boolean isBefore(VerbTime referenceVerbTime, VerbTime queryVerbTime)
        {
            if (referenceVerbTime == null || queryVerbTime == null) return false;
            if (referenceVerbTime == queryVerbTime) return false;
            if (referenceVerbTime == VerbTime.Nominal) return false;
            if (isPast(referenceVerbTime))
            {
                // Nominal and all later values have ordinals above every past value, so they never
                // count as before a past reference.
                return queryVerbTime.compareTo(referenceVerbTime) < 0;
            }
            if ((referenceVerbTime == VerbTime.ContinuousPresent || referenceVerbTime == VerbTime.Present) && (queryVerbTime == VerbTime.Future)) return false;
            if ((referenceVerbTime == VerbTime.ContinuousPresent || referenceVerbTime == VerbTime.Present) && isPast(queryVerbTime)) return true;
            // Ordinals play no part here: reference Future with query Infinitive (11) gives true
            // even though 11 is above Future's 10, and query Nominal gives true as well.
            if (referenceVerbTime == VerbTime.Future && queryVerbTime != VerbTime.Future) return true;
            return false;
        }
    }

    public enum EventModality
    {
        Ability, Conditional, Expectation, Obligation, Possibility
    }
}
