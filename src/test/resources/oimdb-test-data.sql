-- Rows of the tests' own, loaded after stubs/oimdb-schema.sql.
INSERT INTO USR (USR_KEY, USR_LOGIN, USR_FIRST_NAME, USR_LAST_NAME, USR_MANAGER_KEY, USR_EMAIL, USR_STATUS, USR_DISPLAY_NAME, USR_TITLE, USR_PROVISIONING_DATE) VALUES
 (1, 'JDOE', 'John', 'Doe', 2, 'jdoe@example.com', 'Active', 'John Doe', 'Engineer', DATE '2026-01-15'),
 (2, 'ASMITH', 'Alice', 'Smith', 3, 'asmith@example.com', 'Active', 'Alice Smith', 'Director', NULL),
 (3, 'BKING', 'Bob', 'King', NULL, 'bking@example.com', 'Active', 'Bob King', 'CEO', NULL),
 (4, 'CWU', 'Carl', 'Wu', 2, 'cwu@example.com', 'Active', 'Carl Wu', NULL, NULL),
 (5, 'DOLD', 'Dan', 'Old', 2, 'dold@example.com', 'Disabled', 'Dan Old', NULL, NULL),
 (6, 'LOOP1', 'Lee', 'One', 7, NULL, 'Active', 'Lee One', NULL, NULL),
 (7, 'LOOP2', 'Lee', 'Two', 6, NULL, 'Active', 'Lee Two', NULL, NULL);
INSERT INTO UGP (UGP_KEY, UGP_NAME, UGP_DISPLAY_NAME, UGP_ROLE_OWNER_KEY) VALUES
 (1, 'Admins', 'Administrators', 3),
 (2, 'Ops', 'Operations', 2),
 (3, 'Devs', 'Developers', 2),
 (4, 'Leads', 'Team Leads', NULL),
 (5, 'Zeta', 'Zeta Team', NULL);
-- roles in roles: Leads in Ops and Devs, Ops and Devs in Admins, Devs in Zeta
INSERT INTO GPG (UGP_KEY, GPG_UGP_KEY) VALUES (2, 4), (3, 4), (1, 2), (1, 3), (5, 3);
-- users in roles: jdoe in Leads, cwu and dold in Ops, asmith in Admins
INSERT INTO USG (USR_KEY, UGP_KEY) VALUES (1, 4), (4, 2), (5, 2), (2, 1);
