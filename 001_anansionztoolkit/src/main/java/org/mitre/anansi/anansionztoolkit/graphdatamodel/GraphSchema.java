/*
 * Defines the vocabulary of a Neo4j graph as Java enums: node labels, relationship types, property
 * names and coded demographic values. Enums that implement Neo4j Label or RelationshipType can be
 * handed to the graph API directly, and what the graph sees is each constant's name(), not any
 * display string it carries. The demographic enums also hold a display string and a static
 * fromString that maps free text onto a constant, falling back to Unknown rather than null.
 * FindLabel turns a label name back into a Label by searching the Label enums in a fixed order.
 * DIRECTION_MAP converts the local Direction into Neo4j's Direction.
 */
package org.mitre.anansi.anansionztoolkit.graphdatamodel;

import java.util.HashMap;

import org.neo4j.graphdb.Label;

/**
 * Enumeration types for the types of nodes, relationships, and properties used in the Graph.
 *
 */
public class GraphSchema {

    /**
     * Returns the first constant, across the twelve enums here that implement Label, whose name()
     * equals the argument exactly, case included; display strings play no part. The enums are
     * searched in the order of the loops below, so a name declared in several enums resolves to
     * the earliest one. For example, 'Entity' gives NodeType.Entity rather than
     * EntityLabel.Entity, and 'Employment' gives Domain.Employment rather than
     * EventType.Employment. A null or unmatched argument falls through every loop and yields null,
     * because equals(null) is always false.
     */
    public static Label FindLabel(String label)
    {
        // Domain is searched first, so any name it shares with a later enum resolves here;
        // reordering these loops changes which constant callers receive.
        for (Domain domain : Domain.values()) {
            if (domain.name().equals(label)) {
                return domain;
            }
        }
        // NodeType comes before EventType and EntityLabel, so the shared names Earnings, Report
        // and Entity resolve to NodeType constants.
        for (NodeType nodeType : NodeType.values()) {
            if (nodeType.name().equals(label)) {
                return nodeType;
            }
        }
        for (EventType eventType : EventType.values()) {
            if (eventType.name().equals(label)) {
                return eventType;
            }
        }
        // EntityLabel is searched before every later enum that also declares Unknown or Other, so
        // FindLabel returns EntityLabel.Unknown and EntityLabel.Other for those names.
        for (EntityLabel entityLabel : EntityLabel.values()) {
            if (entityLabel.name().equals(label)) {
                return entityLabel;
            }
        }
        for (PartOfSpeechClass partOfSpeechClass : PartOfSpeechClass.values()) {
            if (partOfSpeechClass.name().equals(label)) {
                return partOfSpeechClass;
            }
        }

        // Citizenship is searched before ImmigrationStatus, so the shared names
        // NaturalizedUSCitizen and USCitizen resolve to Citizenship constants.
        for (Citizenship citizenship : Citizenship.values()) {
            if (citizenship.name().equals(label)) {
                return citizenship;
            }
        }

        for (ImmigrationStatus immigrationStatus : ImmigrationStatus.values()) {
            if (immigrationStatus.name().equals(label)) {
                return immigrationStatus;
            }
        }

        for (Race race : Race.values()) {
            if (race.name().equals(label)) {
                return race;
            }
        }

        for (Origin origin : Origin.values()) {
            if (origin.name().equals(label)) {
                return origin;
            }
        }

        for (Sex sex : Sex.values()) {
            if (sex.name().equals(label)) {
                return sex;
            }
        }

        for (MaritalStatus maritalStatus : MaritalStatus.values()) {
            if (maritalStatus.name().equals(label)) {
                return maritalStatus;
            }
        }

        for (EducationLevel educationLevel : EducationLevel.values()) {
            if (educationLevel.name().equals(label)) {
                return educationLevel;
            }
        }

        // Reached for null, for a display string such as 'African American' in place of
        // AfricanAmerican, and for a name that differs only in case, such as 'client'.
        return null;
    }

    /**
     * Report section labels. DataDomain repeats these names and adds Chronos and Unspecified, but
     * it does not implement Label.
     */
    public enum Domain implements Label {
            AdultCriminalConvictions,
            AdjustmentForAcceptanceOfResponsibility,
            Conclusion,
            ChargesAndConvictions,
            Employment,
            Education,
            FinancialConditionAbilityToPay,
            OffenseLevelComputation,
            ObjectiveMeasures,
            PersonalAndFamilyData,
            PhysicalCondition,
            MentalAndEmotionalHealth,
            SubstanceAbuse,
            TheOffenseConduct,
            VictimImpact,
            VisualReactionTime,
            GangAssociations,
            JuvenileAdjudications,
            OtherArrests,
            ResidentialHistory,
            SexualHistory,
    }

    /**
     * As a Label, each constant is identified in the graph by its constant name, so renaming a
     * constant changes which label it stands for.
     */
    public enum NodeType implements Label {
        Document,
        DocumentDate,
        Arrest,
        ZipCode,
        StateOrProvince,
        City,
        Jurisdiction,
        FieldOffice,
        Client,
        Address,
        DataSource,
        TextContainer,
        DocumentText,
        DocumentSection,
        PSRSection,
        ProbationChrono,
        PretrialServicesChrono,
        ChronoNote,
        PsychEval,
        PolygraphReport,
        MTRSection,
        AnnotatedText,
        Sentence,
        Term,
        SubsumedTerm,
        Dependency,
        Context,
        Date,
        Fraction,
        Measurement,
        Range,
        RomanNumeral,
        Predicate,
        DeverbalNoun,
        SemanticArgument,
        Markable,
        Event,
        EventMention,
        TimeMention,
        TemporalRelationship,
        OntologicalMention,
        OntologicalReference,
        AnatomicalSiteMention,
        DiseaseDisorderMention,
        MedicationMention,
        ProcedureMention,
        SignSymptomMention,
        UmlsConcept,
        Collection,
        Identity,
        CoreferenceCluster,
        CoreferenceClusterMember,
        Treebank,
        Entity,
        EntityOccurrence,
        Agent,
        AffectedEntity,
        Source,
        SyntheticVerb,
        SyntheticPhrase,
        Clause,
        VerbalNoun,
        CompoundBreak,
        CompoundBreakTrailingPunctuation,
        cTakes,
        FONS,
        LinguisticEvent,
        LinguisticSubEvent,
        CompoundTerm,
        Negated,
        TimeTreeRoot,
        Report,
        DomainEvent,
        Earnings,
        LabeledTermSet,
        Subject,
        Patient,
        Object,
        Oblique,
        EventObject,
        Topic,
        State,
        Argument,
        Count,
        SupervisionPeriod,
        TimeTreeNode,
        Year,
        Month,
        Day,
        TimeMLEvent,
        TimeMLTemporal,
        MentalCondition,
        Medication,
        Procedure,
        Substance,
        Deadlock,
        DeadlockRoot
    }

    /**
     * The constant names act as graph labels, and the strings are the text that fromString
     * accepts.
     */
    public enum Race implements Label {

        AfricanAmerican ("African American"),
        AlaskaNative ("Alaska Native"),
        AmericanIndian ("American Indian"),
        AmericanIndianOrAlaskaNative ("American Indian or Alaska Native"),
        Asian ("Asian"),
        AsianAmerican ("Asian American"),
        Black ("Black"),
        BlackOrAfricanAmerican ("Black or African American"),
        NativeHawaiian ("Native Hawaiian"),
        NativeHawaiianOrOtherPacificIslander ("Native Hawaiian or Other Pacific Islander"),
        OtherPacificIslander ("Other Pacific Islander"),
        OtherRace ("Other Race"),
        Unknown ("Unknown"),
        White ("White"),
        WhiteHispanic ("White Hispanic");

        /**
         * Per-constant display text, compared by fromString and returned by race().
         */
        private final String race;

        Race (String race) {
            this.race = race;
        }

        public String race() {
            return this.race;
        }

        /**
         * Compares the text exactly, case-sensitively, against each display string in declaration
         * order. 'White' gives White, but 'white', null or the constant name 'AfricanAmerican'
         * give Unknown, so a caller never receives null.
         */
        public static Race fromString(String parameterName) {
            if (parameterName != null) {
                for (Race race : Race.values()) {
                    if (parameterName.equals(race.race)) {
                        return race;
                    }
                }
            }
            // Covers both null and unmatched text. 'Unknown' itself reaches Unknown through the
            // loop instead.
            return Unknown;
        }
    }

    /**
     * fromString below is also case-sensitive and needs the full phrase. For example, 'Hispanic
     * Origin' gives Hispanic, while 'Hispanic' alone gives Unknown.
     */
    public enum Origin implements Label {
        Hispanic ("Hispanic Origin"),
        NonHispanic ("Non-Hispanic Origin"),
        Unknown ("Unknown");

        private final String origin;

        Origin (String origin) {
            this.origin = origin;
        }

        public String origin() {
            return this.origin;
        }

        /**
         * Same exact-match scan as Race.fromString, with Unknown for null or no match.
         */
        public static Origin fromString(String parameterName) {
            if (parameterName != null) {
                for (Origin origin : Origin.values()) {
                    if (parameterName.equals(origin.origin)) {
                        return origin;
                    }
                }
            }
            return Unknown;
        }
    }

    /**
     * Sex values whose display strings equal their constant names.
     */
    public enum Sex implements Label {
        Female ("Female"),
        Male ("Male"),
        Unknown ("Unknown");

        private final String sex;

        Sex (String sex) {
            this.sex = sex;
        }

        public String sex() {
            return this.sex;
        }

        public static Sex fromString(String parameterName) {
            if (parameterName != null) {
                for (Sex sex : Sex.values()) {
                    // Unlike Race and Origin, this comparison ignores case, so 'FEMALE' gives
                    // Female; anything else, null included, gives Unknown.
                    if (parameterName.equalsIgnoreCase(sex.sex)) {
                        return sex;
                    }
                }
            }
            return Unknown;
        }
    }

    /**
     * Cohabitating and Cohabiting are separate constants with their own strings, so the two
     * spellings stay distinct after parsing.
     */
    public enum MaritalStatus implements Label {
        Cohabitating ("Cohabitating"),
        Cohabiting ("Cohabiting"),
        Divorced ("Divorced"),
        Married ("Married"),
        Separated ("Separated"),
        Single ("Single"),
        Unknown ("Unknown"),
        Widowed ("Widowed");

        private final String maritalStatus;

        MaritalStatus (String maritalStatus) {
            this.maritalStatus = maritalStatus;
        }

        public String maritalStatus() {
            return this.maritalStatus;
        }

        /**
         * Case-insensitive match on the display strings; null or no match gives Unknown.
         */
        public static MaritalStatus fromString(String parameterName) {
            if (parameterName != null) {
                for (MaritalStatus maritalStatus : MaritalStatus.values()) {
                    if (parameterName.equalsIgnoreCase(maritalStatus.maritalStatus)) {
                        return maritalStatus;
                    }
                }
            }
            return Unknown;
        }
    }

    /**
     * The display strings mix grades, diplomas and degrees, and fromString needs their exact
     * wording. For example, '12th Grade' gives TwelfthGrade, while 'Twelfth Grade' gives Unknown.
     */
    public enum EducationLevel implements Label {
        FirstGrade ("1st Grade"),
        SecondGrade ("2nd Grade"),
        ThirdGrade ("3rd Grade"),
        FourthGrade ("4th Grade"),
        FifthGrade ("5th Grade"),
        ElementarySchool ("Elementary School"),
        SixthGrade ("6th Grade"),
        SeventhGrade ("7th Grade"),
        EighthGrade ("8th Grade"),
        NinthGrade ("9th Grade"),
        TenthGrade ("10th Grade"),
        EleventhGrade ("11th Grade"),
        TwelfthGrade ("12th Grade"),
        JuniorHighSchool ("Junior High School"),
        HighSchool ("High School"),
        NoHighSchool ("No High School"),
        AssociatesDegree ("Associate's Degree"),
        PostGraduateDegree ("Post Graduate Degree"),
        Unknown ("Unknown"),
        College ("College"),
        NoHighSchoolDiploma ("No High School Diploma"),
        FlightSchoolDiploma ("Flight School Diploma"),
        NoHighSchoolDiplomaOrGED ("No High School Diploma or GED"),
        ElementarySchoolPlusVocationalSchool ("Elementary School, plus Vocational School"),
        VocationalSchoolGraduate ("Vocational School Graduate"),
        NursingCertificate ("Nursing Certificate"),
        LawSchool ("Law School"),
        GED ("GED"),
        NoHSDiplomaOrGED ("No HS Diploma or GED"),
        GraduateEquivalency ("Graduate Equivalency"),
        HighSchoolDiploma ("High School Diploma"),
        SomeCollege ("Some College"),
        VocApprenticeGrad ("Voc/Apprentice Grad"),
        AssociateDegree ("Associate Degree"),
        BachelorsDegree ("Bachelor's Degree"),
        MastersDegree ("Master's Degree"),
        Doctorate("Doctorate");

        private final String educationLevel;

        EducationLevel(String educationLevel) {
            this.educationLevel = educationLevel;
        }

        public String educationLevel() {
            return this.educationLevel;
        }

        /**
         * Scans in declaration order and ignores case. The strings stay distinct even without
         * case, so declaration order never decides the result.
         */
        public static EducationLevel fromString(String parameterName) {
            if (parameterName != null) {
                for (EducationLevel educationLevel : EducationLevel.values()) {
                    if (parameterName.equalsIgnoreCase(educationLevel.educationLevel)) {
                        return educationLevel;
                    }
                }
            }
            return Unknown;
        }
    }


    /**
     * Immigration statuses. Several share constant names with Citizenship, which FindLabel
     * searches first.
     */
    public enum ImmigrationStatus implements Label {
        ExtradictedForeignNational ("Extradicted Foreign National"),
        IllegalAlienParoled ("Illegal Alien (paroled into the U.S. for criminal prosecution)"),
        IllegalAlienProsecutorial ("Illegal Alien (Immigration for prosecutorial purposes only)"),
        LegalResident ("Legal Resident"),
        USA ("United States of America"),
        USANaturalized ("United States of America (Naturalized"),
        AlienStatus ("Alien Status"),
        BornUSCitizen ("Born US Citizen"),
        CitizenAnother ("Citizen of Another Country"),
        GreenCard ("Green Card"),
        HumanitarianMigrantRefugee ("Humanitarian Migrant (Refugee)"),
        IllegalAlien ("Illegal Alien"),
        LegalAlien ("Legal Alien"),
        NaturalizedUSCitizen ("Naturalized U.S. Citizen"),
        NA ("N/A"),
        NoStatus ("No Status"),
        Other ("Other"),
        PermanentUSResident ("Permanent U.S. Resident"),
        PermanentUSResidentGreenCard ("Permanent U.S. Resident (green card)"),
        PermanentResidentGreenCard ("Permanent Resident (green card)"),
        TemporaryVisa ("Temporary Visa"),
        TemporaryVisaTravelStudentEmployment ("Temporary Visa (travel, student, employment)"),
        Unknown ("Unknown"),
        USCitizen ("U.S. Citizen");

        private final String immigrationStatus;

        ImmigrationStatus(String immigrationStatus) {
            this.immigrationStatus = immigrationStatus;
        }

        public String immigrationStatus() {
            return this.immigrationStatus;
        }

        /**
         * Whole-string match that ignores case, with no substring rules such as
         * Citizenship.fromString applies. 'United States of America (Naturalized' gives
         * USANaturalized, and 'naturalized u.s. citizen' gives NaturalizedUSCitizen.
         */
        public static ImmigrationStatus fromString(String parameterName) {
            if (parameterName != null) {
                for (ImmigrationStatus immigrationStatus : ImmigrationStatus.values()) {
                    if (parameterName.equalsIgnoreCase(immigrationStatus.immigrationStatus)) {
                        return immigrationStatus;
                    }
                }
            }
            return Unknown;
        }
    }

    /**
     * Countries and citizenship categories. Display strings such as 'Korea (Republic of)' must be
     * given verbatim, ignoring case, unless a substring rule in fromString applies.
     */
    public enum Citizenship implements Label {
        Albania ("Albania"),
        AmericanSamoa ("American Samoa"),
        Antarctica ("Antarctica"),
        Argentina ("Argentina"),
        Armenia ("Armenia"),
        Austria ("Austria"),
        Bahamas ("Bahamas"),
        Bangladesh ("Bangladesh"),
        Belarus ("Belarus"),
        Belize ("Belize"),
        Bermuda ("Bermuda"),
        Bolivia ("Bolivia (Plurinational State of)"),
        Bonaire ("Bonaire, Sint Eustatius and Saba"),
        BosniaHerzegovina ("Bosnia and Herzegovina"),
        BouvetIsland ("Bouvet Island"),
        Brazil ("Brazil"),
        BritishIndianOceanTerritory ("British Indian Ocean Territory"),
        Canada ("Canada"),
        CentralAfricanRepublic ("Central African Republic"),
        Chile ("Chile"),
        China ("China"),
        CitizenOfAnotherCountry("Citizen Of Another Country"),
        Colombia ("Colombia"),
        Congo ("Congo (Democratic Republic of the)"),
        CostaRica ("Costa Rica"),
        Cuba ("Cuba"),
        CzechRepublic ("Czech Republic"),
        Dominica ("Dominica"),
        DominicanRepublic ("Dominican Republic"),
        Estonia ("Estonia"),
        Ecuador ("Ecuador"),
        ElSalvador ("El Salvador"),
        EquatorialGuinea ("Equatorial Guinea"),
        Ethiopia ("Ethiopia"),
        Fiji ("Fiji"),
        Finland ("Finland"),
        France ("France"),
        FrenchPolynesia ("French Polynesia"),
        FrenchSouthernTerritories ("French Southern Territories"),
        Germany ("Germany"),
        Ghana ("Ghana"),
        Guatemala ("Guatemala"),
        Guyana ("Guyana"),
        Haiti ("Haiti"),
        HeardMcDonaldIslands ("Heard Island and McDonald Islands"),
        Honduras ("Honduras"),
        Hungary ("Hungary"),
        India ("India"),
        Indonesia ("Indonesia"),
        Iran ("Iran (Islamic Republic of)"),
        Ireland ("Ireland"),
        IsleofMan ("Isle of Man"),
        Israel ("Israel"),
        Italy ("Italy"),
        Jamaica ("Jamaica"),
        Japan ("Japan"),
        Jordan ("Jordan"),
        Korea ("Korea (Republic of)"),
        Liberia ("Liberia"),
        Liechtenstein ("Liechtenstein"),
        Malaysia ("Malaysia"),
        Micronesia ("Micronesia (Federated States of)"),
        Mexico ("Mexico"),
        Namibia ("Namibia"),
        NaturalizedUSCitizen ("Naturalized U.S. Citizen"),
        Netherlands ("Netherlands"),
        Nicaragua ("Nicaragua"),
        Nigeria ("Nigeria"),
        Niue ("Niue"),
        Pakistan ("Pakistan"),
        Palestine ("Palestine, State of"),
        Panama ("Panama"),
        Peru ("Peru"),
        Philippines ("Philippines"),
        Pitcairn ("Pitcairn"),
        PuertoRico ("Puerto Rico"),
        RussianFederation ("Russian Federation"),
        SaintHelena ("Saint Helena, Ascension and Tristan da Cunha"),
        SaintKittsandNevis ("Saint Kitts and Nevis"),
        SaintVincentandtheGrenadines ("Saint Vincent and the Grenadines"),
        SaoTomeandPrincipe ("Sao Tome and Principe"),
        Senegal ("Senegal"),
        SierraLeone ("Sierra Leone"),
        Singapore ("Singapore"),
        SintMaarten ("Sint Maarten (Dutch part)"),
        SouthAfrica ("South Africa"),
        SouthGeorgiaSouthSandwichIslands ("South Georgia and the South Sandwich Islands"),
        Spain ("Spain"),
        SvalbardJanMayen ("Svalbard and Jan Mayen"),
        Thailand ("Thailand"),
        Togo ("Togo"),
        TrinidadandTobago ("Trinidad and Tobago"),
        Tunisia ("Tunisia"),
        Turkey ("Turkey"),
        Turkmenistan ("Turkmenistan"),
        TurksCaicosIslands ("Turks and Caicos Islands"),
        Ukraine ("Ukraine"),
        UnitedKingdom ("United Kingdom of Great Britain and Northern Ireland"),
        UnitedStates ("United States"),
        USNational ("U.S. National"),
        UnitedStatesOfAmerica ("United States of America"),
        UnitedStatesMinorOutlyingIslands ("United States Minor Outlying Islands"),
        UnitedStatesMinorOutlyingIslandsNaturalized ("United States Minor Outlying Islands (Naturalized"),
        UnitedStatesofAmericaUndomiciled ("United States of America (Undomiciled"),
        USCitizen ("U.S. Citizen"),
        Unknown ("Unknown"),
        Uzbekistan ("Uzbekistan"),
        Vietnam("Viet Nam");

        /**
         * Per-constant display text, compared by fromString and returned by citizenship().
         */
        private final String citizenship;

        Citizenship(String citizenship) {
            this.citizenship = citizenship;
        }

        public String citizenship() {
            return this.citizenship;
        }

        /**
         * Applies three case-sensitive substring rules before the exact, case-insensitive scan.
         * Null or no match gives Unknown.
         */
        public static Citizenship fromString(String parameterName) {
            if (parameterName != null) {
                // This must stay ahead of the Naturalized test. The same text also contains
                // 'Naturalized', so with the order swapped it would yield NaturalizedUSCitizen.
                if (parameterName.contains("United States Minor Outlying Islands (Naturalized")) {
                    return UnitedStatesMinorOutlyingIslandsNaturalized;
                }

                // Any remaining text containing 'Naturalized' maps to NaturalizedUSCitizen, for
                // example 'United States of America (Naturalized'. Lowercase 'naturalized' misses
                // this test and goes on to the scan.
                if (parameterName.contains("Naturalized")) {
                    return NaturalizedUSCitizen;
                }

                // Any text containing 'Undomiciled' lands here, whatever precedes it, for example
                // 'United States of America (Undomiciled'.
                if (parameterName.contains("Undomiciled")) {
                    return UnitedStatesofAmericaUndomiciled;
                }

                // Whole-string match that ignores case: 'united states' gives UnitedStates, while
                // 'USA' matches no string and gives Unknown.
                for (Citizenship citizenship : Citizenship.values()) {
                    if (parameterName.equalsIgnoreCase(citizenship.citizenship)) {
                        return citizenship;
                    }
                }
            }
            // Reached for null and for text that passed all three substring tests and matched
            // nothing in the scan.
            return Unknown;
        }
    }

    /**
     * Event labels. Employment is also a Domain name, and Earnings and Report are also NodeType
     * names, so FindLabel never returns these three from EventType.
     */
    public enum EventType implements Label {

        Employment,
        Residence,
        Death,
        Divorce,
        Marriage,
        Graduation,
        Earnings,
        Report,
        Treatment,
        Diagnose,
        Prescribe
    }

    /**
     * Display strings do not always match the constant name. ClientSelf reads 'Client',
     * MedicalProfessional reads 'medical professional' and Misc reads 'Miscellaneous'. fromString
     * goes by these strings, while FindLabel goes by the names.
     */
    public enum EntityLabel implements Label {
        Entity ("Entity"),
        EmbeddedEntity ("EmbeddedEntity"),
        ClientOther ("ClientOther"),
        ClientSelf ("Client"),
        Doctor ("Doctor"),
        Defendant("Defendant"),
        FamilyMember ("FamilyMember"),
        Organization ("Organization"),
        Person ("Person"),
        Self ("Self"),
        Unknown ("Unknown"),
        MedicalProfessional ("medical professional"),
        Records ("medical records"),
        MonetaryAmount ("Monetary amount"),
        Reports ("reports"),
        Temporal ("Temporal"),
        ThirdParty ("third party"),
        Other ("other"),
        Location("Location"),
        Role("Role"),
        Title("Title"),
        Misc("Miscellaneous"),
        Salary("Salary"),
        Facility("Facility");

        private final String entity;

        EntityLabel(String entityLabel) {
            this.entity = entityLabel;
        }

        public String entityLabel() {
            return this.entity;
        }

        /**
         * Case-insensitive match on the display strings, so 'client' gives ClientSelf and 'medical
         * records' gives Records. Null or no match gives Unknown.
         */
        public static EntityLabel fromString(String parameterName) {
            if (parameterName != null) {
                for (EntityLabel entityLabel : EntityLabel.values()) {
                    if (parameterName.equalsIgnoreCase(entityLabel.entity)) {
                        return entityLabel;
                    }
                }
            }
            return Unknown;
        }
    }

    /**
     * A plain enum that does not implement Label, so FindLabel never returns these constants.
     */
    public enum TimeTreeAttributes {
        Label,
        Property,
        Value,
        Date,
        Rel
    }


    /**
     * Names of properties for all entities in the graph.
     */
    public enum Property {
        /**
         * Property constants use several naming styles, and name() returns each exactly as
         * written. Lookups by name are therefore case-sensitive, and polarity and Polarity, or
         * type and Type, are separate constants.
         */
        DataDomain,
        DocumentType,
        DocumentCode,
        DocumentDate,
        DocumentCollection,
        DocumentNotes,
        Filename,
        JobId,
        ElementId,
        SentenceId,
        Begin,
        End,
        ChronosId,
        Text,
        PartOfSpeech,
        CoarsePartOfSpeech,
        PartOfSpeechFeatures,
        Capitalization,
        NamedEntity,
        Dependency,
        PassiveDependency,
        EnhancedDependency,
        EnhancedPlusPlusDependency,
        Form,
        Lemma,
        Subject,
        Scope,
        Polarity,
        FrameSet,
        Preposition,
        TypeId,
        annotatedTerms,
        focusTerms,
        CodingScheme,
        PredicatePosition,
        Code,
        Cui,
        Tui,
        PreferredText,
        Verb,
        SyntacticCategory,
        SemanticCategory,
        Predicate,
        Voice,
        Tense,
        Aspect,
        StartDate,
        EndDate,
        TemporalAspect,
        TemporalApproximation,
        TemporalOffset,
        TemporalRelationship,
        CoreferenceHead,
        TemporalAdverb,
        Modality,
        VerbTime,
        State,
        Sentiment,
        LocationType,
        TimexTid,
        TimexType,
        TimexText,
        NormalizedNER,
        Duration,
        EventType,
        EventAspect,
        RelType,
        Set,
        Severity,
        EventIntent,
        EventCognitive,
        EventReport,
        EventPerception,
        EventTemporal,
        EventAntecedent,
        EventConsequent,
        EmploymentType,
        CoreNlpOverride,
        treatmentInfo,
        zipcode,
        geometry,
        latitude,
        longitude,
        wkt,
        cityName,
        streetAddress,
        stateAbbreviation,
        stateName,
        latlon,
        STUSPS,
        STATE_TERR,
        clientId,
        clientAddressId,
        lcdId,
        districtAbbreviation,
        districtName,
        serviceName,
        chronoId,
        chronoNote,
        ZCTA5CE10,
        fileId,
        firstName,
        middleName,
        lastName,
        jurisdiction,
        JD_NAME,
        jurisdictionCode,
        OBJECTID,
        jurisdictionStateNameInShpfile,
        jurisdictionDistrictNameInShpfile,
        entityName,
        polarity,
        dateOfBirth,
        dependents,
        medicalCondition,
        mentalCondition,
        origin,
        conditionDescription,
        diagnosis,
        prescription,
        medication,
        substance,
        procedure,
        profilePhoto,
        cleanMehText,
        cleanSaText,
        clientAddress,
        chronologyHtml,
        chronologyGif,
        chronologyCss,
        name,
        eventText,
        reportedBy,
        affectedEntity,
        agent,
        treatmentType,
        negated,
        highlightedText,
        rawMetadataAddress,
        rawPdfAddress,
        isGeocoded,
        predicateMatch,
        randomDate,
        defendantChargesText,
        criminalScore,
        criminalScoreDesc,
        criminalCategory,
        criminalCategoryDesc,
        arrestDate,
        arrestDescription,
        beginsOn,
        endsOn,
        eventId,
        relatedTo,
        juvenileAdjudications,
        adultCriminalConvictions,
        clientKey,
        race,
        maritalStatus,
        education,
        citizenship,
        immigrationStatus,
        conviction,
        ArrestCharge,
        instantOffense,
        sex,
        source,
        evidenceEventsMade,
        treatmentOutcome,
        type,
        value,
        dateValue,
        DeadlockId,
        Resolved,
        Contains,
        Effective,
        SetElement,
        Cardinality,
        Type,
        Number,
        Gender,
        Animacy,
        NounClass,
        Manner,
        EventModality,
        Copula,
        Containment
    }

    /**
     * Types of relationships found in the database.
     */
    public enum RelationshipType implements org.neo4j.graphdb.RelationshipType {
        /**
         * As a Neo4j RelationshipType, each constant's name() is its relationship type name.
         * Contains, Predicate and Procedure reuse names from Property or NodeType but are separate
         * values.
         */
        ArrestedFor,
        LocatedIn,
        FiledIn,
        BornOn,
        LivesIn,
        Supervises,
        ReportsOn,
        Contains,
        Follows,
        Governs,
        SemanticRole,
        References,
        Predicate,
        BeginsOn,
        EndsOn,
        EmployedAs,
        EmployedBy,
        EmployedIn,
        Earns,
        OccursOn,
        OccursAt,
        Mentions,
        EventPredicate,
        ElementOf,
        RelatesTo,
        Involves,
        Includes,
        HasRole,
        Resides,
        ResidesWith,
        Causal,
        Spouse,
        IsClient,
        ClauseRelation,
        EventRelation,
        Reporter,
        EventAffects,
        ReportedThrough,
        ReportingOn,
        PerceivedThrough,
        CognizedThrough,
        IntendedThrough,
        HasDegree,
        FieldOfStudy,
        StudiedAt,
        ChargedWith,
        SupervisedDuring,
        InstantOffenseFor,
        Child,
        First,
        Next,
        Last,
        Procedure,
        HasCondition,
        Diagnosis,
        Usage,
        Prescription,
        TreatedFor,
        Equivalency,
        InstanceOf,
        ComponentOf,
        TLINK,
        SLINK,
        ALINK,
        Coreferent,
        Cause,
        Deceased,
        Possesses

    }

    /**
     * FindLabel searches this enum after EntityLabel, so it never returns the Unknown and Other
     * constants declared here.
     */
    public enum PartOfSpeechClass implements Label {

        Nominal,
        Adjective,
        Adverb,
        Pronoun,
        Verb,
        Modal,
        VerbParticle,
        Preposition,
        Conjugate,
        Digit,
        Numeral,
        Punct,
        Punctuation,
        Symbol,
        ParseConstituent,
        SemanticTag,
        WhWord,
        Case,
        ClosedClass,
        Unknown,
        Other
    }

    /**
     * The direction of paths traversal.
     */
    public enum Direction {
        /**
         * All incoming paths.
         */
        Incoming,

        /**
         * All outgoing paths.
         */
        Outgoing,

        /** Both incoming and outgoing paths. */
        Both
    }

    /**
     * Polarities for entities in the graph.
     */
    public enum Polarity {
        NEG,
        POS
    }

    /**
     * Converts the local Direction into Neo4j's Direction and is filled once by the static block
     * when the class initialises. Every Direction constant has an entry, so get returns null only
     * for a null key or for a constant added without a matching put below.
     */
    public static final HashMap<Direction, org.neo4j.graphdb.Direction> DIRECTION_MAP
            = new HashMap<Direction, org.neo4j.graphdb.Direction>();

    static {
        DIRECTION_MAP.put(Direction.Both, org.neo4j.graphdb.Direction.BOTH);
        DIRECTION_MAP.put(Direction.Incoming, org.neo4j.graphdb.Direction.INCOMING);
        DIRECTION_MAP.put(Direction.Outgoing, org.neo4j.graphdb.Direction.OUTGOING);
    }

    /**
     * TemporalAspect and the plain enums after it, apart from TemporalRelationship, are neither
     * labels nor relationship types and are not searched by FindLabel.
     */
    public enum TemporalAspect {
        Unknown,
        TimeAt,
        Duration,
        IntervalBefore,
        IntervalAfter,
        Inclusion
    }

    public enum Occurrence {
        Unknown,
        OneTime,
        Intermittent,
        Periodic,
        Continuous,
        Negated
    }

    /**
     * Temporal relations that can serve as Neo4j relationship types under their uppercase names,
     * separate from the TLINK, SLINK and ALINK constants in RelationshipType.
     */
    public enum TemporalRelationship implements org.neo4j.graphdb.RelationshipType {
        BEGINS,
                BEGUN_BY,
                ENDS,
                IBEFORE,
                BEFORE,
                IAFTER,
                AFTER,
                SIMULTANEOUS,
                IS_INCLUDED,
                INCLUDES,
                ENDED_BY,
                DURING,
                OVERLAPS
    }

    public enum SubordinateRelationship {
        Complement,
        Modal,
        Conditional,
        Evidential,
        NegativeEvidential,
        Factive,
        Counterfactive,
        Intention,
        Cognition,
        Perception,
        Report,
        Purpose
    }

    /**
     * Repeats the Domain names and adds Chronos and Unspecified. Those two have no Domain
     * counterpart, so FindLabel returns null for them.
     */
    public enum DataDomain {
        AdultCriminalConvictions,
        AdjustmentForAcceptanceOfResponsibility,
        Conclusion,
        ChargesAndConvictions,
        Employment,
        Education,
        FinancialConditionAbilityToPay,
        OffenseLevelComputation,
        ObjectiveMeasures,
        PersonalAndFamilyData,
        PhysicalCondition,
        MentalAndEmotionalHealth,
        SubstanceAbuse,
        TheOffenseConduct,
        VictimImpact,
        VisualReactionTime,
        Chronos,
        Unspecified,
        GangAssociations,
        JuvenileAdjudications,
        OtherArrests,
        ResidentialHistory,
        SexualHistory
    }

    /**
     * Document types matched by constant name rather than by display string.
     */
    public enum DocumentType {
        PSR,
        Chronos,
        MTR,
        IM,
        PsychEval,
        PolygraphReport,
        Unknown;

        public static DocumentType fromString(String param) {
            if (param != null) {
                for (DocumentType docType : DocumentType.values()) {
                    // Compares the constant name itself, ignoring case, so 'psr' gives PSR and
                    // 'psycheval' gives PsychEval.
                    if (param.equalsIgnoreCase(docType.name())) {
                        return docType;
                    }
                }
            }
            // Null, empty or unmatched text gives Unknown, so callers always receive a constant.
            return Unknown;
        }
    }

}
