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
    ImageUnique NVARCHAR(50) NULL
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
    Zip NVARCHAR(10)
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
    ImageUnique NVARCHAR(50)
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
    DateCreated DATETIME DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE dbo.LineItems (
    LineItemID INT IDENTITY PRIMARY KEY,
    WorkOrderID INT,
    Type NVARCHAR(5),
    Description NVARCHAR(500),
    TechnicianID INT NULL,
    IsComplete BIT DEFAULT 0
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

CREATE TABLE BOT.BOT_Mobile_MPI_Header (
    MPIID INT IDENTITY PRIMARY KEY,
    LocationID INT,
    RepairOrderID INT,
    VehicleID INT
);

CREATE TABLE BOT.BOT_Mobile_MPI_Detail (
    MPIDetailID INT IDENTITY PRIMARY KEY,
    MPIID INT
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
