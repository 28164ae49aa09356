-- Stand-in for the TDengine server, which can't be had here: the tables the sources query, for H2 in MySQL mode with
-- DATABASE_TO_LOWER=TRUE (TDengine folds identifiers to lower case), reached through taos.url and taos.driver.
-- Times are TIMESTAMP columns, except risk_event.time, which the code compares with epoch milliseconds.

CREATE TABLE IF NOT EXISTS gps (
  ts TIMESTAMP NOT NULL,
  monitor_id VARCHAR(64) NOT NULL,
  monitor_name VARCHAR(64),
  status BIGINT,
  alarm BIGINT,
  lon DOUBLE,
  lat DOUBLE,
  alt DOUBLE,
  dir DOUBLE,
  speed DOUBLE,
  mileage DOUBLE,
  address VARCHAR(255),
  invalid INT,
  metrics VARCHAR(4000),
  metrics_values VARCHAR(4000),
  group_name VARCHAR(255),
  org_id VARCHAR(64),
  city VARCHAR(64),
  province VARCHAR(64),
  vehicle_type VARCHAR(64),
  original_lon DOUBLE,
  original_lat DOUBLE,
  location_status INT,
  work_status VARCHAR(16)
);

CREATE TABLE IF NOT EXISTS alarm (
  monitor_id VARCHAR(64) NOT NULL,
  alarm_start_time TIMESTAMP NOT NULL,
  alarm_type INT,
  monitor_name VARCHAR(64),
  speed DOUBLE,
  alarm_end_time TIMESTAMP,
  alarm_start_location VARCHAR(255),
  alarm_end_location VARCHAR(255),
  alarm_source INT,
  push_type INT,
  handle_status INT,
  max_speed DOUBLE,
  speed_limit DOUBLE,
  severity DOUBLE,
  duration BIGINT,
  handle_type VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS risk (
  warning_time TIMESTAMP NOT NULL,
  deal_people_id VARCHAR(64),
  deal_id VARCHAR(64),
  deal_org_name VARCHAR(255),
  type VARCHAR(64),
  result INT
);

CREATE TABLE IF NOT EXISTS risk_event (
  time BIGINT NOT NULL,
  warn_time TIMESTAMP,
  monitor_id VARCHAR(64),
  event_id VARCHAR(64)
);
