-- The shop database's tables and columns that the app's SQL uses (database Tracs: schemas SM and dbo;
-- BOT.dbo.X of the BOT database stands here as schema BOT).
CREATE SCHEMA SM;
CREATE SCHEMA BOT;
CREATE SCHEMA dbo;

CREATE TABLE SM.Shop (
    ShopID INT PRIMARY KEY,
    ShopName NVARCHAR(100),
    ProductKey NVARCHAR(50) NULL
);

CREATE TABLE SM.Location (
    LocationID INT PRIMARY KEY,
    Description NVARCHAR(100),
    Phone NVARCHAR(20)
);

CREATE TABLE SM.Employee (
    EmployeeID INT PRIMARY KEY,
    EmployeeName NVARCHAR(100),
    LocationID INT,
    ImageUnique NVARCHAR(50) NULL,
    IsServiceWriter BIT DEFAULT 0
);

CREATE TABLE SM.Lock (
    DocumentLockId INT IDENTITY PRIMARY KEY,
    RepairOrderID INT,
    LocationID INT,
    UserName NVARCHAR(200),
    ComputerName NVARCHAR(200),
    LockDate DATETIME DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE SM.BOT_DbVersion (
    VersionNumber INT
);

CREATE TABLE BOT.SharedSettings (
    [Key] NVARCHAR(200),
    [Value] NVARCHAR(2000)
);

CREATE TABLE BOT.BOT_Report_WorkflowStatus (
    StatusDescription NVARCHAR(100),
    LocationId INT,
    SequenceNumber INT NULL
);

CREATE TABLE BOT.BOT_TeamChat (
    TeamChatID INT IDENTITY PRIMARY KEY,
    SentFromUserID INT,
    SentToUserID INT NULL,
    MessageText NVARCHAR(2000),
    DateTimeStamp DATETIME DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE dbo.Customers (
    CustID INT IDENTITY PRIMARY KEY,
    LocationID INT,
    FirstName NVARCHAR(50),
    LastName NVARCHAR(50),
    CompanyName NVARCHAR(100),
    Address NVARCHAR(100),
    City NVARCHAR(50),
    State NVARCHAR(20),
    Zip NVARCHAR(10),
    Email NVARCHAR(100) NULL,
    Notes NVARCHAR(2000) NULL
);

CREATE TABLE dbo.CustomerPhones (
    PhoneID INT IDENTITY PRIMARY KEY,
    CustID INT,
    PhoneNum NVARCHAR(20),
    Description NVARCHAR(50),
    IsPrimary BIT DEFAULT 0
);

-- VehicleId 1 stands for "no vehicle"
CREATE TABLE dbo.Vehicles (
    VehicleId INT IDENTITY PRIMARY KEY,
    CustID INT,
    LocationID INT,
    Year INT NULL,
    Make NVARCHAR(50),
    Model NVARCHAR(50),
    VIN NVARCHAR(20),
    LicenseTag NVARCHAR(15),
    LicenseState NVARCHAR(5),
    UnitNo NVARCHAR(20),
    ImageUnique NVARCHAR(50),
    Notes NVARCHAR(2000) NULL,
    Engine NVARCHAR(50) NULL,
    -- the ACES decode of the VIN (ProDemand / SureTrack); VehicleClass 2 = heavy truck
    SubModel NVARCHAR(50) NULL,
    AcesID INT NULL,
    AcesEngineID INT NULL,
    VehicleClass INT NULL
);

-- Type: EST (estimate), RO (repair order), INV (invoice)
CREATE TABLE dbo.WorkOrders (
    WorkOrderID INT PRIMARY KEY,
    WorkOrderNumber INT,
    Type NVARCHAR(10),
    LocationID INT,
    CustID INT,
    VehicleID INT,
    Status NVARCHAR(100),
    PromisedDate DATETIME NULL,
    ScheduledDate DATETIME NULL,
    TechnicianID INT NULL,
    WorkOrderReference NVARCHAR(50),
    OdometerIn INT NULL,
    OdometerOut INT NULL,
    Note NVARCHAR(2000),
    GUID NVARCHAR(50),
    DateCreated DATETIME DEFAULT CURRENT_TIMESTAMP,
    ServiceWriterID INT NULL,
    -- totals, written by the RO recalculation
    LaborTotal DECIMAL(12,2) DEFAULT 0,
    PartsTotal DECIMAL(12,2) DEFAULT 0,
    SubletTotal DECIMAL(12,2) DEFAULT 0,
    ChargesTotal DECIMAL(12,2) DEFAULT 0,
    SupplyCharge DECIMAL(12,2) DEFAULT 0,
    TaxableLabor DECIMAL(12,2) DEFAULT 0,
    TaxableParts DECIMAL(12,2) DEFAULT 0,
    TaxableSublet DECIMAL(12,2) DEFAULT 0,
    TaxableCharges DECIMAL(12,2) DEFAULT 0,
    TaxableSupplies DECIMAL(12,2) DEFAULT 0,
    TotalTaxable DECIMAL(12,2) DEFAULT 0,
    SubTotal DECIMAL(12,2) DEFAULT 0,
    TotalTax DECIMAL(12,2) DEFAULT 0,
    GrandTotal DECIMAL(12,2) DEFAULT 0,
    TaxDescription NVARCHAR(100) NULL
);

-- Type: '0' part, '1' labor, '4' sublet, '5' note, '13' TSB; any other code is a charge.
-- A sub-line (a kit's sub-item, the note of a line) names its line in ParentLineItemID and has a deeper IndentLevel.
-- Labor hours charged are its Qty; Total = Price * Qty.
CREATE TABLE dbo.LineItems (
    LineItemID INT IDENTITY PRIMARY KEY,
    WorkOrderID INT,
    Type NVARCHAR(5),
    Description NVARCHAR(MAX),
    TechnicianID INT NULL,
    IsComplete BIT DEFAULT 0,
    ItemID INT NULL,
    ItemCode NVARCHAR(50) NULL,
    ParentLineItemID INT NULL,
    IndentLevel INT DEFAULT 1,
    CategoryID INT NULL,
    Qty DECIMAL(10,2) DEFAULT 1,
    ActualHrs DECIMAL(10,2) DEFAULT 0,
    Symptom NVARCHAR(1000) NULL,
    Performed NVARCHAR(MAX) NULL,
    Vendor NVARCHAR(100) NULL,
    RefNo NVARCHAR(50) NULL,
    Cost DECIMAL(12,2) DEFAULT 0,
    ListPrice DECIMAL(12,2) DEFAULT 0,
    Price DECIMAL(12,2) DEFAULT 0,
    Total DECIMAL(12,2) DEFAULT 0,
    Basis NVARCHAR(20) NULL,
    BasisPct DECIMAL(7,2) NULL,
    RateID INT NULL,
    RateName NVARCHAR(50) NULL,
    Taxable BIT DEFAULT 1,
    CalcSupplies BIT DEFAULT 1,
    IsDeclined BIT DEFAULT 0,
    CompletedByID INT NULL,
    CompletedDate DATETIME NULL,
    OrderRevisionID INT NULL,
    -- a repair-article line (Type 13): the article's reference and vehicle, as JSON
    RepairArticleUri NVARCHAR(MAX) NULL
);

CREATE TABLE dbo.Appointments (
    AppointmentID INT IDENTITY PRIMARY KEY,
    LocationID INT,
    CustID INT,
    VehicleID INT,
    AppointmentDate DATETIME,
    Hours DECIMAL(6,2),
    Category NVARCHAR(50),
    Notes NVARCHAR(2000),
    WorkOrderID INT NULL
);

-- one row per technician and line item clocked in; ClockOut stays NULL while clocked in
CREATE TABLE dbo.TimeLog (
    TimeLogItemId INT IDENTITY PRIMARY KEY,
    RepairOrderID INT,
    LineItemID INT,
    TechnicianID INT,
    ClockIn DATETIME,
    ClockOut DATETIME NULL,
    Hours DECIMAL(10,2) NULL
);

CREATE TABLE BOT.BOT_Text_Transaction (
    TextTransactionID INT IDENTITY PRIMARY KEY,
    LocationID INT,
    PhoneNum NVARCHAR(20),
    TextMessage NVARCHAR(2000),
    TimeSent DATETIME,
    Direction NVARCHAR(5),
    msgGUID NVARCHAR(50)
);

-- an inspection of a vehicle on a work order, made from a template (BOT.BOT_MPI_Header); its totals count the
-- details' decisions and are refreshed after each visit; MPIUnique is the id the vendor's inspection upload answered
CREATE TABLE BOT.BOT_Mobile_MPI_Header (
    MPIID INT IDENTITY PRIMARY KEY,
    LocationID INT,
    RepairOrderID INT,
    VehicleID INT,
    TechnicianID INT NULL,
    OrderRevisionID INT NULL,
    CustID INT NULL,
    MPIHeaderID INT NULL,
    ReportTitle NVARCHAR(200) DEFAULT '',
    Technician NVARCHAR(100) DEFAULT '',
    InspectionStatus NVARCHAR(50) DEFAULT 'Waiting',
    StatusEmployeeID INT NULL,
    Odometer INT DEFAULT 0,
    DateTimeStamp DATETIME DEFAULT CURRENT_TIMESTAMP,
    StartTime DATETIME NULL,
    EndTime DATETIME NULL,
    MPIUnique NVARCHAR(50) NULL,
    GreenTotal INT DEFAULT 0,
    YellowTotal INT DEFAULT 0,
    RedTotal INT DEFAULT 0,
    NoneTotal INT DEFAULT 0
);

-- Decision: 0 none, 1 green, 2 yellow, 3 red
-- a point of an inspection (MPIPointID: its template point; NULL for a labor line of the work order).
-- LastDate/LastMiles: when the vehicle's point was last rated; the percents are how far the point's intervals
-- have run since (FinalPercent the larger), CalculatedDecision what that makes it (0 never rated, 1 under 75%,
-- 2 under 100%, 3 due). RecommendDays: the recommendation is due in that many days.
CREATE TABLE BOT.BOT_Mobile_MPI_Detail (
    MPIDetailID INT IDENTITY PRIMARY KEY,
    MPIID INT,
    MPIPointID INT NULL,
    Description NVARCHAR(200) NULL,
    Decision INT DEFAULT 0,
    RecommendText NVARCHAR(2000) NULL,
    Note NVARCHAR(2000) NULL,
    GroupName NVARCHAR(100) DEFAULT '',
    SequenceNo INT DEFAULT 0,
    Category NVARCHAR(100) NULL,
    RecommendDays INT NULL,
    MonthInterval INT DEFAULT 0,
    MileInterval INT DEFAULT 0,
    LastDate DATETIME NULL,
    LastMiles INT NULL,
    MilesPercent INT DEFAULT 0,
    DatePercent INT DEFAULT 0,
    FinalPercent INT DEFAULT 0,
    CalculatedDecision INT DEFAULT 0
);

-- photos and videos: ImageUnique is the GUID the vendor's image upload answered
CREATE TABLE dbo.LineItemImages (
    ImageID INT IDENTITY PRIMARY KEY,
    LineItemID INT,
    ImageUnique NVARCHAR(50),
    IsVideo BIT DEFAULT 0
);

CREATE TABLE BOT.BOT_Mobile_MPIImage (
    ImageID INT IDENTITY PRIMARY KEY,
    MPIDetailID INT,
    ImageUnique NVARCHAR(50),
    IsVideo BIT DEFAULT 0
);

-- ---- work order tab: catalog, pricing, canned jobs, recommendations, prints, signatures

CREATE TABLE dbo.Categories (
    CategoryID INT IDENTITY PRIMARY KEY,
    Description NVARCHAR(100)
);

-- the item catalog ("find items"); Type as in dbo.LineItems; labor: ListPrice per hour, Qty the hours
CREATE TABLE dbo.Items (
    ItemID INT IDENTITY PRIMARY KEY,
    ItemNumber NVARCHAR(50),
    Description NVARCHAR(500),
    Type NVARCHAR(5),
    CategoryID INT NULL,
    Qty DECIMAL(10,2) DEFAULT 1,
    Cost DECIMAL(12,2) DEFAULT 0,
    ListPrice DECIMAL(12,2) DEFAULT 0,
    PriceRuleID INT NULL,
    LaborRateID INT NULL,
    Vendor NVARCHAR(100) NULL,
    Taxable BIT DEFAULT 1,
    CalcSupplies BIT DEFAULT 1,
    IsActive BIT DEFAULT 1
);

-- items added with an item (a kit's sub-items)
CREATE TABLE dbo.ItemSubItems (
    ItemSubItemID INT IDENTITY PRIMARY KEY,
    ItemID INT,
    SubItemID INT
);

-- Basis: Matrix (BasisPct from dbo.PriceMatrix by cost), Rate (dbo.LaborRates by RateName), Cost (cost + BasisPct),
-- Fixed (FixedPrice), List (list + BasisPct), Profit (BasisPct margin on cost)
CREATE TABLE dbo.PriceRules (
    PriceRuleID INT IDENTITY PRIMARY KEY,
    Description NVARCHAR(100),
    Basis NVARCHAR(20),
    BasisPct DECIMAL(7,2) DEFAULT 0,
    FixedPrice DECIMAL(12,2) DEFAULT 0,
    RateName NVARCHAR(50) NULL,
    MatrixID INT NULL
);

CREATE TABLE dbo.PriceMatrix (
    PriceMatrixID INT IDENTITY PRIMARY KEY,
    MatrixID INT,
    CostFrom DECIMAL(12,2),
    CostTo DECIMAL(12,2),
    BasisPct DECIMAL(7,2)
);

CREATE TABLE dbo.LaborRates (
    LaborRateID INT IDENTITY PRIMARY KEY,
    LocationID INT,
    Description NVARCHAR(50),
    Rate DECIMAL(10,2),
    IsDefault BIT DEFAULT 0
);

CREATE TABLE dbo.ShopSupplyConfig (
    LocationID INT PRIMARY KEY,
    IsSupplyCharge BIT DEFAULT 0,
    ChargeRate DECIMAL(7,3) DEFAULT 0,
    IsMaxAmount BIT DEFAULT 0,
    MaxAmount DECIMAL(12,2) DEFAULT 0,
    IsMinAmount BIT DEFAULT 0,
    MinAmount DECIMAL(12,2) DEFAULT 0,
    IsTaxable BIT DEFAULT 0
);

-- TaxRate in percent
CREATE TABLE dbo.LocationTax (
    LocationID INT PRIMARY KEY,
    TaxRate DECIMAL(7,4) DEFAULT 0,
    Description NVARCHAR(50) NULL
);

CREATE TABLE dbo.CannedJobs (
    CannedJobID INT IDENTITY PRIMARY KEY,
    Description NVARCHAR(200),
    CategoryID INT NULL,
    IsQuick BIT DEFAULT 0,
    Year INT NULL,
    Make NVARCHAR(50) NULL,
    Model NVARCHAR(50) NULL,
    LastUsedDate DATETIME NULL
);

CREATE TABLE dbo.CannedJobItems (
    CannedJobItemID INT IDENTITY PRIMARY KEY,
    CannedJobID INT,
    ItemID INT,
    Qty DECIMAL(10,2) DEFAULT 1,
    SortOrder INT DEFAULT 0
);

-- a canned job's part kit: parts added with the job, and optional ones the user picks
CREATE TABLE dbo.PartKitParts (
    PartKitPartsID INT IDENTITY PRIMARY KEY,
    CannedJobID INT,
    ItemID INT,
    Qty DECIMAL(10,2) DEFAULT 1,
    IsOptional BIT DEFAULT 0
);

-- canned jobs offered for an inspection point
CREATE TABLE dbo.MPIPointCannedJobs (
    MPIPointCannedJobID INT IDENTITY PRIMARY KEY,
    MPIPointID INT,
    CannedJobID INT
);

-- sub-estimates of a work order (line items name theirs in OrderRevisionID)
CREATE TABLE dbo.OrderRevisions (
    OrderRevisionID INT IDENTITY PRIMARY KEY,
    WorkOrderID INT,
    SubEstimateNumber INT,
    Description NVARCHAR(200) NULL,
    DateCreated DATETIME DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE dbo.Symptoms (
    SymptomID INT IDENTITY PRIMARY KEY,
    Description NVARCHAR(200)
);

CREATE TABLE dbo.CannedNotes (
    CannedNoteID INT IDENTITY PRIMARY KEY,
    Description NVARCHAR(100),
    [Text] NVARCHAR(2000)
);

CREATE TABLE SM.StandardNotes (
    StandardNoteID INT IDENTITY PRIMARY KEY,
    Description NVARCHAR(100),
    [Text] NVARCHAR(2000)
);

-- technicians on a labor line, with their actual and pay hours
CREATE TABLE dbo.LineItemTechs (
    LineItemTechsID INT IDENTITY PRIMARY KEY,
    LineItemID INT,
    EmployeeID INT,
    HoursActual DECIMAL(10,2) DEFAULT 0,
    HoursPay DECIMAL(10,2) DEFAULT 0
);

-- print requests; the shop's print computers pick up the rows named for them
-- ReportName: LubeSticker, KeyTag, WorkOrder, TechWorksheet
CREATE TABLE BOT.BOT_Mobile_PrintRequest (
    PrintRequestID INT IDENTITY PRIMARY KEY,
    LocationID INT,
    ComputerName NVARCHAR(100),
    ReportName NVARCHAR(50),
    RepairOrderID INT NULL,
    VehicleID INT NULL,
    Odometer NVARCHAR(20) NULL,
    OilType INT NULL,
    RequestDate DATETIME DEFAULT CURRENT_TIMESTAMP,
    IsPrinted BIT DEFAULT 0
);

-- WorkOrderType NULL: for every type
CREATE TABLE dbo.Disclaimers (
    DisclaimerID INT IDENTITY PRIMARY KEY,
    LocationID INT,
    WorkOrderType NVARCHAR(10) NULL,
    DisclaimerText NVARCHAR(4000)
);

-- the customer's authorization signature, a Base64 JPEG
CREATE TABLE dbo.WorkOrderSignatures (
    SignatureID INT IDENTITY PRIMARY KEY,
    WorkOrderID INT,
    SignatureImage NVARCHAR(MAX),
    SignatureDate DATETIME DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE dbo.VehicleRecommendations (
    RecommendationID INT IDENTITY PRIMARY KEY,
    VehicleID INT,
    LocationID INT,
    CategoryID INT NULL,
    RecommendDate DATETIME,
    RecommendText NVARCHAR(2000),
    ChecklistItemID INT NULL,
    DateCreated DATETIME DEFAULT CURRENT_TIMESTAMP
);

-- a location's recommendation checklist ("bolt-on"): its items are the recommendations added automatically
CREATE TABLE dbo.RecChecklists (
    ChecklistID INT IDENTITY PRIMARY KEY,
    LocationID INT,
    Description NVARCHAR(100),
    IsBoltOn BIT DEFAULT 1
);

CREATE TABLE dbo.RecChecklistItems (
    ChecklistItemID INT IDENTITY PRIMARY KEY,
    ChecklistID INT,
    Description NVARCHAR(200),
    CategoryID INT NULL,
    SortOrder INT DEFAULT 0
);

-- which checklist item an inspection point's recommendation goes to
CREATE TABLE dbo.RecChecklistMapping (
    RecChecklistMappingID INT IDENTITY PRIMARY KEY,
    LocationID INT,
    MPIPointID INT,
    ChecklistItemID INT
);

CREATE TABLE dbo.ZipCodes (
    Zip NVARCHAR(10) PRIMARY KEY,
    City NVARCHAR(50),
    State NVARCHAR(5)
);

CREATE TABLE dbo.States (
    State NVARCHAR(5) PRIMARY KEY
);

-- ---- inspections: templates and their points, canned recommendations and notes

-- inspection templates ("enhanced multipoint"), made in the shop's inspection designer
CREATE TABLE BOT.BOT_MPI_Header (
    MPIHeaderID INT IDENTITY PRIMARY KEY,
    ReportTitle NVARCHAR(200),
    IsActive BIT DEFAULT 1
);

-- a template's points, in groups; intervals in months and miles (0: none)
CREATE TABLE BOT.BOT_MPI_Detail (
    MPIPointID INT IDENTITY PRIMARY KEY,
    MPIHeaderID INT,
    GroupName NVARCHAR(100),
    Description NVARCHAR(200),
    SequenceNo INT DEFAULT 0,
    CategoryID INT NULL,
    MonthInterval INT DEFAULT 0,
    MileInterval INT DEFAULT 0
);

-- canned text for a point (MPIPointID NULL: for every point); ItemType 0 recommendation, 1 technician note;
-- AutoDecision 'Yellow' or 'Red': the recommendation offered when the point is rated so
CREATE TABLE BOT.BOT_MPI_CannedItem (
    CannedItemID INT IDENTITY PRIMARY KEY,
    MPIPointID INT NULL,
    ItemType INT DEFAULT 0,
    Title NVARCHAR(100),
    Description NVARCHAR(2000),
    AutoDecision NVARCHAR(10) NULL
);
