-- Sample rows for the stand-in OIM database (stubs/oimdb-schema.sql), read by example/LookupUser.java.
INSERT INTO USR (USR_KEY, USR_LOGIN, USR_FIRST_NAME, USR_LAST_NAME, USR_MANAGER_KEY, USR_EMAIL, USR_STATUS, USR_DISPLAY_NAME, USR_TITLE) VALUES
 (1, 'MCHEN', 'Mei', 'Chen', NULL, 'mei.chen@example.com', 'Active', 'Mei Chen', 'CIO'),
 (2, 'RPATEL', 'Ravi', 'Patel', 1, 'ravi.patel@example.com', 'Active', 'Ravi Patel', 'IT Manager'),
 (3, 'JDOE', 'Jane', 'Doe', 2, 'jane.doe@example.com', 'Active', 'Jane Doe', 'Engineer'),
 (4, 'TOLD', 'Tom', 'Old', 2, 'tom.old@example.com', 'Disabled', 'Tom Old', 'Engineer');
INSERT INTO UGP (UGP_KEY, UGP_NAME, UGP_DISPLAY_NAME, UGP_ROLE_OWNER_KEY) VALUES
 (1, 'IT', 'Information Technology', 1),
 (2, 'Helpdesk', 'Helpdesk', 2),
 (3, 'Engineering', 'Engineering', 2);
-- Helpdesk and Engineering are members of IT
INSERT INTO GPG (UGP_KEY, GPG_UGP_KEY) VALUES (1, 2), (1, 3);
INSERT INTO USG (USR_KEY, UGP_KEY) VALUES (1, 1), (2, 2), (3, 3), (4, 3);
