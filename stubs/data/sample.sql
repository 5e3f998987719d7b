-- Sample shop data for runs and tests on this machine (stub data). It holds no product key.
INSERT INTO SM.Shop (ShopID, ShopName, ProductKey) VALUES (1, 'Main Street Auto', NULL);
INSERT INTO SM.Location (LocationID, Description, Phone) VALUES (1, 'Main Street', '(555) 010-2000');
INSERT INTO SM.Location (LocationID, Description, Phone) VALUES (2, 'Harbor Road', '(555) 010-3000');
INSERT INTO SM.Employee (EmployeeID, EmployeeName, LocationID) VALUES (1, 'Alex Writer', 1);
INSERT INTO SM.Employee (EmployeeID, EmployeeName, LocationID) VALUES (2, 'Pat Mechanic', 1);
INSERT INTO SM.Employee (EmployeeID, EmployeeName, LocationID) VALUES (3, 'Sam Harbor', 2);
INSERT INTO SM.BOT_DbVersion (VersionNumber) VALUES (42);
INSERT INTO BOT.SharedSettings ([Key], [Value]) VALUES ('BOT.MobileUsers', 'True');
INSERT INTO BOT.BOT_Report_WorkflowStatus (StatusDescription, LocationId, SequenceNumber) VALUES ('Waiting On Parts', 1, 2);
INSERT INTO BOT.BOT_Report_WorkflowStatus (StatusDescription, LocationId, SequenceNumber) VALUES ('Inspection Done', 1, 1);
INSERT INTO BOT.BOT_Report_WorkflowStatus (StatusDescription, LocationId, SequenceNumber) VALUES ('Approved', 1, NULL);
INSERT INTO BOT.BOT_Report_WorkflowStatus (StatusDescription, LocationId, SequenceNumber) VALUES ('Harbor Only', 2, 1);
