-- Tables of the database classes.

-- DatabaseMonitorEventHandler
-- (the Server column receives the event subject)
CREATE TABLE MonitorEventLog (Date_Time TIMESTAMP, Server VARCHAR(255), Message VARCHAR(4000));
