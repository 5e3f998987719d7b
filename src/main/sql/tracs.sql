-- The shop database's tables and columns that the app's SQL uses (database Tracs: schemas SM and dbo;
-- BOT.dbo.X of the BOT database stands here as schema BOT).
CREATE SCHEMA IF NOT EXISTS SM;
CREATE SCHEMA IF NOT EXISTS BOT;
CREATE SCHEMA IF NOT EXISTS dbo;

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
    LocationID INT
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
