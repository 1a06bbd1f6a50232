-- The org of stubs.p018.SalesforceStandIn: a table is an object type, a column a field. Id is the key;
-- a column that is NOT NULL without a default is required on create; a foreign key column is a
-- reference field (AccountId: relationship Account). Types: VARCHAR string, BOOLEAN boolean,
-- INTEGER int, DOUBLE PRECISION double, DECIMAL currency, DATE date, TIMESTAMP WITH TIME ZONE datetime.
-- IsDeleted is added to each table.
CREATE TABLE Account (
  Id VARCHAR(18) PRIMARY KEY,
  Name VARCHAR(255) NOT NULL,
  AccountNumber VARCHAR(40),
  Industry VARCHAR(40),
  AnnualRevenue DECIMAL(18, 2),
  NumberOfEmployees INTEGER,
  CreatedDate TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL
);

CREATE TABLE Contact (
  Id VARCHAR(18) PRIMARY KEY,
  FirstName VARCHAR(40),
  LastName VARCHAR(80) NOT NULL,
  Email VARCHAR(80),
  Birthdate DATE,
  HasOptedOutOfEmail BOOLEAN DEFAULT FALSE NOT NULL,
  AccountId VARCHAR(18) REFERENCES Account (Id),
  CreatedDate TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP NOT NULL
);

INSERT INTO Account (Id, Name, AccountNumber, Industry, AnnualRevenue, NumberOfEmployees, CreatedDate) VALUES
  ('001000000000001AAA', 'Acme', 'A-100', 'Manufacturing', 1500000.00, 120, TIMESTAMP WITH TIME ZONE '2024-05-01 10:15:30+00'),
  ('001000000000002AAA', 'Globex', 'A-200', 'Energy', 870000.50, 45, TIMESTAMP WITH TIME ZONE '2024-06-12 08:00:00+00'),
  ('001000000000003AAA', 'Initech', 'A-300', 'Technology', NULL, 12, TIMESTAMP WITH TIME ZONE '2024-07-03 16:45:00+00');

INSERT INTO Contact (Id, FirstName, LastName, Email, Birthdate, HasOptedOutOfEmail, AccountId, CreatedDate) VALUES
  ('003000000000001AAA', 'Ada', 'Lovelace', 'ada@acme.example', DATE '1985-12-10', FALSE, '001000000000001AAA', TIMESTAMP WITH TIME ZONE '2024-05-02 09:00:00+00'),
  ('003000000000002AAA', 'Alan', 'Turing', 'alan@globex.example', DATE '1982-06-23', TRUE, '001000000000002AAA', TIMESTAMP WITH TIME ZONE '2024-06-13 11:30:00+00');
