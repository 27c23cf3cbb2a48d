-- The table of a board kept in a database (settings driver, url, table)
CREATE TABLE IF NOT EXISTS MailBoard
(
  Id VARCHAR(32) NOT NULL PRIMARY KEY,
  Id1 VARCHAR(32) NOT NULL,
  Id2 VARCHAR(32) NOT NULL,
  Id3 VARCHAR(32) NOT NULL,
  Moment VARCHAR(20) NOT NULL,
  Author VARCHAR(255),
  Subject VARCHAR(255),
  NrOfLines VARCHAR(10),
  Msg VARCHAR(8192)
);
