-- Server tables of the sample app (AppServer runs this when it creates data/server.db)
CREATE TABLE Orders (Unique_Id INTEGER PRIMARY KEY, last_changed DATETIME, code TEXT, qty REAL);
